/*
 * Mutable holder grouping one comment, one reply kept as prevReply, and a list of replies to send,
 * with setters for each part.
 */
package com.norvonex.confluence.talk.entity.notification;

import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.rest.ReplyEntity;

import java.util.List;

public class BatchedNotification {
    private Comment comment;
    private ReplyEntity prevReply;
    private List<ReplyEntity> repliesToSend;

    public BatchedNotification(Comment comment, ReplyEntity prevReply, List<ReplyEntity> repliesToSend) {
        this.comment = comment;
        this.prevReply = prevReply;
        this.repliesToSend = repliesToSend;
    }

    public Comment getComment() {
        return comment;
    }

    public ReplyEntity getPrevReply() {
        return prevReply;
    }

    public List<ReplyEntity> getRepliesToSend() {
        return repliesToSend;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public void setPrevReply(ReplyEntity prevReply) {
        this.prevReply = prevReply;
    }

    public void setRepliesToSend(List<ReplyEntity> repliesToSend) {
        this.repliesToSend = repliesToSend;
    }

    /**
     * Equality compares all three fields by calling equals on the other object's values, so those
     * values must be non-null; ReplyEntity defines no equals here, so replies and list elements
     * match only when they are the same instances.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BatchedNotification) {
            BatchedNotification notification = (BatchedNotification) o;
            return (notification.getRepliesToSend().equals(repliesToSend) &&
                    notification.getPrevReply().equals(prevReply) &&
                    notification.getComment().equals(comment));
        }
        // Any argument that is not a BatchedNotification, including null, is unequal.
        return false;
    }
}
