// Stand-in for Confluence: results by title.
package com.atlassian.confluence.search.v2.sort;

public class TitleSort extends AbstractSort {
    public static final TitleSort ASCENDING = new TitleSort(Order.ASCENDING);
    public static final TitleSort DESCENDING = new TitleSort(Order.DESCENDING);

    public TitleSort(Order order) {
        super("title", order);
    }
}
