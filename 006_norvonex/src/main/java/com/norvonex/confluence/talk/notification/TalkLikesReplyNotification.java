/*
 * JAXB record of who liked one reply. It holds the reply id and a set of user keys as attributes
 * under a "notification" root, and OldTalkNotificationManager adds one user key for each like
 * event.
 */
package com.norvonex.confluence.talk.notification;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "notification")
public class TalkLikesReplyNotification extends AbstractTalkNotification {

    @XmlAttribute(name = "replyId")
    private Integer replyId;

    @XmlAttribute(name = "userKeys")
    private Set<String> userKeys;

    @SuppressWarnings("unused")
    public TalkLikesReplyNotification() {
        // The no-argument path used by JAXB gives a null entity, comment "unknown", reply 0 and an
        // empty set that is ready for addUserKey.
        this(null, "unknown", 0);
    }

    public TalkLikesReplyNotification(Long entityId, String commentId, Integer replyId) {
        super(entityId, commentId);
        this.replyId = replyId;
        this.userKeys = new HashSet<>();
    }

    public Integer getReplyId() {
        return replyId;
    }

    public void addUserKey(String userKey) {
        userKeys.add(userKey);
    }

    public Set<String> getUserKeys() {
        return userKeys;
    }
}
