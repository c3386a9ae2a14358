/*
 * Serves seeds from a key ring: the active key for new data, and other keys looked up by name.
 * Registering with ZeroizationListener lets zeroize wipe the ring. The nested Builder relies on
 * subclasses to supply raw file contents. It builds the ring from a keyring JSON, decrypting its
 * entries with a key-encryption key, or, when that file is absent, from a single base64 master
 * seed. It throws when neither file is present.
 */
package com.velremex.crypto.key;

import com.velremex.crypto.Zeroizable;
import com.velremex.crypto.ZeroizationListener;
import com.velremex.crypto.alg.aes.CryptoUtil;
import com.velremex.log.Log;
import com.velremex.util.AppArgumentException;
import com.velremex.util.AppStateException;
import com.velremex.util.ErrorCode;
import com.velremex.util.MapperUtils;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseSeedStore implements SeedStore, Zeroizable {
    private final static Log log = Log.getLogger(BaseSeedStore.class);

    public final static String SEED_FILE = "master.seed";

    public final static String KEYRING_FILE = "keyring.json";

    private final KeyRing keyRing;

    public BaseSeedStore(KeyRing keyRing) {
        this.keyRing = keyRing;
        ZeroizationListener.register(this);
    }

    /**
     * Not called by the constructor; callers invoke it to reject a null ring, or one without an
     * active key, with VAULT_SEED_INVALID.
     */
    public void validate() {
        if (keyRing == null) {
            throw new AppArgumentException(ErrorCode.VAULT_SEED_INVALID, "key ring null");
        }
        if (keyRing.activeKey() == null) {
            throw new AppArgumentException(ErrorCode.VAULT_SEED_INVALID, "active key missing");
        }
    }

    @Override
    public byte[] fetchSeed() {
        return keyRing.activeKey();
    }

    @Override
    public byte[] fetchSeedFor(String indexName) {
        return keyRing.getKeyByName(indexName);
    }

    @Override
    public void zeroize() {
        keyRing.zeroize();
    }

    /**
     * name associated to the key used for encrypting new data
     *
     * @return name of the active key
     */
    @Override
    public String activeSeedName() {
        return keyRing.activeKeyName();
    }

    /**
     * builds the keyring, which is then used by the outer class for obtaining seeds.
     * <br/>
     * the keyring data is provided in different formats and contexts depending on implementation.
     * <br/>
     * <br/>the final keyring is dependent on which data is provided.
     */
    public abstract static class Builder {
        private String keyringFileName = KEYRING_FILE;
        private String masterSeedFileName = SEED_FILE;

        public Builder setKeyringFileName(String keyringFileName) {
            this.keyringFileName = keyringFileName;
            return this;
        }

        public Builder setMasterSeedFileName(String masterSeedFileName) {
            this.masterSeedFileName = masterSeedFileName;
            return this;
        }

        public KeyRing buildKeyRing() {
            // Both files are read up front; the full path uses the master seed contents only when
            // the keyring carries no master key of its own.
            String keyRingContents = fetchContentsForSafe(keyringFileName);
            String masterContents = fetchContentsForSafe(masterSeedFileName);

            KeyRing keyRing = null;

            if (keyRingContents != null) {
                log.info("creating full keyring");
                keyRing = createKeyRingFull(keyRingContents, masterContents);
            } else if (masterContents != null) {
                log.info("creating fallback keyring");
                keyRing = createKeyRingWithFallback(masterContents);
            } else {
                throw new AppArgumentException(ErrorCode.VAULT_SEED_NOT_FOUND, "seed/key files missing");
            }

            return keyRing;
        }

        /**
         * Gets the contents for the given resource; returns null if the file is not found.
         */
        public String fetchContentsForSafe(String resourceName){
            // Only an AppStateException caused by FileNotFoundException becomes null; any other
            // cause, and any other exception type, propagates, so a file that exists but fails to
            // load still fails the build.
            try{
                return fetchContentsFor(resourceName);
            }catch (AppStateException ae){
                if(ae.getCause() instanceof  FileNotFoundException){
                    return null;
                }

                throw ae;
            }
        }

        /**
         * fetches the contents for the given resource
         */
        abstract String fetchContentsFor(String resourceName);

        private KeyRing createKeyRingFull(String keyRingJsonAsString, String keyEncryptionKeyBase64) {
            KeyRingParser parser = new KeyRingParser();
            KeyRing encryptedKeyRing = parser.parse(keyRingJsonAsString);

            // decrypt
            byte keyEncryptionKey[] = encryptedKeyRing.masterKey();

            // The ring's own master key takes priority and the base64 master seed file is the
            // fallback; if neither gives bytes, MASTER_KEY_MISSING is thrown.
            if(MapperUtils.isNullOrEmpty(keyEncryptionKey)){
                keyEncryptionKey = MapperUtils.base64Decode(keyEncryptionKeyBase64);
            }

            if (keyEncryptionKey == null || keyEncryptionKey.length == 0) {
                throw new AppArgumentException(ErrorCode.MASTER_KEY_MISSING,
                        "master key is required to decrypt encryption keys");
            }

            return decryptKeyRing(encryptedKeyRing, keyEncryptionKey);
        }

        private KeyRing decryptKeyRing(KeyRing encryptedKeyRing, byte[] keyEncryptionKey) {
            // BytesKey copies the array, so closing it at the end of the block zeroes only that
            // copy; keyEncryptionKey itself stays intact for the SimpleKeyRing built below.
            try (BytesKey key = new BytesKey(keyEncryptionKey)) {
                byte[] activeKeyDecrypted = CryptoUtil.decrypt(key, encryptedKeyRing.activeKey());

                Map<String, byte[]> decryptedKeys = new HashMap<>();

                // The active key is decrypted on its own, and each named entry is decrypted
                // separately and stored under the same name it has in the encrypted ring.
                for (String name : encryptedKeyRing.ids()) {
                    byte[] keyDecrypted = CryptoUtil.decrypt(key, encryptedKeyRing.getKeyByName(name));
                    decryptedKeys.put(name, keyDecrypted);
                }

                log.info("keyring decrypted");

                return new SimpleKeyRing(keyEncryptionKey, decryptedKeys, activeKeyDecrypted, true, encryptedKeyRing.activeKeyName());
            }
        }

        private KeyRing createKeyRingWithFallback(String seedBase64) {
            // Reached only with non-null contents, so this check rejects an empty seed file with
            // VAULT_SEED_INVALID before decoding.
            if (MapperUtils.isNullOrEmpty(seedBase64)) {
                throw new AppArgumentException(ErrorCode.VAULT_SEED_INVALID, "seed contents are empty");
            }

            byte[] seedBytes = MapperUtils.base64Decode(seedBase64);

            return new SimpleKeyRing(seedBytes);
        }
    }
}
