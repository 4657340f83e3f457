/*
 * JAXB record of the reply ids added to one comment. They are written as repeated "new-replies"
 * elements under a "notification" root, and one id is appended for each new-reply event.
 */
package com.norvonex.confluence.talk.notification;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "notification")
public class TalkNewRepliesNotification extends AbstractTalkNotification {

    @XmlElement(name = "new-replies")
    private List<Integer> replyIds;

    @SuppressWarnings("unused")
    public TalkNewRepliesNotification() {
        this(null, "unknown");
    }

    public TalkNewRepliesNotification(Long entityId, String commentId) {
        this(entityId, commentId, new ArrayList<Integer>());
    }

    /**
     * The given list is stored without copying, so addReplyId changes the caller's list. The list
     * must be mutable, as the ArrayList from the two-argument constructor is.
     */
    public TalkNewRepliesNotification(Long entityId, String commentId, List<Integer> replyIds) {
        super(entityId, commentId);
        this.replyIds = replyIds;
    }

    public void addReplyId(Integer replyId) {
        this.replyIds.add(replyId);
    }

    public List<Integer> getReplyIds() {
        return replyIds;
    }
}
