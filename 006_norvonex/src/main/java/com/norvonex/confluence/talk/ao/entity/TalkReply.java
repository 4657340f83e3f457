/*
 * One reply in a comment thread, tied to its comment by talk id and numbered by reply id;
 * TalkCommentImpl orders by REPLY_ID and skips rows whose DELETED is true. Text and replacing text
 * are unlimited-length columns, and likes live in TalkReplyLiker rows.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("TalkReply")
public interface TalkReply extends Entity {
    @Indexed
    void setTalkId(String talkId);

    String getTalkId();

    @Indexed
    void setReplyId(Integer replyId);

    Integer getReplyId();

    @Indexed
    void setUserKey(String userKey);

    String getUserKey();

    void setDate(Long date);

    Long getDate();

    @StringLength(StringLength.UNLIMITED)
    void setText(String text);

    @StringLength(StringLength.UNLIMITED)
    String getText();

    /**
     * Null counts as not deleted in TalkCommentImpl's reply query.
     */
    void setDeleted(Boolean deleted);

    Boolean getDeleted();

    void setSuggestion(Boolean suggestion);

    Boolean getSuggestion();
    
    @StringLength(StringLength.UNLIMITED)
    void setReplacingText(String replacingText);

    @StringLength(StringLength.UNLIMITED)
    String getReplacingText();

    @OneToMany
    TalkReplyLiker[] getTalkReplyLikers();
}
