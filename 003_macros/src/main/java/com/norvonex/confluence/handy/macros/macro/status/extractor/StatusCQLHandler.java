/*
 * Maps the CQL field status onto text queries against the status index field, so CQL searches can
 * match the status names that the search index extractor writes. Each build variant first checks
 * that the operator is one of its two allowed ones, then builds a TextFieldQuery and wraps it with
 * the expression data. Equality and set expressions share one quoted-phrase query builder, while
 * contains-style text expressions pass the raw value through. Ordering on the field always falls
 * back to relevance.
 */
package com.norvonex.confluence.handy.macros.macro.status.extractor;

import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2FieldHandlerHelper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchQueryWrapper;
import com.atlassian.confluence.plugins.cql.spi.v2searchhelpers.V2SearchSortWrapper;
import com.atlassian.confluence.search.v2.BooleanOperator;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.TextFieldQuery;
import com.atlassian.confluence.search.v2.sort.RelevanceSort;
import com.atlassian.querylang.fields.BaseFieldHandler;
import com.atlassian.querylang.fields.EqualityFieldHandler;
import com.atlassian.querylang.fields.TextFieldHandler;
import com.atlassian.querylang.fields.expressiondata.EqualityExpressionData;
import com.atlassian.querylang.fields.expressiondata.SetExpressionData;
import com.atlassian.querylang.fields.expressiondata.TextExpressionData;
import com.atlassian.querylang.query.FieldOrder;
import com.atlassian.querylang.query.OrderDirection;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Registered under the field name status and answers text, equality and set expressions.
 */
public class StatusCQLHandler extends BaseFieldHandler implements TextFieldHandler<V2SearchQueryWrapper>,
        EqualityFieldHandler<String, V2SearchQueryWrapper> {

    public StatusCQLHandler() {
        super("status", true);
    }

    @Override
    public V2SearchQueryWrapper build(TextExpressionData expressionData, String value) {
        // Only CONTAINS and NOT_CONTAINS are accepted here; the wrapping helper receives the
        // expression data, so the negated form is handled there rather than in the query itself.
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(Arrays.asList(
                TextExpressionData.Operator.CONTAINS,
                TextExpressionData.Operator.NOT_CONTAINS
        )));
        // The value is passed unquoted with AND, so every term must be present, e.g. ~ "in review"
        // needs both in and review in the field.
        final SearchQuery searchQuery = new TextFieldQuery("status", value, BooleanOperator.AND);
        return V2FieldHandlerHelper.wrapV2Search(searchQuery, expressionData);
    }

    /**
     * The direction is ignored; ascending and descending both yield the same relevance sort.
     */
    public FieldOrder buildOrder(OrderDirection orderDirection) {
        return new V2SearchSortWrapper(new RelevanceSort());
    }

    @Override
    public V2SearchQueryWrapper build(SetExpressionData expressionData, Iterable<String> values) {
        // Only IN and NOT_IN are accepted.
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(Arrays.asList(
                SetExpressionData.Operator.IN,
                SetExpressionData.Operator.NOT_IN
        )));

        // Builds one quoted-phrase query per value and lets the helper join them, so status in
        // ("Done", "Open") becomes two phrase queries combined into one.
        final SearchQuery query = V2FieldHandlerHelper.joinSingleValueQueries(values, this::createEqualityQuery);
        return V2FieldHandlerHelper.wrapV2Search(query, expressionData);
    }

    @Override
    public V2SearchQueryWrapper build(EqualityExpressionData expressionData, String value) {
        // Only EQUALS and NOT_EQUALS are accepted.
        validateSupportedOp(expressionData.getOperator(), new HashSet<>(Arrays.asList(
                EqualityExpressionData.Operator.EQUALS,
                EqualityExpressionData.Operator.NOT_EQUALS
        )));
        return V2FieldHandlerHelper.wrapV2Search(createEqualityQuery(value), expressionData);
    }

    private TextFieldQuery createEqualityQuery(String value) {
        // Wrapping the value in double quotes makes it a phrase query, e.g. In Progress becomes
        // "In Progress", so the words must appear together in that order.
        return new TextFieldQuery("status", "\"" + value + "\"", BooleanOperator.AND);
    }
}
