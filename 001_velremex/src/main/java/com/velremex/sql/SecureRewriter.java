/*
 * Contract for rewriting a SQL string for a given schema version.
 */
package com.velremex.sql;

public interface SecureRewriter {

    RewriteResult rewrite(String sqlQuery, String schemaVersion);

}
