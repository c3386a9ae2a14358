/*
 * Turns one SQL string into a RewriteResult. It parses the text with the Presto parser and lets
 * the Dispatcher rewrite the tree, while a fresh ParseContext gathers the table name, command type
 * and values to bind. It then formats the rewritten tree back to SQL and returns the ParseContext
 * itself as the result.
 */
package com.velremex.sql;

import com.facebook.presto.sql.SqlFormatter;
import com.facebook.presto.sql.parser.ParsingOptions;
import com.facebook.presto.sql.parser.SqlParser;
import com.facebook.presto.sql.tree.Node;
import com.facebook.presto.sql.tree.Statement;
import com.velremex.log.Log;
import com.velremex.service.CryptoService;
import com.velremex.sql.metadata.TableSchema;
import com.velremex.sql.parser.Dispatcher;
import com.velremex.sql.parser.ParseContext;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class MySqlSecureRewriter implements SecureRewriter {
    private static final Log log = Log.getLogger(MySqlSecureRewriter.class);

    private final SqlParser parser;
    private final Dispatcher dispatcher;

    @Autowired
    private TableSchema tableSchema;

    @Autowired
    private CryptoService cryptoService;

    public MySqlSecureRewriter() {
        parser = new SqlParser();
        dispatcher = new Dispatcher();
    }

    @Override
    public RewriteResult rewrite(String sqlQuery, String schemaVersion) {
        // cryptoService is field-injected after construction, so it is checked here rather than in
        // the constructor. The check runs only when assertions are enabled.
        assert(cryptoService != null);

        // Decimal literals are read as doubles, so they reach NodeParameterBinder as DoubleLiteral
        // nodes, which it binds with setDouble.
        Statement statement = parser.createStatement(sqlQuery,
                ParsingOptions.builder().setDecimalLiteralTreatment(ParsingOptions.DecimalLiteralTreatment.AS_DOUBLE).build());

        if (statement == null) {
            throw new SqlParseException(ErrorCode.INVALID_STATEMENT);
        }

        ParseContext parseContext = new ParseContext(cryptoService, dispatcher, tableSchema);
        // The version must be set before dispatching, because the transformers look up column
        // types with it.
        parseContext.setVersion(schemaVersion);

        Node result = dispatcher.dispatch(statement, parseContext);
        parseContext.setSecureSql(formatResult(result));

        return parseContext;
    }

    public String formatResult(Node node) {
        // No parameter list is given, so Parameter nodes in the tree are written as placeholders.
        return SqlFormatter.formatSql(node, Optional.empty());
    }
}
