// Stand-in for Confluence: a search the SearchManager runs.
package com.atlassian.confluence.search.v2;

public interface ISearch {
}
