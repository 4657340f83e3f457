// Stand-in for Confluence: space and global permissions by type (VIEWSPACE, COMMENT, SETSPACEPERMISSIONS, ... USECONFLUENCE, ADMINISTRATECONFLUENCE).
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.user.User;

public interface SpacePermissionManager {
    /** With a null space, the global permission of that type. */
    boolean hasPermission(String permissionType, Space space, User user);
}
