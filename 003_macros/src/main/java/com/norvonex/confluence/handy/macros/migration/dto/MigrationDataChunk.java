package com.norvonex.confluence.handy.macros.migration.dto;

import java.util.Collection;

/**
 * One page of rows read for export; size is the number of rows read, which drives the paging.
 */
public class MigrationDataChunk {
    private final int size;
    private final Collection<?> data;

    public MigrationDataChunk(int size, Collection<?> data) {
        // The size is held apart from the data, because paging counts the rows read, not the items
        // exported.
        this.size = size;
        this.data = data;
    }

    public int getSize() {
        return size;
    }

    public Collection<?> getData() {
        return data;
    }
}
