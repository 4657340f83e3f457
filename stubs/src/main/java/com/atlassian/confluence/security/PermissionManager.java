// Stand-in for Confluence: who may do what to which object.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    /** The application itself, as the target of a permission check. */
    Object TARGET_APPLICATION = "TARGET_APPLICATION";

    /** Whether the user may do it; Confluence administrators may do anything. */
    boolean hasPermission(User user, Permission permission, Object target);

    /** Whether the user may do it by the space permissions and restrictions alone. */
    boolean hasPermissionNoExemptions(User user, Permission permission, Object target);

    boolean isConfluenceAdministrator(User user);

    /** Whether the user may make an object of that type (Page.class, BlogPost.class, ...) in the container (a space or page). */
    boolean hasCreatePermission(User user, Object container, Class typeToCreate);
    boolean isSystemAdministrator(User user);
}
