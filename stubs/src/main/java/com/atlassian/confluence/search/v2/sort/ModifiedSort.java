// Stand-in for Confluence: results by last modification date.
package com.atlassian.confluence.search.v2.sort;

public class ModifiedSort extends AbstractSort {
    public static final ModifiedSort ASCENDING = new ModifiedSort(Order.ASCENDING);
    public static final ModifiedSort DESCENDING = new ModifiedSort(Order.DESCENDING);

    public ModifiedSort(Order order) {
        super("modified", order);
    }
}
