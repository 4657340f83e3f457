package com.norvonex.confluence.talk.task;

/**
 * The number of pages of a list and the page shown.
 */
public class PaginationParams {
    private int total;
    private int page;

    /**
     * total counts pages, not rows, and page starts at 1, as the tasks action passes them.
     */
    public PaginationParams(int total, int page) {
        this.total = total;
        this.page = page;
    }

    public int getTotal() {
        return total;
    }

    public int getPage() {
        return page;
    }
}
