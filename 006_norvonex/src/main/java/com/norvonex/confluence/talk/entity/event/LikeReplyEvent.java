/*
 * Reply event recording a like state and the user key behind it; liked is a primitive boolean, so
 * it is always true or false, never null.
 */
package com.norvonex.confluence.talk.entity.event;

public class LikeReplyEvent extends AbstractReplyEvent {
    private boolean liked;
    private String userKey;

    public LikeReplyEvent(Integer replyId, Long entityId, String commentId, boolean liked, String userKey) {
        super(replyId, entityId, commentId);
        this.liked = liked;
        this.userKey = userKey;
    }

    public boolean isLiked() {
        return liked;
    }

    public String getUserKey() {
        return userKey;
    }
}
