/*
 * Resolution state of one comment: resolved and archived flags, resolved page and page history
 * ids, whether it was resolved in the editor, and an integer suggestion status.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.schema.Table;

@Table("TalkResolution")
public interface TalkCommentResolution extends AbstractTalkParams {
    void setResolved(Boolean resolved);

    Boolean getResolved();

    void setArchived(Boolean archived);

    Boolean getArchived();

    void setPageHistoryId(Long pageHistoryId);

    Long getPageHistoryId();

    void setResolvedPageId(Long resolvedPageId);

    Long getResolvedPageId();

    void setResolvedInEditor(Boolean resolvedInEditor);

    Boolean getResolvedInEditor();

    void setSuggestionStatus(Integer suggestionStatus);

    Integer getSuggestionStatus();
}
