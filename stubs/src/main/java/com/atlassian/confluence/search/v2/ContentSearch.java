// Stand-in for Confluence: a search of content: query, sort, search filter (e.g. permissions), result filter (e.g. subset).
package com.atlassian.confluence.search.v2;

public class ContentSearch implements ISearch {
    private final SearchQuery query;
    private final SearchSort sort;
    private final SearchFilter searchFilter;
    private final ResultFilter resultFilter;

    public ContentSearch(SearchQuery query, SearchSort sort, SearchFilter searchFilter, ResultFilter resultFilter) {
        this.query = query;
        this.sort = sort;
        this.searchFilter = searchFilter;
        this.resultFilter = resultFilter;
    }

    public SearchQuery getQuery() {
        return query;
    }

    public SearchSort getSort() {
        return sort;
    }

    public SearchFilter getSearchFilter() {
        return searchFilter;
    }

    public ResultFilter getResultFilter() {
        return resultFilter;
    }
}
