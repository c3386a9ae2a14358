/*
 * Declares an empty utility class with no members.
 */
package com.velremex.sql.parser;

public class ParserUtils {
}
