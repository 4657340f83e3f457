/*
 * Represents one reply in a talk thread, mapped to XML through JAXB. It is built either from a
 * stored TalkReply or from new input. Every constructor chains to the seven-argument one, which
 * turns a null suggestion into false and starts with an empty likes set. The TalkReply constructor
 * then adds one like per liker row. Replies created from input take the current time as their
 * timestamp, and getUserKey never returns null.
 */
package com.norvonex.confluence.talk.entity;

import com.norvonex.confluence.talk.ao.entity.TalkReply;
import com.norvonex.confluence.talk.ao.entity.TalkReplyLiker;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "reply")
public class Reply {
    @XmlElement(name = "id")
    private Integer id;
    @XmlElement(name = "user")
    private String userKey;
    @XmlElement(name = "timestamp")
    private Long timestamp;
    @XmlElement(name = "text")
    private String text;
    @XmlElement(name = "deleted")
    private boolean deleted;
    @XmlElement(name = "likes")
    private Set<String> likes;
    @XmlElement(name = "suggestion")
    private boolean suggestion;
    private String replacingText;

    /**
     * Defaults to id -1, user key "none", empty text, not deleted and not a suggestion.
     */
    public Reply() {
        this("none", "");
    }

    public Reply(TalkReply reply) {
        this(reply.getReplyId(), reply.getUserKey(), reply.getDate(), reply.getText(), reply.getDeleted(), reply.getSuggestion(), reply.getReplacingText());
        for(TalkReplyLiker liker : reply.getTalkReplyLikers()){
            this.likes.add(liker.getUserKey());
        }
    }

    /**
     * Uses id -1, stamps the current time and creates a non-suggestion reply with no replacing
     * text.
     */
    public Reply(String userKey, String text) {
        this(-1, userKey, text, false, null);
    }

    public Reply(Integer id, String userKey, String text) {
        this(id, userKey, text, false, null);
    }

    public Reply(Integer id, String userKey, String text, Boolean suggestion, String replacingText) {
        this(id, userKey, new Date().getTime(), text, false, suggestion, replacingText);
    }

    /**
     * The full constructor: a null suggestion becomes false, and likes always starts as a new
     * empty HashSet.
     */
    public Reply(Integer id, String userKey, Long timestamp, String text, boolean deleted, Boolean suggestion, String replacingText) {
        this.id = id;
        this.userKey = userKey;
        this.timestamp = timestamp;
        this.text = text;
        this.deleted = deleted;
        this.suggestion = suggestion != null && suggestion;
        this.replacingText = replacingText;
        this.likes = new HashSet<>();
    }

    public Integer getId() {
        return id;
    }

    public String getUserKey() {
        // A null key comes back as "", so callers such as handleReply can call isEmpty or equals
        // on it directly.
        return StringUtils.defaultString(userKey);
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getText() {
        return text;
    }

    public boolean isDeleted() {
        return deleted;
    }

    // Toggles the user's like; returns true if the user now likes the reply.
    public boolean like(String userKey) {
        // Worked case: when the key is absent, add succeeds and the result is true. When it is
        // present, add fails, remove runs and succeeds, and the result is false.
        return likes.add(userKey) || !likes.remove(userKey);
    }

    public Set<String> getLikes() {
        return likes;
    }

    public boolean isSuggestion() {
        return suggestion;
    }

    public String getReplacingText() {
        return replacingText;
    }

    @XmlTransient
    public void setId(Integer id) {
        this.id = id;
    }

    @XmlTransient
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @XmlTransient
    public void setText(String text) {
        this.text = text;
    }

    @XmlTransient
    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    @XmlTransient
    public void setLikes(Set<String> likes) {
        this.likes = likes;
    }
}
