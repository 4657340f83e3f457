// Stand-in for Confluence: results by creation date.
package com.atlassian.confluence.search.v2.sort;

public class CreatedSort extends AbstractSort {
    public static final CreatedSort ASCENDING = new CreatedSort(Order.ASCENDING);
    public static final CreatedSort DESCENDING = new CreatedSort(Order.DESCENDING);

    public CreatedSort(Order order) {
        super("created", order);
    }
}
