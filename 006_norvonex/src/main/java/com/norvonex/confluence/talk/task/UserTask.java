/*
 * Holds one comment-based task in a user's task list: the space and page it belongs to, the
 * comment itself, and a resolved flag supplied later through a setter. Equality is defined only
 * against favorites entries, compared by comment id.
 */
package com.norvonex.confluence.talk.task;

import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.rest.FavoritesEntity;

public class UserTask {
    private String spaceName;
    private String pageName;
    private String pageId;
    private Comment comment;
    /**
     * Boxed Boolean that stays null until setResolved runs, since the constructor leaves it unset.
     */
    private Boolean resolved;

    public UserTask(String spaceName, String pageName, String pageId, Comment comment) {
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
    
    // A task matches a favorite when both refer to the same comment
    @Override
    public boolean equals(Object entity) {
        // Any other argument, including another UserTask or null, yields false; for a favorite,
        // the two comment ids are compared with equals.
        if (entity instanceof FavoritesEntity)
            return ((FavoritesEntity) entity).getComment().getId().equals(comment.getId());
        return false;
    }
}
