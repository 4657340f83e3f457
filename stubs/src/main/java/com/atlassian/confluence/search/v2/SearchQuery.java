// Stand-in for Confluence: a query of the v2 search API.
package com.atlassian.confluence.search.v2;

public interface SearchQuery {
}
