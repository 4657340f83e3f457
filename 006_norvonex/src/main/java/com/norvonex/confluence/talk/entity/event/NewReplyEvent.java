/*
 * Reply event with no extra data; its own constructor takes the reply id last.
 */
package com.norvonex.confluence.talk.entity.event;

public class NewReplyEvent extends AbstractReplyEvent {

    public NewReplyEvent(Long entityId, String commentId, Integer replyId) {
        super(replyId, entityId, commentId);
    }
}
