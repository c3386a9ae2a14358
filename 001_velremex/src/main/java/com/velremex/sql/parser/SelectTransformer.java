/*
 * Rewrites a parsed Presto SELECT so that its string literals and substr calls match the stored
 * form of each column. transform(Query) unwraps the query body, and visitQuerySpecification walks
 * FROM first, so visitTable can record the table name in the ParseContext, then SELECT, WHERE and
 * GROUP BY. The columnName field is state shared between visits: visitIdentifier sets it and
 * visitStringLiteral reads it to look up the column type in the table schema. Rewritten parts are
 * rebuilt as new nodes, while untouched parts are reused as they are.
 */
package com.velremex.sql.parser;

import com.facebook.presto.sql.tree.ComparisonExpression;
import com.facebook.presto.sql.tree.Expression;
import com.facebook.presto.sql.tree.FunctionCall;
import com.facebook.presto.sql.tree.GroupBy;
import com.facebook.presto.sql.tree.GroupingElement;
import com.facebook.presto.sql.tree.Identifier;
import com.facebook.presto.sql.tree.LongLiteral;
import com.facebook.presto.sql.tree.Node;
import com.facebook.presto.sql.tree.Query;
import com.facebook.presto.sql.tree.QuerySpecification;
import com.facebook.presto.sql.tree.Select;
import com.facebook.presto.sql.tree.SelectItem;
import com.facebook.presto.sql.tree.SimpleGroupBy;
import com.facebook.presto.sql.tree.SingleColumn;
import com.facebook.presto.sql.tree.StringLiteral;
import com.facebook.presto.sql.tree.Table;
import com.velremex.log.Log;
import com.velremex.model.TangleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class SelectTransformer extends AbstractBaseTransformer<Query> {
    private static final Log log = Log.getLogger(SelectTransformer.class);

    private String columnName; //Last identifier seen; gives the column context for string literals.
    //QUERY
    @Override
    public Query transform(Query query, ParseContext context) {
        // The cast expects a plain SELECT body; a set operation such as UNION is not a
        // QuerySpecification.
        QuerySpecification querySpec = (QuerySpecification) query.getQueryBody();
        log.debug("transform: {}", querySpec);

        QuerySpecification modifiedQuerySpec = (QuerySpecification) process(querySpec, context);
        // WITH, ORDER BY and LIMIT of the outer query are carried over untouched; only the body is
        // replaced.
        return new Query(query.getWith(),
                modifiedQuerySpec, query.getOrderBy(), query.getLimit());
    }


    public Optional<Expression> transform(Optional<Expression> originalWhereOptional, ParseContext context) {
        log.trace("transform - originalWhereOptional");
        if (originalWhereOptional != null && originalWhereOptional.isPresent()) {
            // Expects the WHERE to be a single comparison such as name = 'bob'; AND or OR trees
            // are other node types.
            ComparisonExpression originalWhere = (ComparisonExpression) originalWhereOptional.get();
            // Cleared so that a column seen in an earlier visit cannot type this literal.
            columnName = null;
            //TODO - handle functions in where terms - like substr for prefix search.
            process(originalWhere.getLeft(), context); //This is to get the column name.

            // The right side is processed after the left, so a string literal here is looked up
            // under the left column; for name = 'bob' the literal is transformed as a value of
            // column name.
            Expression newStringLiteral = (Expression) process(originalWhere.getRight(), context);


            // The operator and left side are kept as parsed; only the right operand is replaced.
            ComparisonExpression modifiedWhere = new ComparisonExpression(originalWhere.getOperator(),
                    originalWhere.getLeft(), newStringLiteral);

            return Optional.of(modifiedWhere);
        }

        // An absent or null WHERE is returned as given.
        return originalWhereOptional;
    }

    @Override
    protected Node visitIdentifier(Identifier node, ParseContext context) {
        log.trace("visitIdentifier");
        columnName = node.getValue();
        return node;
    }

    @Override
    protected Node visitStringLiteral(StringLiteral node, ParseContext context) {
        log.trace("visitStringLiteral");
        // The lookup uses the table name set by visitTable and the version held in the context;
        // columnName is null if no identifier was visited first.
        TangleType tangleType = context.getTableSchema().findFieldTypeByName(context.getTableName(),
                context.getVersion(), columnName);
        return transform(tangleType, columnName, node, context);
    }


    @Override
    protected Node visitQuerySpecification(QuerySpecification querySpec, ParseContext context) {
        log.trace("visitQuerySpecification");
        // FROM must be processed first so the table name is in the context before any literal or
        // substr needs the schema.
        process(querySpec.getFrom().orElse(null), context);
        Select modifiedSelect = (Select) process(querySpec.getSelect(), context);
        // WHERE goes through the Optional overload rather than process, so it gets the
        // left-then-right handling above.
        Optional<Expression> modifiedWhere = transform(querySpec.getWhere(), context);
        Optional<GroupBy> modifiedGroupBy = transformGroupBy(querySpec.getGroupBy(), context);

        // FROM, HAVING, ORDER BY and LIMIT are reused from the original, so literals in HAVING are
        // not rewritten.
        return new QuerySpecification(modifiedSelect, querySpec.getFrom(),
                modifiedWhere, modifiedGroupBy,
                querySpec.getHaving(), querySpec.getOrderBy(), querySpec.getLimit());
    }

    //GROUPBY
    public Optional<GroupBy> transformGroupBy(Optional<GroupBy> groupBy, ParseContext context) {
        log.trace("transformGroupBy");
        if (groupBy != null && groupBy.isPresent()) {
            return Optional.of((GroupBy) process(groupBy.get(), context));
        }

        return groupBy;
    }

    @Override
    protected Node visitGroupBy(GroupBy groupBy, ParseContext context) {
        log.trace("visitGroupBy");
        if (isNullOrEmpty(groupBy.getGroupingElements())) {
            return groupBy;
        }

        List<GroupingElement> modifiedGroupByElements = new ArrayList();
        GroupingElement modified;

        for (GroupingElement element : groupBy.getGroupingElements()) {
            modified = (GroupingElement) process(element, context);
            modifiedGroupByElements.add(modified);
        }

        return new GroupBy(groupBy.isDistinct(), modifiedGroupByElements);
    }

    @Override
    protected Node visitSimpleGroupBy(SimpleGroupBy simpleGroupBy, ParseContext context) {
        log.trace("visitSimpleGroupBy");
        if (isNullOrEmpty(simpleGroupBy.getExpressions())) {
            return simpleGroupBy;
        }

        List<Expression> modifiedColumns = new ArrayList();

        for (Expression expression : simpleGroupBy.getExpressions()) {
            Expression modified = (Expression) process(expression, context);
            modifiedColumns.add(modified);
        }

        return new SimpleGroupBy(modifiedColumns);
    }

    @Override
    protected Node visitTable(Table table, ParseContext context) {
        log.trace("visitTable");
        if (table != null) {
            // The qualified name as printed, e.g. schema.orders, becomes the table name that every
            // later schema lookup uses.
            context.setTableName(table.getName().toString());
        }
        log.trace("visitTable: {}", context.getTableName());
        return table;
    }

    //SELECT
    @Override
    protected Node visitSelect(Select select, ParseContext context) {
        log.trace("visitSelect");
        List<SelectItem> modifiedSelectItems = new ArrayList();

        SelectItem modified;
        for (SelectItem item : select.getSelectItems()) {
            modified = (SelectItem) process(item, context);
            modifiedSelectItems.add(modified);
        }

        return new Select(select.isDistinct(), modifiedSelectItems);
    }

    @Override
    protected Node visitSelectItem(SelectItem selectItem, ParseContext context) {
        log.trace("visitSelectItem");
        // Select items with no more specific visit, such as SELECT *, pass through unchanged;
        // single columns go to visitSingleColumn instead.
        return selectItem;
    }

    @Override
    protected Node visitSingleColumn(SingleColumn singleColumn, ParseContext context) {
        log.trace("visitSingleColumn");
        Expression expression = (Expression) process(singleColumn.getExpression(), context);
        return new SingleColumn(expression, singleColumn.getAlias()); //Alias stays the same.
    }

    @Override
    protected Node visitFunctionCall(FunctionCall functionCall, ParseContext context) {
        log.trace("visitFunctionCall");
        // The name match ignores case; any other function is returned without visiting its
        // arguments, so literals inside it stay as written.
        if ("substr".equalsIgnoreCase(functionCall.getName().toString())) {
            return transformSubStr(functionCall, context);
        }

        return functionCall;
    }

    /**
     * This method will try to transform based on presto parsing, not by text parsing.
     */
    public FunctionCall transformSubStr(FunctionCall substr, ParseContext parseContext) {
        log.trace("transformSubStr");
        // Calls with fewer than three arguments, such as substr(name, 2), are returned unchanged.
        if (isNullOrEmpty(substr.getArguments()) || substr.getArguments().size() < 3) {
            //Fewer than three arguments - not a prefix search.
            log.info("substring not a prefix search");
            return substr;
        }

        // The first argument must be a bare column identifier, because its type drives the new
        // length.
        Identifier columnName = (Identifier) substr.getArguments().get(0);
        TangleType tangleType = parseContext.getTableSchema().findFieldTypeByName(parseContext.getTableName(),
                parseContext.getVersion(), columnName.getValue());

        log.trace("{} -> {}.{}", tangleType, parseContext.getTableName(), columnName.getValue());

        LongLiteral startIndex = (LongLiteral) substr.getArguments().get(1);
        LongLiteral endIndex = (LongLiteral) substr.getArguments().get(2);
        // A start other than 1 is only logged; the end index is still rewritten.
        if (startIndex.getValue() != 1) {
            log.warn("startIndex must be 1 for prefix query. current value: {}", startIndex.getValue());
        }

        // The plain prefix length is replaced by what calculateContentLength returns for this
        // column type: substr(name, 1, 3) keeps name and 1 and gets calculateContentLength(type,
        // 3) as its third argument. The cast to int truncates a long end value.
        LongLiteral modifiedEndIndex = new LongLiteral(String.valueOf(parseContext.getCryptoService()
                .calculateContentLength(tangleType, (int) endIndex.getValue())));

        log.debug("transformSubStr - endindex - before:{}, after:{}", endIndex, modifiedEndIndex);
        // Exactly three arguments are rebuilt, so any further argument is dropped.
        return new FunctionCall(substr.getName(),
                List.of(columnName, startIndex, modifiedEndIndex));
    }
}
