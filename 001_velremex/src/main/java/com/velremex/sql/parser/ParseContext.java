/*
 * Holds the state of one rewrite and also serves as its result. MySqlSecureRewriter creates it
 * with the crypto service, dispatcher and table schema, and sets the version. The transformers
 * fill in the command type, table name and values to bind. Finally, the rewriter stores the
 * formatted SQL and returns the context as a RewriteResult.
 */
package com.velremex.sql.parser;

import com.facebook.presto.sql.tree.Node;
import com.velremex.model.TangleType;
import com.velremex.service.CryptoService;
import com.velremex.sql.CommandType;
import com.velremex.sql.RewriteResult;
import com.velremex.sql.SqlParameterBinder;
import com.velremex.sql.metadata.TableSchema;

import java.util.List;

public class ParseContext implements RewriteResult {
    public static final String SCHEMA_VERSION = "1.0";

    private CryptoService cryptoService;
    private Dispatcher dispatcher;
    private TableSchema tableSchema;
    /**
     * Values to bind, in placeholder order; null until a transformer sets them.
     */
    private List<? extends Node> values;

    private String tableName;
    private String version;

    private String secureSql;
    private CommandType commandType;

    public ParseContext(CryptoService cryptoService, Dispatcher dispatcher, TableSchema tableSchema) {
        this.cryptoService = cryptoService;
        this.dispatcher = dispatcher;
        this.tableSchema = tableSchema;
    }

    public CryptoService getCryptoService() {
        return cryptoService;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public TableSchema getTableSchema() {
        return tableSchema;
    }

    @Override
    public String getSecureSql() {
        return secureSql;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public TangleType columnType(String columnName) {
        // Uses the table name and version recorded during the rewrite, so it gives useful answers
        // only after the dispatcher has run.
        return tableSchema.findFieldTypeByName(tableName, version, columnName);
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public CommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
    }

    public void setSecureSql(String secureSql) {
        this.secureSql = secureSql;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<? extends Node> getValues() {
        return values;
    }

    public void setValues(List<? extends Node> values) {
        this.values = values;
    }

    @Override
    public SqlParameterBinder parameterBinder() {
        // The lambda reads the values field when it is called, not when the binder is created.
        return (preparedStatement) -> new NodeParameterBinder().bindParams(values, preparedStatement);
    }
}
