package com.norvonex.confluence.plugin.tablefilter.ao.service;

import com.atlassian.confluence.core.ContentEntityObject;

/**
 * Export snapshots of macros: the HTML a page showed for a macro, kept for PDF, Word and mobile
 * views of the page.
 */
public interface TFACExportService {
    /**
     * Returns "" when nothing is stored.
     */
    String getHTML(ContentEntityObject ceo, String macroId);

    /**
     * Null when no snapshot is stored for the page and macro.
     */
    Integer getHash(long pageId, String macroId);

    /**
     * Creates the snapshot or replaces its HTML and hash; pageId must not be null.
     */
    void set(Long pageId, String macroId, String html, Integer hash);

    void delete(Long pageId, String macroId);

    /**
     * Deletes the snapshots whose page is gone or no longer holds the macro.
     */
    void deleteUnused();
}
