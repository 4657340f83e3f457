/*
 * Decides whether a user may view or edit a page. Both checks require the USECONFLUENCE space
 * permission and the matching page permission from Confluence's permission managers.
 */
package com.norvonex.confluence.talk.rest;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.user.User;

public class TalkPermissionManager {

    private PermissionManager permissionManager;
    private SpacePermissionManager spacePermissionManager;

    public TalkPermissionManager(PermissionManager permissionManager, SpacePermissionManager spacePermissionManager) {
        this.permissionManager = permissionManager;
        this.spacePermissionManager = spacePermissionManager;
    }

    public boolean hasViewPermission(User user, AbstractPage page) {
        // The && short-circuits, so the page check runs only when the space check passes; edit
        // checks in the same order.
        return hasSpacePermission(user) && hasPermission(user, Permission.VIEW, page);
    }

    public boolean hasEditPermission(User user, AbstractPage page) {
        return hasSpacePermission(user) && hasPermission(user, Permission.EDIT, page);
    }

    private boolean hasPermission(User user, Permission permission, AbstractPage page) {
        return permissionManager.hasPermission(user, permission, page);
    }

    private boolean hasSpacePermission(User user) {
        // Passing a null space means this check does not depend on the page's space.
        return spacePermissionManager.hasPermission("USECONFLUENCE", null, user);
    }
}
