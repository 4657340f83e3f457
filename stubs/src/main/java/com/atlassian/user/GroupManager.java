// Stand-in for the Atlassian user API: the groups of the user directory.
package com.atlassian.user;

public interface GroupManager {
    Group getGroup(String groupName) throws EntityException;

    boolean hasMembership(Group group, User user);
}
