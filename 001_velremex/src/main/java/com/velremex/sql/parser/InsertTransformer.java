/*
 * Rewrites an INSERT ... VALUES statement so that each value becomes a positional placeholder, and
 * literals for tangled columns become encrypted string literals. The visit runs transform, then
 * visitValues, then visitRow for each row, then one literal visit per item. visitRow resets
 * columnNum, which the literal visits use to pair each value with its column, and it leaves the
 * row's values in the ParseContext. visitValues gathers those values into one list for binding.
 * The instance holds per-statement state.
 */
package com.velremex.sql.parser;

import com.facebook.presto.sql.tree.Expression;
import com.facebook.presto.sql.tree.Identifier;
import com.facebook.presto.sql.tree.Insert;
import com.facebook.presto.sql.tree.LongLiteral;
import com.facebook.presto.sql.tree.Node;
import com.facebook.presto.sql.tree.Parameter;
import com.facebook.presto.sql.tree.Query;
import com.facebook.presto.sql.tree.Row;
import com.facebook.presto.sql.tree.StringLiteral;
import com.facebook.presto.sql.tree.Values;
import com.velremex.log.Log;
import com.velremex.model.TangleType;
import com.velremex.sql.ErrorCode;
import com.velremex.sql.SqlParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Insert nodes parsing strategy:
 *  - store table name in the parse context
 *  - keep the column names (used for reference during literals encryption)
 *  - visit the value rows, encrypt literals and replace them with parameter placeholders
 */

public class InsertTransformer extends AbstractBaseTransformer<Insert> {
    private static final Log log = Log.getLogger(InsertTransformer.class);

    /**
     * Column list of the insert, indexed by an item's position within a row.
     */
    private List<Identifier> columnNames;
    /**
     * Position of the item being visited in the current row; it is reset for each row.
     */
    private int columnNum;
    /**
     * True only while a row's items are being visited, so that double-quoted identifiers there are
     * rejected.
     */
    private boolean rowProcessing;

    @Override
    public Insert transform(Insert node, ParseContext context) {

        // The target name is recorded first, because the literal visits look up column types by
        // it.
        context.setTableName(node.getTarget().toString());

        // Without a column list, values cannot be matched to columns, so such inserts are refused.
        if (!node.getColumns().isPresent()) {
            throw new SqlParseException(ErrorCode.COLUMN_NAME_MISSING,
                    "Include column names in insert queries");
        }

        columnNames = node.getColumns().get();
        Query query = node.getQuery();
        // The query body is expected to be a VALUES list, which visitValues rebuilds.
        Values newValues = (Values) this.process(query.getQueryBody(), context);

        // The rebuilt insert keeps the original target, columns, WITH, ORDER BY and LIMIT, and
        // swaps in the placeholder rows.
        return new Insert(node.getTarget(), node.getColumns(),
                new Query(node.getQuery().getWith(), newValues, query.getOrderBy(), query.getLimit()));
    }

    @Override
    protected Node visitValues(Values values, ParseContext context) {
        List<Expression> newRows = new ArrayList<>();
        // the values of every row, bound in the order of the rows' placeholders
        List<Node> rowValues = new ArrayList<>();

        for (Expression expression : values.getRows()) {
            // a row of one value is parsed as that value alone
            Node newRow = this.process(expression instanceof Row ? expression : new Row(List.of(expression)), context);
            newRows.add((Expression) newRow);
            // visitRow leaves the row's processed items in the context, and they are appended here
            // so that all rows form one list. Example: VALUES ('a', 1), ('b', 2) yields four
            // values in that order, bound as parameters 1 to 4.
            rowValues.addAll(context.getValues());
        }

        // The context now holds every row's values, replacing the last row's list.
        context.setValues(rowValues);
        return new Values(newRows);
    }

    @Override
    protected Node visitRow(Row row, ParseContext context) {
        // Each row pairs its items with columns starting from the first column again.
        columnNum = 0;

        try {
            rowProcessing = true;
            List<Expression> newItems = new ArrayList<>();
            List<Expression> parameterPlaceholders = new ArrayList<>();

            for (Expression expression : row.getItems()) {
                // Literals come back as possibly encrypted copies. Other item types come back
                // unchanged from visitNode and are left for NodeParameterBinder, which binds only
                // string, long and double literals.
                Node newItem = this.process(expression, context);

                newItems.add((Expression) newItem);
                // The placeholder takes the original item's source location and its position
                // within the row.
                parameterPlaceholders.add(new Parameter(expression.getLocation().get(), columnNum));

                columnNum++;
            }

            context.setValues(newItems);

            return new Row(parameterPlaceholders);
        }
        finally {
            // The reset is in a finally block, so the flag is cleared even when an item is
            // rejected.
            rowProcessing = false;
        }
    }

    @Override
    protected Node visitLongLiteral(LongLiteral node, ParseContext context) {
        // More values than columns fails here. For example, columns (a, b) with row (1, 2, 3)
        // fails on the third item, where columnNum is 2.
        if (columnNames.size() <= columnNum) {
            throw new SqlParseException(ErrorCode.COLUMN_NAME_MISSING);
        }

        String columnName = columnNames.get(columnNum).getValue();
        log.trace("{} : long", columnName);

        // Values above Integer.MAX_VALUE are rejected; for example, 3000000000 raises
        // NOT_AN_INTEGER.
        if (node.getValue() > Integer.MAX_VALUE) {
            throw new SqlParseException(ErrorCode.NOT_AN_INTEGER);
        }

        TangleType tangleType =  context.getTableSchema().findFieldTypeByName(context.getTableName(), context.getVersion(), columnName);
        return transform(tangleType, columnName, node, context);
    }

    @Override
    protected Node visitStringLiteral(StringLiteral node, ParseContext context) {
        // verify we have a valid column name associated with the value
        if (columnNames.size() <= columnNum) {
            throw new SqlParseException(ErrorCode.COLUMN_NAME_MISSING);
        }

        String columnName = columnNames.get(columnNum).getValue();
        log.trace("{} : string", columnName);

        // Looks up the column type by the recorded table name and version; a null type keeps the
        // literal as it is.
        TangleType tangleType =  context.getTableSchema().findFieldTypeByName(context.getTableName(), context.getVersion(), columnName);
        return transform(tangleType, columnName, node, context);
    }

    /**
     * Double quoted literals are not supported inside inserted rows; string values must use single quotes.
     */
    @Override
    protected Node visitIdentifier(Identifier node, ParseContext context) {
        // Double-quoted text in a row parses as an identifier, which is how it is caught here.
        if (rowProcessing) {
            throw new SqlParseException(ErrorCode.INVALID_STRING_LITERAL,
                    "String literals must use single quotes");
        }

        return super.visitIdentifier(node, context);
    }

}
