/*
 * Resolves named build and runtime settings. Values come from a replaceable ValueProvider, which
 * by default holds build-time @-delimited tokens. value() then applies fallbacks in order. A token
 * still wrapped in @ is replaced by the caller's default in dev mode and fails otherwise. A null
 * value falls back to a JVM system property for keys that name one, then to a hard-coded default
 * that exists only for FIPS_MODE, and finally throws. booleanValue parses the resolved string.
 */
package com.velremex.util;

import java.util.HashMap;
import java.util.Map;

public class AppConstants {

    public enum Key {
        BUILD_VERSION,
        SECURE_LOG_ENABLED,
        LICENSE_ENABLED,
        BOOTSTRAP_TYPE,
        DIGESTS_BASE64,
        FIPS_MODE("titaniam.fips-approved"),
        CONFIG_DIR("titaniam.config.dir"),
        SEED_STORE_TYPE("titaniam.store.type"),
        VAULT_HOST("titaniam.vault.host"),
        VAULT_TOKEN("titaniam.vault.token"),
        VAULT_BASE_PATH("titaniam.vault.base.path"),
        VAULT_PATH("titaniam.vault.path");

        /**
         * Null for keys built with the no-argument constructor, and those keys never consult
         * system properties.
         */
        private String propertyName;

        private Key() {
        }

        private Key(String propertyName) {
            this.propertyName = propertyName;
        }

        public String getPropertyName() {
            return this.propertyName;
        } 
    };

    /**
     * A null return lets value() fall through to system properties and defaults; devDefault is
     * passed in, but the built-in provider ignores it.
     */
    public interface ValueProvider {

        String value(Key key, String devDefault);
    }

    private static class BuildTimeValueProvider implements ValueProvider {

        /**
         * Keys not put here, such as FIPS_MODE, CONFIG_DIR and VAULT_BASE_PATH, map to null.
         */
        private final Map<Key, String> values;

        public BuildTimeValueProvider() {
            this.values = new HashMap<>();
            // Each value is an @-delimited token; any left unreplaced at runtime is flagged by
            // isNakedValue.
            this.values.put(Key.BUILD_VERSION, "@build_version@");
            this.values.put(Key.SECURE_LOG_ENABLED, "@secure_log_enabled@");
            this.values.put(Key.LICENSE_ENABLED, "@license_enabled@");
            this.values.put(Key.DIGESTS_BASE64, "@license_digest@");
            this.values.put(Key.BOOTSTRAP_TYPE, "@bootstrap_type@");
            this.values.put(Key.SEED_STORE_TYPE, "@seedstore_type@");
            this.values.put(Key.VAULT_HOST, "@vault_host@");
            this.values.put(Key.VAULT_TOKEN, "@vault_token@");
            this.values.put(Key.VAULT_PATH, "@vault_path@");
        }

        @Override
        public String value(Key key, String devDefault) {
            return values.get(key);
        }
    }

    /**
     * Static and shared by all lookups; a provider set through initValueProvider affects only
     * values resolved afterwards, so SecureLog's flag, read at its class load, needs it installed
     * first.
     */
    private static AppConstants.ValueProvider valueProvider = new AppConstants.BuildTimeValueProvider();

    public static void initValueProvider(ValueProvider provider) {
        valueProvider = provider;
    }

    public static String value(Key key, String devDefault) {
        // Example: SECURE_LOG_ENABLED with the built-in provider yields an @-wrapped token; with
        // titaniam.env=dev it becomes devDefault, otherwise INVALID_BUILD is thrown.
        String configuredValue = valueProvider.value(key, devDefault);

        if (isNakedValue(configuredValue)) {
            if (isDev()) {
                // Use build default for development environment
                configuredValue = devDefault;
            } else {
                throw new AppStateException(ErrorCode.INVALID_BUILD, "Invalid build");
            }
        }

        // A null from the provider never uses devDefault; only naked tokens do. For example,
        // CONFIG_DIR is absent from the built-in map, so the titaniam.config.dir property is read.
        if (configuredValue == null && isSystemProperty(key)) {
            configuredValue = System.getProperty(key.getPropertyName());
        }

        if (configuredValue == null) {
            // Only FIPS_MODE has a fallback here, and it gives "false".
            configuredValue = defaultSystemPropertyValue(key);
        }

        if (configuredValue == null) {
            // The key name becomes the message, and the exception logs itself on construction.
            throw new AppStateException(ErrorCode.APPLICATION_PROPERTY_VALUE_NOT_FOUND, key.name());
        }
        return configuredValue;
    }

    public static boolean booleanValue(Key key, boolean defaultValue) {
        // devDefault becomes "true" or "false"; Boolean.parseBoolean maps anything but a
        // case-insensitive "true" to false, so a configured "yes" reads as false.
        return Boolean.parseBoolean(value(key, Boolean.valueOf(defaultValue).toString()));
    }

    private static boolean isNakedValue(String value) {
        // We expect naked values to start and end in the '@' character
        return value != null && value.startsWith("@") && value.endsWith("@");
    }

    private static boolean isDev() {
        // Compared case-insensitively, so "DEV" also counts; an unset property is not dev.
        return "dev".equalsIgnoreCase(System.getProperty("titaniam.env"));
    }

    private static boolean isSystemProperty(Key key) {
        return key != null && key.getPropertyName() != null;
    }

    private static String defaultSystemPropertyValue(Key key) {
        String value = null;
        if (key == Key.FIPS_MODE) {
            value = "false";
        }
        return value;
    }
}
