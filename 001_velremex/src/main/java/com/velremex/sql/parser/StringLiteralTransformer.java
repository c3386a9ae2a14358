/*
 * Declares a StringLiteral command transformer whose transform always throws
 * UnsupportedOperationException.
 */
package com.velremex.sql.parser;

import com.facebook.presto.sql.tree.StringLiteral;

public class StringLiteralTransformer implements CommandTransformer<StringLiteral> {

    @Override
    public StringLiteral transform(StringLiteral stringLiteral, ParseContext context) {
        throw new UnsupportedOperationException();
    }
}
