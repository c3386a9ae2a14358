/*
 * Wraps a Log4j Logger so that trace, debug and info calls pass through an overridable
 * isLogEnabled gate, while warn and error calls always go straight to the wrapped logger. Static
 * factories choose between this class and its SecureLog subclass in one of three ways: by
 * class-name prefix, by an explicit flag, or unconditionally. The String-name factory always
 * yields a plain Log. The secureTrace and secureDebug methods ignore the instance gate and follow
 * the class-wide SecureLog setting instead, so they act the same on either kind of instance.
 */
package com.velremex.log;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Log {
    /**
     * Set once by the constructor; every output call ends at this logger.
     */
    private final Logger internalLogger;

    /**
     * Example: a class named com.velremex.crypto.Cipher gets a SecureLog, while
     * com.velremex.util.FileLocation gets a plain Log; both use the same Log4j logger lookup.
     */
    public static Log getLogger(Class klass) {
        Logger logger = LogManager.getLogger(klass);
        if (isSecureLogClass(klass)) {
            return new SecureLog(logger);
        } else {
            return new Log(logger);
        }
    }

    /**
     * Skips the name test and lets the caller pick the variant.
     */
    public static Log getLogger(Class klass, boolean secureLog) {
        Logger logger = LogManager.getLogger(klass);
        if (secureLog) {
            return new SecureLog(logger);
        } else {
            return new Log(logger);
        }
    }

    /**
     * This is a plain prefix match on the qualified name, so a package named
     * com.velremex.cryptox also matches.
     */
    private static boolean isSecureLogClass(Class klass) {
        // A null class yields false here instead of failing on getName.
        return klass != null && klass.getName().startsWith("com.velremex.crypto");
    }

    /**
     * Never returns a SecureLog, whatever the name, since there is no class to test.
     */
    public static Log getLogger(String loggerName) {
        Logger logger = LogManager.getLogger(loggerName);
        return new Log(logger);
    }

    /**
     * Always secure, regardless of the class name.
     */
    public static Log getSecureLogger(Class klass) {
        Logger logger = LogManager.getLogger(klass);
        return new SecureLog(logger);
    }

    /**
     * Protected, so code outside this package and its subclasses gets instances only through the
     * static factories.
     */
    protected Log(Logger logger) {
        this.internalLogger = logger;
    }

    /**
     * Gate for trace, debug and info output; always open here, while SecureLog overrides it to
     * return its configured flag.
     */
    protected boolean isLogEnabled() {
        return true;
    }

    /**
     * Both the gate and the Log4j level must allow it, so a gated SecureLog reports false even
     * when debug is configured on.
     */
    public boolean isDebugEnabled() {
        return isLogEnabled() && this.internalLogger.isDebugEnabled();
    }

    public boolean isTraceEnabled() {
        return isLogEnabled() && this.internalLogger.isTraceEnabled();
    }

    /*========== TRACE METHODS ================================================*/

    public void trace(Object msg) {
        // A closed gate drops the call before it reaches Log4j, so the level configuration is
        // never consulted.
        if (isLogEnabled()) {
            this.internalLogger.trace(msg);
        }
    }

    public void trace(String format, Object arg) {
        if (isLogEnabled()) {
            this.internalLogger.trace(format, arg);
        }
    }

    public void trace(String format, Object arg1, Object arg2) {
        if (isLogEnabled()) {
            this.internalLogger.trace(format, arg1, arg2);
        }
    }

    public void trace(String format, Object... arguments) {
        if (isLogEnabled()) {
            this.internalLogger.trace(format, arguments);
        }
    }

    public void trace(String msg, Throwable t) {
        if (isLogEnabled()) {
            this.internalLogger.trace(msg, t);
        }
    }

    /**
     * On a plain Log this still goes silent when the secure flag is false, and on a SecureLog it
     * obeys the same flag as the normal gate.
     */
    public void secureTrace(String msg, Object... arguments) {
        if (SecureLog.isSecureLogEnabled()) { // Log regardless of "isLogEnabled", only considering secure log setting
            this.internalLogger.trace(msg, arguments);
        }
    }
    /*========== DEBUG METHODS ================================================*/

    public void debug(Object msg) {
        if (isLogEnabled()) {
            this.internalLogger.debug(msg);
        }
    }

    public void debug(String format, Object arg) {
        if (isLogEnabled()) {
            this.internalLogger.debug(format, arg);
        }
    }

    public void debug(String format, Object arg1, Object arg2) {
        if (isLogEnabled()) {
            this.internalLogger.debug(format, arg1, arg2);
        }
    }

    public void debug(String format, Object... arguments) {
        if (isLogEnabled()) {
            this.internalLogger.debug(format, arguments);
        }
    }

    public void debug(String msg, Throwable t) {
        if (isLogEnabled()) {
            this.internalLogger.debug(msg, t);
        }
    }

    /**
     * Same rule as secureTrace, at debug level.
     */
    public void secureDebug(String format, Object... arguments) {
        if (SecureLog.isSecureLogEnabled()) { // Log regardless of "isLogEnabled", only considering secure log setting
            this.internalLogger.debug(format, arguments);
        }
    }

    /*========== INFO METHODS ================================================*/

    public void info(Object msg) {
        if (isLogEnabled()) {
            this.internalLogger.info(msg);
        }
    }

    public void info(String format, Object arg) {
        if (isLogEnabled()) {
            this.internalLogger.info(format, arg);
        }
    }

    public void info(String format, Object arg1, Object arg2) {
        if (isLogEnabled()) {
            this.internalLogger.info(format, arg1, arg2);
        }
    }

    public void info(String format, Object... arguments) {
        if (isLogEnabled()) {
            this.internalLogger.info(format, arguments);
        }
    }

    public void info(String msg, Throwable t) {
        if (isLogEnabled()) {
            this.internalLogger.info(msg, t);
        }
    }

    /*========== ERROR METHODS ================================================*/
    public void error(Object msg) {
        // Error and warn bypass isLogEnabled, so they are emitted even from a SecureLog whose gate
        // is closed.
        this.internalLogger.error(msg);
    }

    public void error(String format, Object arg) {
        this.internalLogger.error(format, arg);
    }

    public void error(String format, Object arg1, Object arg2) {
        this.internalLogger.error(format, arg1, arg2);
    }

    public void error(String format, Object... arguments) {
        this.internalLogger.error(format, arguments);
    }

    public void error(String msg, Throwable t) {
        this.internalLogger.error(msg, t);
    }

    /*========== WARN METHODS ================================================*/
    public void warn(Object msg) {
        this.internalLogger.warn(msg);
    }

    public void warn(String format, Object arg) {
        this.internalLogger.warn(format, arg);
    }

    public void warn(String format, Object arg1, Object arg2) {
        this.internalLogger.warn(format, arg1, arg2);
    }

    public void warn(String format, Object... arguments) {
        this.internalLogger.warn(format, arguments);
    }

    public void warn(String msg, Throwable t) {
        this.internalLogger.warn(msg, t);
    }

    /*========= STATE METHODS =================================================*/
    public Serializable traceEntry(String format, Object... params) {
        // No gate applies; the Log4j entry message is returned typed as Serializable.
        return this.internalLogger.traceEntry(format, params);
    }

    public <R> R traceExit(R result) {
        // Hands back result unchanged, so it can wrap a return expression; no gate applies.
        return this.internalLogger.traceExit(result);
    }

}
