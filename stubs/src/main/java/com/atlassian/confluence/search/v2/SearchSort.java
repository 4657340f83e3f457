// Stand-in for Confluence: the order of a search's results.
package com.atlassian.confluence.search.v2;

public interface SearchSort {
    enum Order {
        ASCENDING, DESCENDING
    }

    enum Type {
        STRING, LONG
    }

    /** The sort the host runs: a sort made of another one gives that one. */
    default SearchSort expand() {
        return this;
    }
}
