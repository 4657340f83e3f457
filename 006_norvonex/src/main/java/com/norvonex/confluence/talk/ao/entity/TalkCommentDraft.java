package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.schema.Table;

/**
 * Draft state for one comment, tied to the page version it was written against.
 */
@Table("TalkDraft")
public interface TalkCommentDraft extends AbstractTalkParams {
    void setPageVersion(Integer pageVersion);

    Integer getPageVersion();
}
