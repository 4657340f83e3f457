/*
 * Adds a reply id to the base event; subclass constructors pass it first, ahead of the entity and
 * comment ids.
 */
package com.norvonex.confluence.talk.entity.event;

public abstract class AbstractReplyEvent extends AbstractEvent {
    private Integer replyId;

    public AbstractReplyEvent(Integer replyId, Long entityId, String commentId) {
        super(entityId, commentId);
        this.replyId = replyId;
    }

    public Integer getReplyId() {
        return replyId;
    }
}
