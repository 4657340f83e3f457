/*
 * Maps the CQL field "talk" onto the "talk" index field written by TalkExtractor. It supports
 * three forms: contains and not-contains text search, equals and not-equals, and in and not-in.
 * Each build method first rejects any operator outside its allowed set and then builds a
 * TextFieldQuery. V2FieldHandlerHelper wraps that query using the expression data, which carries
 * the operator including its negated forms. Equality matches are done as quoted phrase queries,
 * and ordering on this field is always by relevance.
 */
package com.norvonex.confluence.talk.extractor;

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
import java.util.Set;

public class TalkTextCQLHandler extends BaseFieldHandler
        implements TextFieldHandler<V2SearchQueryWrapper>, EqualityFieldHandler<String, V2SearchQueryWrapper> {

    /**
     * These three sets are the only operators accepted by the matching build methods. Anything
     * else is rejected by validateSupportedOp before a query is built.
     */
    private static final Set<TextExpressionData.Operator> CONTAINS_OPERATORS = new HashSet<>(Arrays.asList(TextExpressionData.Operator.CONTAINS, TextExpressionData.Operator.NOT_CONTAINS));
    private static final Set<SetExpressionData.Operator> IN_OPERATORS = new HashSet<>(Arrays.asList(SetExpressionData.Operator.IN, SetExpressionData.Operator.NOT_IN));
    private static final Set<EqualityExpressionData.Operator> EQUALS_OPERATORS = new HashSet<>(Arrays.asList(EqualityExpressionData.Operator.EQUALS, EqualityExpressionData.Operator.NOT_EQUALS));

    public TalkTextCQLHandler() {
        super("talk", true);
    }

    @Override
    public V2SearchQueryWrapper build(TextExpressionData data, String value) {
        validateSupportedOp(data.getOperator(), CONTAINS_OPERATORS);
        // Terms in a contains query are combined with AND, so every term must occur in the talk
        // text.
        return V2FieldHandlerHelper.wrapV2Search(new TextFieldQuery("talk", value, BooleanOperator.AND), data);
    }

    @Override
    public FieldOrder buildOrder(OrderDirection direction) {
        // The direction is ignored, and results sort by relevance either way.
        return new V2SearchSortWrapper(new RelevanceSort());
    }

    @Override
    public V2SearchQueryWrapper build(SetExpressionData expressionData, Iterable<String> values) {
        validateSupportedOp(expressionData.getOperator(), IN_OPERATORS);
        // Each value becomes its own phrase query, and the helper joins them into one query, so
        // `talk in ("a b", "c")` matches either phrase.
        final SearchQuery query = V2FieldHandlerHelper.joinSingleValueQueries(
                values,
                item -> createEqualityQuery(item)
        );
        return V2FieldHandlerHelper.wrapV2Search(query, expressionData);
    }

    @Override
    public V2SearchQueryWrapper build(EqualityExpressionData expressionData, String value) {
        validateSupportedOp(expressionData.getOperator(), EQUALS_OPERATORS);
        return V2FieldHandlerHelper.wrapV2Search(createEqualityQuery(value), expressionData);
    }

    private TextFieldQuery createEqualityQuery(String value) {
        // Quoting turns the value into a phrase, so foo bar becomes "foo bar" and matches only the
        // words together in that order.
        return new TextFieldQuery("talk", "\"" + value + "\"", BooleanOperator.AND);
    }
}
