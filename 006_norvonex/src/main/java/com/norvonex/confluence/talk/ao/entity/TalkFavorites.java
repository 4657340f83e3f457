/*
 * One user's favorite mark on a comment, keyed by user key and comment talk id, with page, space
 * and comment-update values held alongside; every column is indexed. TalkCommentImpl finds a
 * comment's rows by matching COMMENT_ID to its talk id.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("TalkFavorites")
public interface TalkFavorites extends Entity {
    @Indexed
    void setUserKey(String userKey);

    String getUserKey();

    @Indexed
    void setCommentId(String commentId);

    String getCommentId();

    @Indexed
    void setPageId(Long pageId);

    Long getPageId();

    @Indexed
    void setSpaceId(Long spaceId);

    Long getSpaceId();

    @Indexed
    void setCommentUpdated(Long updated);

    Long getCommentUpdated();

    @Indexed
    void setSpaceName(String spaceName);

    String getSpaceName();

    @Indexed
    void setPageName(String pageName);

    String getPageName();
}
