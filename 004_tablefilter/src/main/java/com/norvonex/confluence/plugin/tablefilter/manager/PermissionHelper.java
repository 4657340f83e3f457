/*
 * Answers edit, view and administrator questions for the user bound to the current thread, loading
 * content by id through PageManager when only an id is given.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;

public class PermissionHelper {

  private PermissionManager permissionManager;
  private PageManager pageManager;

  public PermissionHelper(PermissionManager permissionManager, PageManager pageManager) {
    this.permissionManager = permissionManager;
    this.pageManager = pageManager;
  }

  public boolean canEdit(long id) {
    return canEdit(pageManager.getAbstractPage(id));
  }

  /**
   * Edit is refused for any non-latest version. Any exception, including the one from a null page
   * when the id is unknown, yields false instead of propagating.
   */
  public boolean canEdit(ContentEntityObject page) {
    try {
      return page.isLatestVersion() &&
              permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.EDIT, page);
    } catch (Exception e) {
      return false;
    }
  }

  public boolean canView(long id) {
    return canView(pageManager.getAbstractPage(id));
  }

  /**
   * Unlike canEdit, nothing is caught here and old versions are not excluded.
   */
  public boolean canView(ContentEntityObject page) {
    return permissionManager.hasPermission(AuthenticatedUserThreadLocal.getUser(), Permission.VIEW, page);
  }

  public boolean isAdmin() {
    User user = AuthenticatedUserThreadLocal.getUser();
    return permissionManager.isSystemAdministrator(user) || permissionManager.isConfluenceAdministrator(user);
  }

}
