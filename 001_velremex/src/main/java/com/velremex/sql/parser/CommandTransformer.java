/*
 * Rewrites one statement node of type T using the shared parse context.
 */
package com.velremex.sql.parser;

public interface CommandTransformer<T> {

    T transform(T node, ParseContext context);

}
