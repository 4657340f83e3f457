// Stand-in for Confluence: who may do what to which object.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    /** Whether the user may do it; Confluence administrators may do anything. */
    boolean hasPermission(User user, Permission permission, Object target);

    /** Whether the user may do it by the space permissions and restrictions alone. */
    boolean hasPermissionNoExemptions(User user, Permission permission, Object target);

    boolean isConfluenceAdministrator(User user);
}
