/*
 * Lists the statement kinds that the rewriter recognizes and that SqlProxyImpl routes on.
 */
package com.velremex.sql;

public enum CommandType {
    SELECT, INSERT;
}
