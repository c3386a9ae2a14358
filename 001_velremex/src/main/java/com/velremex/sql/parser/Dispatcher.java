/*
 * Routes a parsed statement to its transformer. An insert or a query records its command type in
 * the ParseContext and is rewritten by a fresh InsertTransformer or SelectTransformer. Any other
 * node comes back unchanged, with no command type set.
 */
package com.velremex.sql.parser;

import com.facebook.presto.sql.tree.AstVisitor;
import com.facebook.presto.sql.tree.Insert;
import com.facebook.presto.sql.tree.Node;
import com.facebook.presto.sql.tree.Query;
import com.velremex.log.Log;
import com.velremex.sql.CommandType;

public class Dispatcher extends AstVisitor<Node, ParseContext> {
    private static final Log log = Log.getLogger(Dispatcher.class);

    public Node dispatch(Node node, ParseContext parseContext) {
        return this.process(node, parseContext);
    }

    @Override
    protected Node visitInsert(Insert node, ParseContext context) {
        log.debug("insert statement found");
        context.setCommandType(CommandType.INSERT);
        // A new transformer per statement keeps its per-statement fields from carrying over
        // between calls.
        return new InsertTransformer().transform(node, context);
    }

    @Override
    protected Node visitQuery(Query node, ParseContext context) {
        log.debug("select statement found");
        context.setCommandType(CommandType.SELECT);

        return new SelectTransformer().transform(node, context);
    }

    @Override
    protected Node visitNode(Node node, ParseContext context) {
        return node;
    }

}
