// Stand-in for Confluence: results by relevance (the stand-in takes the most recently modified as the most relevant).
package com.atlassian.confluence.search.v2.sort;

public class RelevanceSort extends AbstractSort {
    public RelevanceSort() {
        super("relevance", Order.DESCENDING);
    }
}
