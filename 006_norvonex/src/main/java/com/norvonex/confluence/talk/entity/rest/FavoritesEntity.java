/*
 * Pairs a comment with the space name, page name and page id given for it; resolved stays null
 * after construction until setResolved is called.
 */
package com.norvonex.confluence.talk.entity.rest;

import com.norvonex.confluence.talk.entity.Comment;

public class FavoritesEntity {

    private String spaceName;

    private String pageName;

    private String pageId;

    private Comment comment;

    private Boolean resolved;

    public FavoritesEntity(String spaceName, String pageName, String pageId, Comment comment) {
        this.spaceName = spaceName;
        this.pageName = pageName;
        this.pageId = pageId;
        this.comment = comment;
    }


    public String getSpaceName() {
        return spaceName;
    }

    public String getPageName() {
        return pageName;
    }

    public String getPageId() {
        return pageId;
    }

    public Comment getComment() {
        return comment;
    }

    public void setResolved(Boolean resolved) {
        this.resolved = resolved;
    }

    public Boolean getResolved() {
        return resolved;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FavoritesEntity) {
            // Two entries are equal when their comments share an id, ignoring space, page and
            // resolved state; both comments and the argument's id must be non-null.
            return ((FavoritesEntity) o).getComment().getId().equals(comment.getId());
        }
        return false;
    }
}
