/*
 * Enumerates four search types: STARTS_WITH, ENDS_WITH, CONTAINS and TERM.
 */
package com.velremex.crypto;

public enum WildCardSearchType {
	STARTS_WITH,
	ENDS_WITH,
	CONTAINS,
	TERM;
}
