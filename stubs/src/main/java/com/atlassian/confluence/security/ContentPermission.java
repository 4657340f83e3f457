// Stand-in for Confluence: one user or group a view or edit restriction lets in.
package com.atlassian.confluence.security;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Objects;

public class ContentPermission {
    public static final String VIEW_PERMISSION = "View";
    public static final String EDIT_PERMISSION = "Edit";

    private final String type;
    private final ConfluenceUser userSubject;
    private final String groupName;

    private ContentPermission(String type, ConfluenceUser userSubject, String groupName) {
        this.type = type;
        this.userSubject = userSubject;
        this.groupName = groupName;
    }

    public static ContentPermission createUserPermission(String type, ConfluenceUser user) {
        return new ContentPermission(type, user, null);
    }

    public static ContentPermission createGroupPermission(String type, String groupName) {
        return new ContentPermission(type, null, groupName);
    }

    public String getType() {
        return type;
    }

    public ConfluenceUser getUserSubject() {
        return userSubject;
    }

    public String getGroupName() {
        return groupName;
    }

    public boolean isUserPermission() {
        return userSubject != null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentPermission && ((ContentPermission) o).type.equals(type)
                && Objects.equals(((ContentPermission) o).userSubject, userSubject)
                && Objects.equals(((ContentPermission) o).groupName, groupName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, userSubject, groupName);
    }
}
