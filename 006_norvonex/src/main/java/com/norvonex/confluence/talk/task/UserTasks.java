/*
 * Bundles one page of user tasks with paging data for display: total, which serves as the last
 * page number, the current page, its neighbours and a range of page links centred on the current
 * page where space allows.
 */
package com.norvonex.confluence.talk.task;

import java.util.List;

public class UserTasks {
    private List<UserTask> entities;
    private int total;
    private int page;
    private int max;
    private int min;

    public UserTasks(List<UserTask> entities, PaginationParams paginationParams) {
        this.entities = entities;
        total = paginationParams.getTotal();
        page = paginationParams.getPage();
        // window of page links around the current page, shifted to stay within 1..total
        max = page + 5;
        min = page - 5;
        // Example: page 2 with total 20 gives max 7 and min -3; min below 1 pushes max up by 4 to
        // 11, max stays within 20, and clamping min yields links 1 to 11.
        if (min < 1)
            max -= min - 1;
        // Mirror case, page 19 of 20: max 24 exceeds 20, so min 14 drops by 4 to 10, and max is
        // then clamped to 20.
        if (max > total)
            min += total - max;

        // These clamps matter when total is shorter than the eleven-page window, where both shifts
        // overshoot the bounds.
        min = Math.max(min, 1);
        max = Math.min(max, total);
    }

    public List<UserTask> getEntities() {
        return entities;
    }

    public int getTotal() {
        return total;
    }

    public int getPage() {
        return page;
    }

    public int getNextPage() {
        return page + 1;
    }

    public int getPrevPage() {
        return page - 1;
    }

    public int getMinPage() {
        return min;
    }

    public int getMaxPage() {
        return max;
    }
}
