package com.velremex.crypto.key;

import com.velremex.log.Log;
import com.velremex.util.AppConstants;
import com.velremex.util.MapperUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Utility class for loading the contents
 * from vault.
 *
 */
public class VaultSeedStore extends BaseSeedStore {
    private static final Log log = Log.getLogger(VaultSeedStore.class);

    public static final int MIN_LENGTH_SEED = 128;

    public static final String VAULT_INIT_STATUS_PATH = "/v1/sys/init";

    public VaultSeedStore(KeyRing keyRing) {
        super(keyRing);
    }

    /**
     * Check if vault is reachable. Vault might be present but sealed.
     * This method uses the /v1/sys/init status endpoint so it would work
     * the vault is initialized and sealed
     * @return true if the vault responded
     */
    static boolean isVaultReachable(){
        boolean exists = false;
        try {
            String vaultHost = AppConstants.value(AppConstants.Key.VAULT_HOST, null);
            if (!MapperUtils.isNullOrEmpty(vaultHost)) {
                String response = MapperUtils.fetchContents(vaultHost + VAULT_INIT_STATUS_PATH, null);
                if (response != null) {
                    exists = true;
                }
            }
        } catch (Exception ex){
            log.info("Connection refused", ex);
        }
        return exists;
    }

    public static class Builder extends BaseSeedStore.Builder {

        public VaultSeedStore build() {
            return new VaultSeedStore(super.buildKeyRing());
        }


        @Override
        String fetchContentsFor(String resourceName) {
            // Only "master.seed" uses VAULT_PATH. Other names are appended to VAULT_BASE_PATH with
            // no separator added, so the base must end with any needed '/'.
            if (SEED_FILE.equals(resourceName)) {
                return fetchSeedFromVault(getValue(AppConstants.Key.VAULT_PATH));
            } else {
                String basePath = getValue(AppConstants.Key.VAULT_BASE_PATH);
                return fetchSeedFromVault(basePath + resourceName);
            }
        }

        /**
         * Fetch the seed value using specified vault path
         *
         * @param seedPath the vault path to find seed
         * @return the seed value as string
         */
        private String fetchSeedFromVault(String seedPath) {
            Map<String, String> headersMap = new HashMap<>();
            // The token is sent in Vault's X-Vault-Token header.
            headersMap.put("X-Vault-Token", getValue(AppConstants.Key.VAULT_TOKEN));
            String vaultHost = getValue(AppConstants.Key.VAULT_HOST);
            String response = MapperUtils.fetchContents(vaultHost + seedPath, headersMap);
            Matcher matcher = MapperUtils.parseJsonResponse(response);
            return fetchSeedValue(matcher);
        }

        /**
         * Fetch seed key value from JSON parser
         *
         * @param responseMatcher the matcher over the vault response
         * @return seed key value
         */
        private String fetchSeedValue(Matcher responseMatcher) {
            // Scans key/value pairs in response order. The first "seed" key wins, and null is
            // returned when none is found.
            while (responseMatcher.find()) {
                String key = responseMatcher.group(1);
                String value = responseMatcher.group(2);
                if (key.equals("seed")) {
                    // This strips the two-character text backslash-n as it appears in JSON, not
                    // real line feed characters, and unescapes the quotes of a JSON value (the keyring).
                    return value.replace("\\n", "").replace("\\\"", "\"");
                }
            }
            return null;
        }

        /**
         * Fetch the configuration specified using supported configuration
         * value such as environment variables, configuration file
         *
         * @param key the key to lookup
         * @return the value specified
         */
        private static String getValue(AppConstants.Key key) {
            // Unset settings come back as null.
            return AppConstants.value(key, null);
        }
    }
}
