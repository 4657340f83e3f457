/*
 * Turns one stored task entity into a plain read-only value holding the comment id, page id, page
 * name, space name and user key, all copied once in the constructor and exposed only through
 * getters.
 */
package com.norvonex.confluence.talk.task;

import com.norvonex.confluence.talk.ao.entity.TaskEntity;

public class Task {
    private String commentId;
    private String contentId;
    private String pageName;
    private String spaceName;
    private String userKey;

    public Task(TaskEntity entity) {
        this.commentId = entity.getCommentId();
        // The page id arrives as an object and is turned into text here, so every field of this
        // class is a String.
        this.contentId = entity.getPageId().toString();
        this.pageName = entity.getPageName();
        this.spaceName = entity.getSpaceName();
        this.userKey = entity.getUserKey();
    }

    public String getCommentId() {
        return commentId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getPageName() {
        return pageName;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public String getUserKey() {
        return userKey;
    }
}
