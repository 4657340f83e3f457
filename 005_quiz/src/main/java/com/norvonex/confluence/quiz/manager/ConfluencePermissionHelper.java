/*
 * Wraps Confluence permission checks on content, spaces and the application, mostly for the user
 * bound to the current thread. Edit checks need an existing page that is its latest version, and
 * editing through a conversion context is refused for preview output. It can also pick some user
 * able to view a page. That is the creator for unrestricted pages; otherwise it is a user or group
 * member taken from the view restrictions, then from the edit restrictions.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.norvonex.confluence.quiz.ao.entity.UserEntity;

import java.util.Iterator;
import java.util.List;

public class ConfluencePermissionHelper {

    private PermissionManager permissionManager;
    private PageManager pageManager;
    private UserAccessor userAccessor;

    public ConfluencePermissionHelper(PermissionManager permissionManager,
                                      PageManager pageManager,
                                      UserAccessor userAccessor) {
        this.permissionManager = permissionManager;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
    }

    public boolean canEdit( ConversionContext ctx ) {
        // A null context or preview rendering gives false before any permission lookup; otherwise
        // the context's entity is checked for the current user.
        return ctx != null && !"preview".equals( ctx.getOutputType() ) && currentUserHasEditPermission( ctx.getEntity() );
    }

    public boolean canEdit(long id) {
        // The id is resolved to a page or blog post; an unknown id yields null, which the edit
        // check turns into false.
        return currentUserHasEditPermission(pageManager.getAbstractPage(id));
    }

    public boolean canEdit(ContentEntityObject page) {
        return currentUserHasEditPermission(page);
    }

    public boolean canRemove(ContentEntityObject page) {
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.REMOVE, page);
    }

    public boolean canView(long id) {
        return hasViewPermission(pageManager.getAbstractPage(id), AuthenticatedUserThreadLocal.get());
    }

    public boolean canView(ContentEntityObject page) {
        return hasViewPermission(page, AuthenticatedUserThreadLocal.get());
    }

    public boolean canView(ContentEntityObject page, ConfluenceUser user) {
        return hasViewPermission(page, user);
    }

    public boolean canCreatePage(Space space){
        return permissionManager.hasCreatePermission(AuthenticatedUserThreadLocal.get(), space, Page.class);
    }

    public boolean canUseConfluence(UserEntity userEntity) {
        // Looks up the stored key as an existing user and checks application-level VIEW, that is,
        // permission to use Confluence at all.
        ConfluenceUser user = userAccessor.getExistingUserByKey(new UserKey(userEntity.getKey()));
        return permissionManager.hasPermission(user, Permission.VIEW, PermissionManager.TARGET_APPLICATION);
    }

    public ConfluenceUser getAnyUserWhoCanViewPage(AbstractPage page) {
        // The creator is the answer only while the page has no content restrictions. Once
        // restrictions exist the creator is replaced, and the result may be null if none of the
        // restrictions resolves to a user.
        ConfluenceUser user = page.getCreator();

        if (page.hasContentPermissions()) {
            ContentPermissionSet permissions = page.getContentPermissionSet(ContentPermission.VIEW_PERMISSION);
            user = getAnyPermittedUser(permissions);
            if (user == null) {
                // Edit restrictions are tried only when the view restrictions give no user.
                permissions =  page.getContentPermissionSet(ContentPermission.EDIT_PERMISSION);
                user = getAnyPermittedUser(permissions);
            }
        }

        return user;
    }

    private ConfluenceUser getAnyPermittedUser(ContentPermissionSet permissions) {
        ConfluenceUser user = null;
        if (permissions != null) {
            List<UserKey> userKeys = permissions.getUserKeys();
            // Only the first user key is tried; if it does not resolve to a user, groups are
            // searched instead.
            if (!userKeys.isEmpty()) {
                user = userAccessor.getUserByKey(userKeys.get(0));
            }
            if (user == null) {
                List<String> groupNames = permissions.getGroupNames();
                // Returns the first member of the first group that exists and has members; groups
                // that are missing or empty are passed over.
                for (String groupName : groupNames) {
                    Group group = userAccessor.getGroup(groupName);
                    if (group != null) {
                        Iterable<ConfluenceUser> users = userAccessor.getMembers(group);
                        Iterator<ConfluenceUser> iterator = users.iterator();
                        if (iterator.hasNext()) {
                            return iterator.next();
                        }
                    }
                }
            }
        }
        return user;
    }

    private boolean hasViewPermission(ContentEntityObject page, ConfluenceUser user) {
        return permissionManager.hasPermission(user, Permission.VIEW, page);
    }

    private boolean currentUserHasEditPermission(ContentEntityObject page) {
        // Older versions of a page are never editable, whatever the permissions say.
        return page != null && page.isLatestVersion() && permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page);
    }

}
