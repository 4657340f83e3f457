// Stand-in for Confluence: a filter on a search's sorted results, such as a subset.
package com.atlassian.confluence.search.v2;

public interface ResultFilter {
}
