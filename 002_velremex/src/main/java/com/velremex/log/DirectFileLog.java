/*
 * Declares an empty public class in the logging package; it has no members.
 */
package com.velremex.log;

public class DirectFileLog {
}
