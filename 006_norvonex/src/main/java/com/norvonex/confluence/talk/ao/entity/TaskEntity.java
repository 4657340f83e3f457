/*
 * Task row tying one user key to a comment talk id and page id, with space and page names stored
 * alongside; every column is indexed.
 */
package com.norvonex.confluence.talk.ao.entity;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("TalkTask")
public interface TaskEntity extends Entity {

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
    void setSpaceName(String spaceName);
    String getSpaceName();

    @Indexed
    void setPageName(String pageName);
    String getPageName();

}
