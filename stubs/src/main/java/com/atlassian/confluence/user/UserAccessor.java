// Stand-in for Confluence: the host's user directory.
package com.atlassian.confluence.user;

import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.User;
import com.opensymphony.module.propertyset.PropertySet;

public interface UserAccessor {
    ConfluenceUser getUserByName(String name);

    ConfluenceUser getUserByKey(UserKey key);

    ConfluenceUserPreferences getConfluenceUserPreferences(User user);

    /** The user of that key; unlike getUserByKey, one that does not exist is not looked for elsewhere. */
    ConfluenceUser getExistingUserByKey(UserKey key);

    com.atlassian.user.Group getGroup(String name);

    Iterable<ConfluenceUser> getMembers(com.atlassian.user.Group group);

    boolean hasMembership(com.atlassian.user.Group group, User user);

    com.atlassian.confluence.user.actions.ProfilePictureInfo getUserProfilePicture(User user);

    com.atlassian.user.search.SearchResult getUsersByEmail(String email);

    boolean isDeactivated(User user);

    /** The user's own settings. */
    PropertySet getPropertySet(User user);

    boolean hasMembership(String groupName, String userName);
}
