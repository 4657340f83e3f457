// Stand-in for the workbox (MyWork) API: builds a notification.
package com.atlassian.mywork.model;

public class NotificationBuilder {
    String application;
    String entity;
    String action;
    String itemTitle;
    String itemUrl;
    String iconUrl;
    String description;
    String metadata;
    String groupingId;
    boolean read;

    public NotificationBuilder application(String application) {
        this.application = application;
        return this;
    }

    public NotificationBuilder entity(String entity) {
        this.entity = entity;
        return this;
    }

    public NotificationBuilder action(String action) {
        this.action = action;
        return this;
    }

    public NotificationBuilder itemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
        return this;
    }

    public NotificationBuilder itemUrl(String itemUrl) {
        this.itemUrl = itemUrl;
        return this;
    }

    public NotificationBuilder iconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
        return this;
    }

    public NotificationBuilder description(String description) {
        this.description = description;
        return this;
    }

    public NotificationBuilder metadata(String metadata) {
        this.metadata = metadata;
        return this;
    }

    public NotificationBuilder metadata(org.codehaus.jackson.node.ObjectNode metadata) {
        this.metadata = metadata == null ? null : metadata.toString();
        return this;
    }

    public NotificationBuilder groupingId(String groupingId) {
        this.groupingId = groupingId;
        return this;
    }

    public NotificationBuilder read(boolean read) {
        this.read = read;
        return this;
    }

    public Notification createNotification() {
        return new Notification(this);
    }
}
