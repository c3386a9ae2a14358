/*
 * Registers the crypto dependencies with the injector and reports readiness through the FIPS-mode
 * indicator methods. initialize binds, in a fixed order, a seed store supplier, a key generator, a
 * shuffler supplier and an IP engine supplier, runs the power-up self-tests between them, and
 * binds a finished crypto engine last. Later steps look up earlier bindings with getInstance, so
 * reordering the steps makes those lookups run before their types are bound. The success flag is
 * set only when every step has returned.
 */
package com.velremex.crypto;

import com.velremex.crypto.alg.aes.FipsModeIndicator;
import com.velremex.crypto.alg.shuffler.FYShuffler;
import com.velremex.crypto.alg.shuffler.Shuffler;
import com.velremex.crypto.alg.shuffler.VersionInjector;
import com.velremex.crypto.engine.JavaCryptoEngine;
import com.velremex.crypto.ip.IPCryptoEngine;
import com.velremex.crypto.ip.IPCryptoEngineImpl;
import com.velremex.crypto.key.FieldKeyGenerator;
import com.velremex.crypto.key.FileSeedStore;
import com.velremex.crypto.key.KeyGenerator;
import com.velremex.crypto.key.SeedStore;
import com.velremex.crypto.key.VaultSeedStore;
import com.velremex.inject.AbstractBaseModule;
import com.velremex.log.Log;
import com.velremex.util.AppConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * CryptoModule is the central place for setting up dependencies used within the
 * crypto module.
 */
public class CryptoModule extends AbstractBaseModule implements FipsModeIndicator {
    private static final Log log = Log.getSecureLogger(CryptoModule.class);

    /**
     * Keyed by type; setProvider replaces any provider already stored for the same class, since
     * HashMap.put overwrites.
     */
    public Map<Class, Provider> providers = new HashMap<>();

    /**
     * Stays false until initialize reaches its end, so an exception in any step, such as a failing
     * self-test, leaves isErrorState true, isReady false and errorCode non-null.
     */
    private boolean initializedSuccessfully = false;

    /**
     * Convenience method to create a fully initialized CryptoEngine.
     *
     * @return a fully initialized crypto engine
     */
    public CryptoEngine createCryptoEngine() {
        KeyGenerator keyGenerator = getInstance(KeyGenerator.class);
        IPCryptoEngine ipCryptoEngine = getInstance(IPCryptoEngine.class);
        // Requires KeyGenerator and IPCryptoEngine to be bound already, which is why initialize
        // calls this only after binding IPCryptoEngine; the FIPS flag is read from configuration
        // at the moment of creation.
        CryptoEngine cryptoEngine = new JavaCryptoEngine(isFipsMode(), keyGenerator);
        ((JavaCryptoEngine) cryptoEngine).setIpEngine(ipCryptoEngine);

        return cryptoEngine;
    }

    /**
     * Set a provider
     *
     * @param clazz    class type
     * @param provider provider
     */
    public void setProvider(Class clazz, Provider provider) {
        providers.put(clazz, provider);
    }

    public void initialize() {

        // Bound as a supplier, so the configured store type is read when a SeedStore is requested
        // rather than here.
        bind(SeedStore.class, (Supplier<SeedStore>) CryptoModule::createSeedStore);

        // createKeyGenerator runs immediately and looks up SeedStore, so it depends on the
        // SeedStore binding made just before.
        bind(KeyGenerator.class, createKeyGenerator());

        // The KeyGenerator lookup happens only when the supplier is invoked; the shuffler is an
        // FYShuffler keyed with the generator's default key, wrapped in a VersionInjector.
        final Supplier<Shuffler> shufflerSupplier = () -> {
            KeyGenerator keyGenerator = getInstance(KeyGenerator.class);
            return new VersionInjector(new FYShuffler(keyGenerator.defaultKey()));
        };

        bind(Shuffler.class, shufflerSupplier);

        // Runs after the key and shuffler bindings and before the engines are created; if it
        // throws, initialize stops here and the module stays in the error state.
        new PowerupSelfTests().execute();

        bind(IPCryptoEngine.class, (Supplier<IPCryptoEngine>) IPCryptoEngineImpl::new);

        // The engine is built eagerly here, which needs the IPCryptoEngine binding from the
        // previous step.
        bind(CryptoEngine.class, createCryptoEngine());

        initializedSuccessfully = true;
        log.info("Crypto initialization success");
    }

    /**
     * Create SeedStore object based on the configuration.
     *
     * @return SeedStore implementation
     */
    public static SeedStore createSeedStore() {
        // Missing configuration defaults to "dummy"; the comparisons ignore case, so "Vault"
        // selects the vault store while "dummy" and any unrecognised value both give a file store.
        String type = AppConstants.value(AppConstants.Key.SEED_STORE_TYPE, "dummy");
        if ("dummy".equalsIgnoreCase(type)) {
            return new FileSeedStore.Builder().build();
        }
        if ("vault".equalsIgnoreCase(type)) {
            return new VaultSeedStore.Builder().build();
        }
        return new FileSeedStore.Builder().build();
    }

    /**
     * Create KeyGenerator object backed by the bound SeedStore.
     *
     * @return KeyGenerator object
     */
    public KeyGenerator createKeyGenerator() {
        SeedStore seedStore = getInstance(SeedStore.class);
        return new FieldKeyGenerator(seedStore);
    }

    @Override
    public boolean isFipsMode() {
        // Read from configuration on every call, so a changed setting is seen by the next caller.
        return AppConstants.booleanValue(AppConstants.Key.FIPS_MODE, false);
    }

    @Override
    public boolean isErrorState() {
        return !initializedSuccessfully;
    }

    @Override
    public String errorCode() {
        // Null means no error; any other state yields this fixed text.
        return initializedSuccessfully ? null : "Initialization Failed";
    }

    @Override
    public boolean isReady() {
        return initializedSuccessfully;
    }

    /**
     * Supplies instances for a registered type.
     */
    public interface Provider {
        <T> T getInstance();
    }
}
