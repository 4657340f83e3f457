package com.norvonex.confluence.handy.macros.migration.dto;

/**
 * Holds one mapping of an old status macro id to the current one on a page; the page id is
 * replaced by the cloud page id, or -1 when the page has none.
 */
public class MigrationMacroMap {
    /**
     * currentId is the macro id in use. oldId is an earlier id that maps to it on the same page.
     */
    private final int currentId;
    private final int oldId;
    /**
     * Not final, since the cloud page id or -1 is set in place before export.
     */
    private long confluencePageId;

    public MigrationMacroMap(int currentId, int oldId, long confluencePageId) {
        this.currentId = currentId;
        this.oldId = oldId;
        this.confluencePageId = confluencePageId;
    }

    public int getCurrentId() {
        return currentId;
    }

    public int getOldId() {
        return oldId;
    }

    public long getConfluencePageId() {
        return confluencePageId;
    }

    public void setConfluencePageId(long confluencePageId) {
        this.confluencePageId = confluencePageId;
    }
}
