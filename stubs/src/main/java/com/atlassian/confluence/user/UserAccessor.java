// Stand-in for Confluence: the host's user directory.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

public interface UserAccessor {
    ConfluenceUser getUserByName(String name);

    ConfluenceUser getUserByKey(UserKey key);

    ConfluenceUserPreferences getConfluenceUserPreferences(User user);
}
