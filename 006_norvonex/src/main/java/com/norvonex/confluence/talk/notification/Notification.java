/*
 * Carries the ids of new replies to one comment on one entity, mapped by JAXB to a notification
 * element with entityId and commentId attributes and repeated new-replies elements. Reply ids are
 * collected with addReplyId after construction, or handed in as a ready list.
 */
package com.norvonex.confluence.talk.notification;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="notification")
public class Notification {

    @XmlAttribute(name="entityId")
    private Long entityId;

    @XmlAttribute(name="commentId")
    private String commentId;

    @XmlElement(name = "new-replies")
    private List<Integer> replyIds;

    public Notification() {
        this(null, "unknown");
    }

    public Notification(Long entityId, String commentId) {
        this.entityId = entityId;
        this.commentId = commentId;
        this.replyIds = new ArrayList<Integer>();
    }

    /**
     * Keeps the given list itself, so later addReplyId calls change the caller's list, and a null
     * list makes them throw.
     */
    public Notification(Long entityId, String commentId, List<Integer> replyIds) {
        this.entityId = entityId;
        this.commentId = commentId;
        this.replyIds = replyIds;
    }

    public void addReplyId(Integer replyId) {
        replyIds.add(replyId);
    }

    public Long getEntityId() {
        return entityId;
    }

    public String getCommentId() {
        return commentId;
    }

    public List<Integer> getReplyIds() {
        return replyIds;
    }
}
