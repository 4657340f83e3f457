/*
 * REST and template view of a reply built from a domain Reply. The constructor fills id, text,
 * formatted time, replacing text and likes, while html text, edit permission, suggestion and
 * assignee name are left for setters. User info starts as a placeholder built from the user key
 * and is meant to be replaced through setUserInfo.
 */
package com.norvonex.confluence.talk.entity.rest;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.norvonex.confluence.talk.entity.Reply;

import java.text.DateFormat;
import java.util.Date;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ReplyEntity {

    @XmlElement(name = "id")
    private Integer id;

    @XmlElement(name = "userInfo")
    private ReplyUserInfoEntity userInfo;

    @XmlElement(name = "dateTime")
    private String dateTime;

    @XmlElement(name = "text")
    private String text;

    @XmlElement(name = "htmlText")
    private String htmlText;

    @XmlElement(name = "hasEditPermission")
    private Boolean hasEditPermission;

    @XmlElement(name = "likes")
    private Set<String> likes;

    @XmlElement(name = "suggestion")
    private boolean suggestion;

    private String replacingText;

    @XmlElement(name = "assigneeFullName")
    private String assigneeFullName;

    public ReplyEntity(Reply reply) {
        this.id = reply.getId();
        this.text = reply.getText();
        // Placeholder: the user key serves as both username and key, with empty profile picture
        // path and login.
        this.userInfo = new ReplyUserInfoEntity(reply.getUserKey(), "", reply.getUserKey(), "");
        // Formats the timestamp with the default date and time style in the JVM's default locale
        // and time zone; setDateTime can replace the result.
        this.dateTime = DateFormat.getDateTimeInstance().format(new Date(reply.getTimestamp()));
        this.replacingText = reply.getReplacingText();
        this.likes = reply.getLikes();
    }

    public void setUserInfo(ReplyUserInfoEntity userInfo) {
        this.userInfo = userInfo;
    }

    public void setHtmlText(String htmlText) {
        this.htmlText = htmlText;
    }

    public void setHasEditPermission(Boolean hasEditPermission) {
        this.hasEditPermission = hasEditPermission;
    }

    public Integer getId() {
        return id;
    }

    public ReplyUserInfoEntity getUserInfo() {
        return userInfo;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getText() {
        return text;
    }

    /**
     * Marked HtmlSafe so Velocity rendering emits it without HTML escaping; whatever is passed to
     * setHtmlText appears as markup.
     */
    @HtmlSafe
    public String getHtmlText() {
        return htmlText;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setSuggestion(boolean suggestion) {
        this.suggestion = suggestion;
    }

    public boolean isSuggestion() {
        return suggestion;
    }

    public String getReplacingText() {
        return replacingText;
    }

    public void setAssigneeFullName(String assigneeFullName) {
        this.assigneeFullName = assigneeFullName;
    }
}
