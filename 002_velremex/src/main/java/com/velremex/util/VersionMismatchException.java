/*
 * AppStateException subtype with no ErrorCode of its own. Each constructor first runs the matching
 * AppStateException constructor, which already writes a warn entry. It then logs again under this
 * class's logger, so one construction yields two entries.
 */
package com.velremex.util;

import com.velremex.log.Log;

public class VersionMismatchException extends AppStateException {

    private static final Log log = Log.getLogger(VersionMismatchException.class);
    
    public VersionMismatchException() {
        log.warn("VersionMismatchException", this);
    }

    public VersionMismatchException(String message) {
        super(message);
        log.warn(message, this);
    }

    public VersionMismatchException(String message, Throwable cause) {
        super(message, cause);
        log.warn(message, cause);
    }

    public VersionMismatchException(Throwable cause) {
        super(cause);
        log.warn("VersionMismatchException. Cause:", cause);
    }
}
