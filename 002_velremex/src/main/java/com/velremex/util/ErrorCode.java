package com.velremex.util;

/**
 * These codes are carried by the App*Exception types. Inserting a constant shifts the ordinal() of
 * every constant after it.
 */
public enum ErrorCode {

	/* START: All error codes related to processing */
	INJECT_MISSING_MODULE,                  // Missing module when instantiating a class
	PLUGIN_INVALID_INDEX_PREFIXES,
	KEYWORD_UNSUPPORTED_FORMAT,             // Unsupported field matching format in keyword search
	KEYWORD_UNSUPPORTED_INDEX_PHRASES,      // Detects phrase (multiple words with space) - not supported in keyword search
	UNSUPPORTED_FORMAT,                     // Unsupported format specifier was specified
	FIELDS_UNSUPPORTED_INETADDRESS,         // Unsupported inet address data type
	INJECT_INCORRECT_ARGUMENT_COUNT,        // Parameter count mismatch while instantiating a class
	NULL_VALUE,                             // Null/None value encountered during data conversion
	ALGO_INCORRECT_VERSION_DATA,            // Something is wrong with the versioned protocol data
	ARRAY_INDEX_OUT_OF_BOUNDS,
	SHUFFLER_INVALID_INPUT,
	SHUFFLER_INVALID_SALT,
	INVALID_LENGTH,
	INVALID_FORMAT,
	INVALID_TYPE,
	FIELDS_TYPE_INCONSISTENT, // There is a data type inconsistency detected while creating fields
	INJECT_CLASS_ALREADY_REGISTERED, // Duplicate attempt to register a Module for a particular Class
	INJECT_MISSING_CONSTRUCTOR, // No appropriate constructor in the class matches the instantiation/reflection parameters
	INJECT_UNSUPPORTED_TYPE,                // Unsupported data type was encountered while instantiating from data query
	/**
	 * AppConstants.value raises this when a build value is still naked outside dev.
	 */
	INVALID_BUILD,
	UNSUPPORTED_OBJECT_TYPE,
	UNSUPPORTED_METHOD,
	INVALID_LICENSE,
        INVALID_VALUE,
	KEYWORD_MISSING_FRAGMENT,               // Missing or single-character fragment inside term in keyword search
	READ_ONLY_FIELD_TYPE_BUILDER,           // Instantiating FieldTypeBuilder on a read-only record
	INVALID_HOST,                           // Invalid host name
	NOT_INDEXED,                           // Data element is not found in value index

	NOT_FOUND,                              // Specified resource (element/field/etc.) not found

	UNSUPPORTED_QUERY,                      // Query type is not supported for data processing
	UNEXPECTED_TOKEN_STREAM,
	UNSUPPORTED_OPERATION,
        /**
         * Raised when no provider value, system property or built-in default exists. The exception
         * message is the key name.
         */
        APPLICATION_PROPERTY_VALUE_NOT_FOUND,

	/* Vault */

        VAULT_SEED_NOT_FOUND,
	VAULT_SEED_INVALID,
	
	NON_FIPS_OPERATION_IN_FIPS_MODE,
	SELF_TESTS_FAILED,
	INTEGRITY_CHECK_FAILURE,
	
	/*
	 * KMS 
	 */
	MASTER_KEY_MISSING,
}
