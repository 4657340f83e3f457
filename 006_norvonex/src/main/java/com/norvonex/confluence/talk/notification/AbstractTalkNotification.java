/*
 * Base for the JAXB notification records, holding the entity id and comment id as XML attributes.
 * The no-argument constructor leaves them at null and "unknown", which are the values JAXB starts
 * from before it reads a stored document.
 */
package com.norvonex.confluence.talk.notification;

import javax.xml.bind.annotation.XmlAttribute;

public abstract class AbstractTalkNotification {

    @XmlAttribute(name = "entityId")
    private Long entityId = null;

    @XmlAttribute(name = "commentId")
    private String commentId = "unknown";

    public AbstractTalkNotification() {
    }

    public AbstractTalkNotification(Long entityId, String commentId) {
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
