// Stand-in for Confluence: a filter on what a search may find, such as the user's view permission.
package com.atlassian.confluence.search.v2;

public interface SearchFilter {
}
