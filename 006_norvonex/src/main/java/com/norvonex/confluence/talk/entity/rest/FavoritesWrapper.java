/*
 * One page of favorites with the total and current page number, plus a window of page numbers
 * around the current one that is computed once in the constructor for pagination.
 */
package com.norvonex.confluence.talk.entity.rest;

import java.util.List;

public class FavoritesWrapper {

    private List<FavoritesEntity> entities;
    private int total;
    private int page;
    private int max;
    private int min ;

    public FavoritesWrapper(List<FavoritesEntity> entities, int total, int page) {
        this.entities = entities;
        this.total = total;
        this.page = page;
        // Aims at an 11-page window, shifted at the edges: page 2 of 20 gives 1..11, page 19 of 20
        // gives 10..20, and any window is clamped to 1..total.
        this.max = page + 5;
        this.min = page - 5;
        if (min < 1) {
            max = max - min + 1;
        }
        if (max > total) {
            min = min + total - max;
        }
        min = Math.max(min, 1);
        max = Math.min(max, total);
    }

    public List<FavoritesEntity> getEntities() {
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
