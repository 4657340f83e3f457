// Stand-in for Confluence CQL: what a CQL field handler gives for ORDER BY: a v2 search sort.
package com.atlassian.confluence.plugins.cql.spi.v2searchhelpers;

import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.querylang.query.FieldOrder;

public class V2SearchSortWrapper implements FieldOrder {
    private final SearchSort sort;

    public V2SearchSortWrapper(SearchSort sort) {
        this.sort = sort;
    }

    public SearchSort getSort() {
        return sort;
    }
}
