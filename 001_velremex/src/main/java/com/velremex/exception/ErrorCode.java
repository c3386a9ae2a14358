package com.velremex.exception;

/**
 * Separate from com.velremex.util.ErrorCode, which is the type SubsystemFailedException
 * carries.
 */
public enum ErrorCode {

    DELETED_SCHEMA;

}
