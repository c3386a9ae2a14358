/*
 * Log subclass whose trace, debug and info gate, and the secure methods on every Log, all follow
 * one flag read once from AppConstants at class initialization.
 */
package com.velremex.log;

import com.velremex.util.AppConstants;

import org.apache.logging.log4j.Logger;

class SecureLog extends Log {

    /**
     * Only a case-insensitive "true" enables it; the true default is used only when the token is
     * unreplaced under titaniam.env=dev.
     */
    private static final boolean ENABLED = AppConstants.booleanValue(AppConstants.Key.SECURE_LOG_ENABLED, true);

    SecureLog(Logger internalLogger) {
        super(internalLogger);
    }

    @Override
    protected boolean isLogEnabled() {
        return ENABLED;
    }

    protected static boolean isSecureLogEnabled() {
        return ENABLED;
    }
}
