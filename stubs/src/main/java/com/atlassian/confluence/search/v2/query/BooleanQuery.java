// Stand-in for Confluence: all must queries, none of the mustNot ones and, where there are any, one of the should ones.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class BooleanQuery implements SearchQuery {
    private final Set<SearchQuery> mustQueries;
    private final Set<SearchQuery> shouldQueries;
    private final Set<SearchQuery> mustNotQueries;

    /** With neither must nor should queries it matches what no mustNot query matches (nothing, with none at all). */
    public BooleanQuery(Collection<? extends SearchQuery> must, Collection<? extends SearchQuery> should,
                        Collection<? extends SearchQuery> mustNot) {
        mustQueries = new LinkedHashSet<>(must);
        shouldQueries = new LinkedHashSet<>(should);
        mustNotQueries = new LinkedHashSet<>(mustNot);
    }

    public static SearchQuery composeOrQuery(Set<? extends SearchQuery> queries) {
        return new BooleanQuery(Set.of(), queries, Set.of());
    }

    public static SearchQuery composeAndQuery(Set<? extends SearchQuery> queries) {
        return new BooleanQuery(queries, Set.of(), Set.of());
    }

    public Set<SearchQuery> getMustQueries() {
        return mustQueries;
    }

    public Set<SearchQuery> getShouldQueries() {
        return shouldQueries;
    }

    public Set<SearchQuery> getMustNotQueries() {
        return mustNotQueries;
    }
}
