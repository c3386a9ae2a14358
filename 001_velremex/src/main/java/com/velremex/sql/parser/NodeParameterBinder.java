/*
 * Binds a list of literal nodes to a PreparedStatement in order, by visiting each node with the
 * statement as context. String, long and double literals are set with the matching setter. Any
 * other node type raises BIND_TYPE_NOT_SUPPORTED, and a JDBC failure is wrapped as
 * INVALID_STATEMENT.
 */
package com.velremex.sql.parser;

import com.facebook.presto.sql.tree.AstVisitor;
import com.facebook.presto.sql.tree.DoubleLiteral;
import com.facebook.presto.sql.tree.LongLiteral;
import com.facebook.presto.sql.tree.Node;
import com.facebook.presto.sql.tree.StringLiteral;
import com.velremex.sql.ErrorCode;
import com.velremex.sql.SqlParseException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class NodeParameterBinder extends AstVisitor<Node, PreparedStatement> {
    /**
     * The current 1-based JDBC parameter index, shared with the visit methods.
     */
    private int parameterIndex;

    public void bindParams(List<? extends Node> values, PreparedStatement preparedStatement) {
        parameterIndex = 0;

        for (Node parameterValue: values) {
            // The index is incremented before each visit, so the first value is bound at index 1.
            // For example, the values [x, 7] set a string at 1 and a long at 2.
            parameterIndex++;
            this.process(parameterValue, preparedStatement);
        }
    }

    @Override
    protected Node visitStringLiteral(StringLiteral node, PreparedStatement context) {
        try {
            context.setString(parameterIndex, node.getValue());
            return null;
        } catch (SQLException e) {
            throw new SqlParseException(ErrorCode.INVALID_STATEMENT, e);
        }
    }

    @Override
    protected Node visitLongLiteral(LongLiteral node, PreparedStatement context) {
        try {
            context.setLong(parameterIndex, node.getValue());
            return null;
        } catch (SQLException e) {
            throw new SqlParseException(ErrorCode.INVALID_STATEMENT, e);
        }
    }

    @Override
    protected Node visitDoubleLiteral(DoubleLiteral node, PreparedStatement context) {
        try {
            context.setDouble(parameterIndex, node.getValue());
            return null;
        } catch (SQLException e) {
            throw new SqlParseException(ErrorCode.INVALID_STATEMENT, e);
        }
    }

    @Override
    protected Node visitNode(Node node, PreparedStatement context) {
        throw new SqlParseException(ErrorCode.BIND_TYPE_NOT_SUPPORTED,
                "Not supported: " + node.getClass().getName());
    }

}
