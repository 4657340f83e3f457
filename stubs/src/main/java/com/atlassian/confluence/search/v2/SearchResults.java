// Stand-in for Confluence: the results of a search.
package com.atlassian.confluence.search.v2;

public interface SearchResults {
}
