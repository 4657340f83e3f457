// Stand-in for Confluence CQL: what a CQL field handler gives for one clause: a v2 search query.
package com.atlassian.confluence.plugins.cql.spi.v2searchhelpers;

import com.atlassian.confluence.search.v2.SearchQuery;

public class V2SearchQueryWrapper {
    private final SearchQuery query;

    public V2SearchQueryWrapper(SearchQuery query) {
        this.query = query;
    }

    public SearchQuery getQuery() {
        return query;
    }
}
