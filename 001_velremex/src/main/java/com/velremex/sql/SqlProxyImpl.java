/*
 * Runs client SQL against the database through JdbcTemplate after rewriting it. execute asks the
 * SecureRewriter for a RewriteResult, then routes on its command type. Inserts run as a prepared
 * statement whose values come from the result's parameter binder, and the new row is then read
 * back by its generated key. Selects run, and their rows go to DocumentProcessor before being
 * shaped into a header row plus value rows. Statements with no command type run as the original
 * text. Row values can also be untangled in place through CryptoService, using the column types
 * that the result reports.
 */
package com.velremex.sql;

import com.velremex.log.Log;
import com.velremex.model.TangleType;
import com.velremex.model.TitaniamResponse;
import com.velremex.model.ViewType;
import com.velremex.service.CryptoService;
import com.velremex.service.DocumentProcessor;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class SqlProxyImpl implements SqlProxy {

    private static final Log log = Log.getLogger(SqlProxyImpl.class);
    public static final String STR_EMPTY = "";
    public static final String STR_SINGLE_SPACE = " ";
    public static final String SCHEMA_VERSION = "1.0";

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    private SecureRewriter rewriter;

    @Autowired
    private CryptoService cryptoService;

    @Autowired
    private DocumentProcessor documentProcessor;

    @Override
    public TitaniamResponse execute(ViewType viewType, String schemaVersion, String sql) {
        log.debug("Orig: {}", sql);

        // Rejected input makes the rewriter throw. Only statements that the dispatcher does not
        // rewrite come back without a command type.
        RewriteResult result = rewriter.rewrite(sql, schemaVersion);
        TitaniamResponse titaniamResponse = null;
        if (result == null || result.getCommandType() == null) {
            // Unrecognized statements run as the caller's original SQL, not as the formatted
            // rewrite.
            return executeGeneric(sql);
        }

        log.debug("Secure: {}", result.getSecureSql());

        switch (result.getCommandType()) {
            case INSERT:
                titaniamResponse = executeInsert(result);
                break;

            case SELECT:
                titaniamResponse = executeSelect(result, viewType, schemaVersion);
                break;

            default:
                titaniamResponse = executeGeneric(result.getSecureSql());
                break;
        }

        return titaniamResponse;
    }

    public TitaniamResponse executeGeneric(String sqlQuery){
        log.info("generic query. executing original query without modifying");
        jdbcTemplate.execute(sqlQuery);
        return  new TitaniamResponse("generic query executed");
    }

    public TitaniamResponse executeSelect(RewriteResult rewriteResult, ViewType viewType, String schemaVersion){
        String secureSql = rewriteResult.getSecureSql();
        // Every double quote character is removed from the formatted SQL before it is run.
        String replacedQuery = secureSql.replace("\"", "");
        List<Map<String, Object>> searchResponse = jdbcTemplate.queryForList(replacedQuery);
        // The response is built after this call, so it reflects whatever the processor does to the
        // row maps.
        documentProcessor.untangle(searchResponse, rewriteResult.getTableName(), schemaVersion, viewType);
        // header row (column names) only when there is at least one result row
        Stream<Collection> header = searchResponse.isEmpty() ? Stream.empty() : Stream.of(searchResponse.get(0).keySet());
        // Example: rows {id=1, name=x} and {id=2, name=y} give [[id, name], [1, x], [2, y]]. The
        // header and the values line up because both come from the maps' iteration order.
        List<Collection> response = Stream.concat(header, searchResponse.stream().map(Map::values)).collect(Collectors.toList());
        return new TitaniamResponse(response);
    }

    public TitaniamResponse executeInsert(RewriteResult rewriteResult){
        log.debug("RewriteResult: {}, {}", rewriteResult.getCommandType(), rewriteResult.getTableName());
        // Collects whatever keys the driver reports as generated by the insert.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        String secureSql = rewriteResult.getSecureSql();
        // the formatter writes each row as ROW (...); only that keyword goes, not the letters in a name
        String secureSqlQuery = secureSql.replaceAll("\\bROW \\(", "(");

        // The statement creator prepares the rewritten SQL and lets the rewrite result bind its
        // collected values to the placeholders, in row order.
        jdbcTemplate.update(connection -> {
            PreparedStatement ps = connection
                    .prepareStatement(secureSqlQuery,
                            Statement.RETURN_GENERATED_KEYS);

            rewriteResult.parameterBinder().bindParams(ps);

            return ps;
        }, keyHolder);

        TitaniamResponse titaniamResponse = new TitaniamResponse();
        try {
            // Reads the inserted row back. If _rowid cannot be resolved for the table,
            // BadSqlGrammarException is raised, and the response falls back to just the generated
            // key.
            selectByPrimaryKey(keyHolder, rewriteResult.getTableName(), titaniamResponse);
        } catch (BadSqlGrammarException e) {
            // resolve invalid primary key
            log.debug("Invalid Primary Key Name: ", e);
            titaniamResponse.setMessage("Inserted record successfully");
            titaniamResponse.setResult(Map.of("PRIMARY_KEY_VALUE", keyHolder.getKey()));

        }
        return titaniamResponse;
    }

    public void selectByPrimaryKey(KeyHolder keyHolder, String tableName, TitaniamResponse titaniamResponse) {
        // With no generated keys, only the success message is set and no result is attached.
        if (keyHolder.getKeys() == null) {
            titaniamResponse.setMessage("Inserted record successfully");
            return;
        }

        for (Map.Entry<String, Object> entry : keyHolder.getKeys().entrySet()) {
            // MySQL accepts _rowid as an alias for a single-column integer primary key. The table
            // name comes from the parsed insert target. Each key runs its own query and overwrites
            // the result, so the last key's rows are kept.
            List<Map<String, Object>> result = jdbcTemplate.queryForList("SELECT * FROM "+ tableName + " WHERE _rowid = ?", entry.getValue());
            titaniamResponse.setMessage("Inserted record successfully");
            titaniamResponse.setResult(result);
        }
    }

    public void untangleResults(RewriteResult rewriteResult, List<Map<String, Object>> rows) {
        // This check runs only when assertions are enabled.
        assert(rewriteResult != null);

        if (rows == null) {
            return;
        }

        log.debug("total rows: {}", rows.size());

        for (Map<String, Object> row : rows) {

            // Each value in the row map is replaced in place by its untangled form, using the
            // column's type from the rewrite result's table schema.
            row.replaceAll((key, value) -> {
                TangleType tangleType = rewriteResult.columnType(key);
                log.trace("{}: {}", key, tangleType);

                return untangleValue(tangleType, key, value);

            });
        }
    }

    public Object untangleValue(TangleType type, String key, Object tangled) {
        // A column with no tangle type passes through unchanged.
        if (type == null) {
            return tangled;
        }

        Object result;

        switch (type) {
            // Only the two keyword types are reversed, working from the value's string form. Every
            // other type is returned as stored.
            case KEYWORD:
            case KEYWORD_STRONG:
                log.trace("untangling: {}", key);
                result = cryptoService.getUnTangleKeyword(type, tangled.toString(), false);
                break;

            default:
                result = tangled;
                break;
        }

        return result;
    }
}
