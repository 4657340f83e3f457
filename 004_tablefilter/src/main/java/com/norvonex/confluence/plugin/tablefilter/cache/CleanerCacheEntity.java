package com.norvonex.confluence.plugin.tablefilter.cache;

import java.io.Serializable;

/**
 * Progress of a running clean: the number of pages cleaned so far.
 */
public class CleanerCacheEntity implements Serializable {
    /**
     * Integer rather than int, so an entity made with the no-argument constructor has a null
     * progress.
     */
    private Integer progress;

    public CleanerCacheEntity() {
    }

    public CleanerCacheEntity(Integer progress) {
        this.progress = progress;
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(Integer progress) {
        this.progress = progress;
    }
}
