/*
 * Base for the comment events: holds the entity id and comment id that each subclass passes up
 * through its constructor, exposed read-only.
 */
package com.norvonex.confluence.talk.entity.event;

public abstract class AbstractEvent {
    private Long entityId;
    private String commentId;

    public AbstractEvent(Long entityId, String commentId) {
        this.entityId = entityId;
        this.commentId = commentId;
    }

    public Long getEntityId() {
        return entityId;
    }

    public String getCommentId() {
        return commentId;
    }
}
