// Stand-in for Confluence: builds the site search (query string, content types, space, sort, permissions).
package com.atlassian.confluence.search.service;

import com.atlassian.confluence.search.v2.ISearch;

public interface PredefinedSearchBuilder {
    ISearch buildSiteSearch(SearchQueryParameters params, int startIndex, int numberOfResults);
}
