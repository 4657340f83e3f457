/*
 * Root Active Objects entity for one talk comment, found by its indexed talk id string. Draft,
 * color, priority, resolution and permission rows hang off it through the TalkComment reference in
 * AbstractTalkParams. Replies and favorites come from TalkCommentImpl, which matches them by talk
 * id instead.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Implementation;
import net.java.ao.OneToMany;
import net.java.ao.OneToOne;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("TalkComment")
@Implementation(TalkCommentImpl.class)
public interface TalkComment extends Entity {
    @Indexed
    void setTalkId(String talkId);

    String getTalkId();

    void setUpdated(Long updated);

    Long getUpdated();

    void setRepliesToMigrate(Integer count);

    Integer getRepliesToMigrate();

    @Deprecated
    void setSuggestion(Boolean suggestion);

    @Deprecated
    Boolean getSuggestion();

    Integer getType();

    void setType(Integer type);

    @OneToOne
    TalkCommentDraft getTalkCommentDraft();

    @OneToOne
    TalkCommentColor getTalkCommentColor();

    /**
     * Each user or group permission is its own child row, so a comment may hold any number of
     * both.
     */
    @OneToMany
    TalkUserPermission[] getTalkUserPermissions();

    @OneToMany
    TalkGroupPermission[] getTalkGroupPermissions();

    @OneToOne
    TalkCommentPriority getTalkCommentPriority();

    @OneToOne
    TalkCommentResolution getTalkCommentResolution();

    /**
     * Served by TalkCommentImpl, so replies flagged deleted never appear here.
     */
    @OneToMany
    TalkReply[] getTalkReplies();

    @OneToMany
    TalkFavorites[] getTalkFavorites();
}
