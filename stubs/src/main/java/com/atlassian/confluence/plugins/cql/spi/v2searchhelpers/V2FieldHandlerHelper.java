// Stand-in for Confluence CQL: helpers for CQL field handlers that answer with v2 search queries.
package com.atlassian.confluence.plugins.cql.spi.v2searchhelpers;

import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.querylang.fields.expressiondata.ExpressionData;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

public final class V2FieldHandlerHelper {
    private V2FieldHandlerHelper() {
    }

    /** The query for the clause: as it is, or negated for the operators !~, != and NOT IN. */
    public static V2SearchQueryWrapper wrapV2Search(SearchQuery query, ExpressionData expressionData) {
        boolean negated = expressionData.getOperator().name().startsWith("NOT_");
        return new V2SearchQueryWrapper(negated ? new BooleanQuery(Set.of(), Set.of(), Set.of(query)) : query);
    }

    /** Any one of the values, each made a query by the factory. */
    public static SearchQuery joinSingleValueQueries(Iterable<String> values, Function<String, ? extends SearchQuery> queryFactory) {
        Set<SearchQuery> queries = new LinkedHashSet<>();
        for (String value : values) {
            queries.add(queryFactory.apply(value));
        }
        return BooleanQuery.composeOrQuery(queries);
    }
}
