// Stand-in for Confluence: an action of a space's administrators on the space of its spaceKey parameter.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.spaces.Space;

import standin.Host;
import standin.Permissions;

public abstract class SpaceAdminAction extends ConfluenceActionSupport implements SpaceAware {
    private Space space;

    public Space getSpace() {
        return space;
    }

    public void setSpace(Space space) {
        this.space = space;
    }

    public String getSpaceKey() {
        return space == null ? null : space.getKey();
    }

    public boolean isSpaceRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }

    /** Only those who may administer the space. */
    @Override
    public boolean isPermitted() {
        return Host.get().permissions().hasSpacePermission(Permissions.SETSPACEPERMISSIONS, space, getAuthenticatedUser());
    }
}
