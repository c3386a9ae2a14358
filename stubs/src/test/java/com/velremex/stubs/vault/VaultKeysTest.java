package com.velremex.stubs.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velremex.crypto.CryptoEngine;
import com.velremex.crypto.CryptoModule;
import com.velremex.crypto.Field;
import com.velremex.util.AppConstants;
import com.velremex.util.AppConstants.Key;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The crypto library with the seed store type "vault", reading the dev config dir's keys from the
 * stand-in.
 */
class VaultKeysTest {

    @AfterEach
    void reset() {
        AppConstants.initValueProvider((key, devDefault) -> devDefault);
    }

    private static CryptoEngine engine() {
        CryptoModule module = new CryptoModule();
        module.initialize();
        return module.getInstance(CryptoEngine.class);
    }

    @Test
    void keysFromVaultTangleAsKeysFromFiles() throws Exception {
        Path dir = Path.of(System.getProperty("titaniam.config.dir"));
        VaultStandIn vault = new VaultStandIn(0, "test-token", Map.of(
                "/v1/secret/velremex/master.seed", Files.readString(dir.resolve("master.seed")),
                "/v1/secret/velremex/keyring.json", Files.readString(dir.resolve("keyring.json")))).start();
        try {
            CryptoEngine files = engine();

            Map<Key, String> settings = new EnumMap<>(Map.of(Key.SEED_STORE_TYPE, "vault",
                    Key.VAULT_HOST, "http://127.0.0.1:" + vault.port(), Key.VAULT_TOKEN, "test-token",
                    Key.VAULT_PATH, "/v1/secret/velremex/master.seed", Key.VAULT_BASE_PATH, "/v1/secret/velremex/"));
            AppConstants.initValueProvider((key, devDefault) -> settings.getOrDefault(key, devDefault));
            CryptoEngine keysFromVault = engine();

            assertEquals(files.activeKeyName(), keysFromVault.activeKeyName());
            Field field = Field.of("sdss_store_v1", "name");
            assertEquals(files.encrypt(field, "carol").getForward(), keysFromVault.encrypt(field, "carol").getForward());
            assertEquals("carol", keysFromVault.decrypt(field, files.encrypt(field, "carol").getShuffled(), true));

            settings.put(Key.VAULT_TOKEN, "wrong-token");
            assertTrue(assertThrows(IllegalStateException.class, VaultKeysTest::engine).getMessage().contains("403"));
        } finally {
            vault.stop();
        }
    }
}
