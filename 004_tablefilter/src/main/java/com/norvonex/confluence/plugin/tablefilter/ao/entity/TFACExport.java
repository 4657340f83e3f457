package com.norvonex.confluence.plugin.tablefilter.ao.entity;

import net.java.ao.Entity;

/**
 * The export snapshot of one macro on one page; its HTML is kept in the attachment with this id.
 */
public interface TFACExport extends Entity {
    void setPageId(Long pageId);

    Long getPageId();

    void setMacroId(String macroId);

    String getMacroId();

    /**
     * Null until a snapshot write stores an attachment; getHTML then returns an empty string.
     */
    void setAttachmentId(Long attachmentId);

    Long getAttachmentId();

    void setHash(Integer hash);

    Integer getHash();
}
