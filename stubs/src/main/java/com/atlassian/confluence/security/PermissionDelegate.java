// Stand-in for Confluence: the permission rules of a custom content type.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionDelegate<T> {
    boolean canView(User user, T target);

    boolean canView(User user);

    boolean canEdit(User user, T target);

    boolean canSetPermissions(User user, T target);

    boolean canRemove(User user, T target);

    boolean canExport(User user, T target);

    boolean canAdminister(User user, T target);

    boolean canCreate(User user, Object container);

    boolean canCreateInTarget(User user, Class typeToCreate);
}
