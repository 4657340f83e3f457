// Stand-in for Confluence: an action that works on the space of its spaceKey parameter.
package com.atlassian.confluence.spaces.actions;

import com.atlassian.confluence.spaces.Space;

public interface SpaceAware {
    Space getSpace();

    void setSpace(Space space);

    boolean isSpaceRequired();

    boolean isViewPermissionRequired();
}
