// Stand-in for the workbox (MyWork) API: a notification in a user's workbox.
package com.atlassian.mywork.model;

public class Notification {
    final String application;
    final String entity;
    final String action;
    final String itemTitle;
    final String itemUrl;
    final String iconUrl;
    final String description;
    final String metadata;
    final String groupingId;
    final boolean read;

    Notification(NotificationBuilder b) {
        application = b.application;
        entity = b.entity;
        action = b.action;
        itemTitle = b.itemTitle;
        itemUrl = b.itemUrl;
        iconUrl = b.iconUrl;
        description = b.description;
        metadata = b.metadata;
        groupingId = b.groupingId;
        read = b.read;
    }

    public String getApplication() {
        return application;
    }

    public String getEntity() {
        return entity;
    }

    public String getAction() {
        return action;
    }

    public String getItemTitle() {
        return itemTitle;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getMetadata() {
        return metadata;
    }

    public String getGroupingId() {
        return groupingId;
    }

    public boolean isRead() {
        return read;
    }
}
