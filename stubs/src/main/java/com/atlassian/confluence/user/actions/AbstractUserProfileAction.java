// Stand-in for Confluence: the base of the actions of a user's profile tabs.
package com.atlassian.confluence.user.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;

public class AbstractUserProfileAction extends ConfluenceActionSupport {
    private String username;

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    /** The user whose profile is shown: the one named by the username parameter, or else the one logged in. */
    public ConfluenceUser getUser() {
        return username == null ? getAuthenticatedUser() : userAccessor.getUserByName(username);
    }
}
