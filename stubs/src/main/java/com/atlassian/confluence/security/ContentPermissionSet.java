// Stand-in for Confluence: the users and groups one restriction of content lets in.
package com.atlassian.confluence.security;

import com.atlassian.sal.api.user.UserKey;

import java.util.List;

public class ContentPermissionSet {
    private final String type;
    private final List<UserKey> userKeys;
    private final List<String> groupNames;

    public ContentPermissionSet(String type, List<UserKey> userKeys, List<String> groupNames) {
        this.type = type;
        this.userKeys = userKeys;
        this.groupNames = groupNames;
    }

    public String getType() {
        return type;
    }

    public List<UserKey> getUserKeys() {
        return userKeys;
    }

    public List<String> getGroupNames() {
        return groupNames;
    }
}
