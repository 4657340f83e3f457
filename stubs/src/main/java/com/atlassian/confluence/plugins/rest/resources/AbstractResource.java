// Stand-in for Confluence's REST plugin: the base of its resources.
package com.atlassian.confluence.plugins.rest.resources;

import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.UserAccessor;

public abstract class AbstractResource {
    protected final UserAccessor userAccessor;
    protected final SpacePermissionManager spacePermissionManager;

    protected AbstractResource(UserAccessor userAccessor, SpacePermissionManager spacePermissionManager) {
        this.userAccessor = userAccessor;
        this.spacePermissionManager = spacePermissionManager;
    }

    /** Sets up the request's context; the host has already bound the logged-in user to the thread. */
    protected void createRequestContext() {
    }
}
