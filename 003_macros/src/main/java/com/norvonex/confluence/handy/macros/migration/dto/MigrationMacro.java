package com.norvonex.confluence.handy.macros.migration.dto;

/**
 * Holds one status macro for export; the page id is replaced by the cloud page id, or -1 when the
 * page has none.
 */
public class MigrationMacro {
    private final int id;
    private final int statusSetId;
    private final long statusId;
    /**
     * Boxed and not final: it holds the server page id until the cloud id or -1 replaces it.
     */
    private Long pageId;
    private final boolean labelled;
    /**
     * Used with labelled. The label "st-done" moves a macro with prefix "st-" to the status
     * "Done".
     */
    private final String labelPrefix;

    public MigrationMacro(int id, int statusSetId, long statusId, Long pageId, boolean labelled, String labelPrefix) {
        this.id = id;
        this.statusSetId = statusSetId;
        this.statusId = statusId;
        this.pageId = pageId;
        this.labelled = labelled;
        this.labelPrefix = labelPrefix;
    }

    public int getId() {
        return id;
    }

    public int getStatusSetId() {
        return statusSetId;
    }

    public long getStatusId() {
        return statusId;
    }

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(long pageId) {
        this.pageId = pageId;
    }

    public boolean isLabelled() {
        return labelled;
    }

    public String getLabelPrefix() {
        return labelPrefix;
    }
}
