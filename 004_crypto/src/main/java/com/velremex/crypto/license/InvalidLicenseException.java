/*
 * Signals a license problem, carrying an int license error code next to the message, cause and
 * ErrorCode that AppArgumentException already holds. Each constructor hands its other arguments to
 * the matching superclass constructor, then stores the code for getLicenseErrorCode to return.
 */
package com.velremex.crypto.license;

import com.velremex.util.AppArgumentException;
import com.velremex.util.ErrorCode;

public class InvalidLicenseException extends AppArgumentException {
    /**
     * Set in every constructor and changed nowhere else, so it keeps the value given at
     * construction.
     */
    private int licenseErrorCode;

    public InvalidLicenseException(int licenseErrorCode) {
        super();
        this.licenseErrorCode = licenseErrorCode;
    }

    public InvalidLicenseException(String message, int licenseErrorCode) {
        super(message);
        this.licenseErrorCode = licenseErrorCode;
    }

    public InvalidLicenseException(String message, Throwable cause, int licenseErrorCode) {
        super(message, cause);
        this.licenseErrorCode = licenseErrorCode;
    }

    public InvalidLicenseException(Throwable cause, int licenseErrorCode) {
        super(cause);
        this.licenseErrorCode = licenseErrorCode;
    }

    public InvalidLicenseException(ErrorCode errorCode, String message, int licenseErrorCode) {
        super(errorCode, message);
        this.licenseErrorCode = licenseErrorCode;
    }

    public InvalidLicenseException(ErrorCode errorCode, String message, Throwable cause, int licenseErrorCode) {
        super(errorCode, message, cause);
        this.licenseErrorCode = licenseErrorCode;
    }

    public InvalidLicenseException(ErrorCode errorCode, Throwable cause, int licenseErrorCode) {
        super(errorCode, cause);
        this.licenseErrorCode = licenseErrorCode;
    }

    /**
     * The skipLogging flag goes straight to the superclass, which decides what it does.
     */
    public InvalidLicenseException(Throwable cause, boolean skipLogging, int licenseErrorCode) {
        super(cause, skipLogging);
        this.licenseErrorCode = licenseErrorCode;
    }

    /**
     * Returns exactly the int passed at construction.
     */
    public int getLicenseErrorCode() {
        return licenseErrorCode;
    }
}
