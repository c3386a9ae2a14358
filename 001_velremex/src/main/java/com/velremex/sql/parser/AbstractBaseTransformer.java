/*
 * Shared base for statement transformers: a Presto AST visitor that returns any node unchanged by
 * default. It adds helpers that turn a long or string literal into an encrypted string literal
 * when the column has a tangle type. Encryption goes through the TypeHandler for that type, using
 * the active index name and crypto engine of the crypto service held in the ParseContext.
 */
package com.velremex.sql.parser;

import com.facebook.presto.sql.tree.AstVisitor;
import com.facebook.presto.sql.tree.Literal;
import com.facebook.presto.sql.tree.LongLiteral;
import com.facebook.presto.sql.tree.Node;
import com.facebook.presto.sql.tree.StringLiteral;
import com.velremex.model.TangleType;
import com.velremex.types.TypeHandler;
import com.velremex.types.TypeHandlerFactory;

import java.util.List;

public abstract class AbstractBaseTransformer<T> extends AstVisitor<Node, ParseContext> implements CommandTransformer<T> {

    static boolean isNullOrEmpty(List list) {
        return list == null || list.size() == 0;
    }

    @Override
    protected Node visitNode(Node node, ParseContext context) {
        return node;
    }

    /**
     * A tangled number is text, so it goes on as a string literal.
     */
    public Literal transform(TangleType tangleType, String fieldName, LongLiteral original, ParseContext context) {
        // With no tangle type, the literal is kept as it is and stays a number.
        if (tangleType == null) {
            return original;
        }

        TypeHandler typeHandler = TypeHandlerFactory.fetchHandler(tangleType);

        // The number is encrypted from its decimal text under the upper-cased field name. For
        // example, 42 in column age is sent as the text 42 under AGE. The handler's result is
        // taken as a String.
        String value = (String) typeHandler.encrypt(tangleType,
                context.getCryptoService().getActiveIndexName(),
                fieldName.toUpperCase(),
                String.valueOf(original.getValue()),
                context.getCryptoService().getCryptoEngine());

        return new StringLiteral(value);

    }

    public StringLiteral transform(TangleType tangleType, String fieldName, StringLiteral original, ParseContext context) {
        if (tangleType == null) {
            return original;
        }

        String value = original.getValue();

        TypeHandler typeHandler = TypeHandlerFactory.fetchHandler(tangleType);

        // String values are encrypted under the lower-cased field name.
        fieldName = fieldName.toLowerCase();

        value = (String) typeHandler.encrypt(tangleType,
                context.getCryptoService().getActiveIndexName(),
                fieldName,
                value,
                context.getCryptoService().getCryptoEngine());

        return new StringLiteral(value);
    }

}
