/*
 * JAXB record of one priority change on a comment. It holds the old and new priority, the acting
 * user's key and the event time as attributes under a "notification" root. Records order by time,
 * and the update methods let callers rewrite any of these four fields after creation.
 */
package com.norvonex.confluence.talk.notification;

import com.norvonex.confluence.talk.entity.Comment;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "notification")
public class TalkPriorityChangeNotification extends AbstractTalkNotification
        implements Comparable<TalkPriorityChangeNotification> {

    @XmlAttribute(name = "oldPriority")
    private Integer oldPriority;

    @XmlAttribute(name = "newPriority")
    private Integer newPriority;

    @XmlAttribute(name = "userKey")
    private String userKey;

    @XmlAttribute(name = "time")
    private Long time;

    @SuppressWarnings("unused")
    public TalkPriorityChangeNotification() {
        // The JAXB defaults are Comment.LOW_PRIORITY for both priorities, an empty user key and
        // time 0.
        this(null, "unknown", Comment.LOW_PRIORITY, Comment.LOW_PRIORITY, "", 0L);
    }

    public TalkPriorityChangeNotification(Long entityId, String commentId, Integer oldPriority,
                                          Integer newPriority, String userKey, Long time) {
        super(entityId, commentId);

        this.oldPriority = oldPriority;
        this.newPriority = newPriority;
        this.userKey = userKey;
        this.time = time;
    }

    public Integer getOldPriority() {
        return oldPriority;
    }

    public void updateOldPriority(Integer oldPriority) {
        this.oldPriority = oldPriority;
    }

    public Integer getNewPriority() {
        return newPriority;
    }

    public void updateNewPriority(Integer newPriority) {
        this.newPriority = newPriority;
    }

    public String getUserKey() {
        return userKey;
    }

    public void updateUserKey(String userKey) {
        this.userKey = userKey;
    }

    public Long getTime() {
        return time;
    }

    public void updateTime(Long time) {
        this.time = time;
    }

    @Override
    public int compareTo(TalkPriorityChangeNotification notification) {
        // Orders by time, earliest first. For example, times 5 against 3 give 1, and 3 against 5
        // give -1.
        return this.time > notification.time ? 1 : -1;
    }
}
