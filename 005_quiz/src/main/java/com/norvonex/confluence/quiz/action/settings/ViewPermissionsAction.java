/*
 * Lists the groups and users that hold the CREATE permission, turning stored permission records
 * into Confluence Group and ConfluenceUser objects. Both dependencies arrive through setters and
 * must be in place before either getter runs. getGroups and getUsers query the permission service
 * on every call and resolve each record through the user accessor. Records that no longer resolve
 * are dropped, so the lists may be shorter than the stored permissions. doDefault only returns
 * SUCCESS.
 */
package com.norvonex.confluence.quiz.action.settings;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.norvonex.confluence.quiz.ao.entity.settings.AbstractPermission;
import com.norvonex.confluence.quiz.ao.entity.settings.GroupPermission;
import com.norvonex.confluence.quiz.ao.entity.settings.UserPermission;
import com.norvonex.confluence.quiz.ao.service.settings.CQPermissionService;

import java.util.ArrayList;
import java.util.List;

public class ViewPermissionsAction extends ConfluenceActionSupport {
    private CQPermissionService cqPermissionService;
    private UserAccessor userAccessor;

    public void setCQPermissionService(CQPermissionService cqPermissionService) {
        this.cqPermissionService = cqPermissionService;
    }

    public void setUserAccessor(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public String doDefault() throws Exception {
        return SUCCESS;
    }

    public List<Group> getGroups() {
        List<Group> groups = new ArrayList<>();
        // Only CREATE permissions are read. Each group record is looked up by its stored group
        // string, and a null result is skipped.
        for (GroupPermission permission : cqPermissionService.getGroupPermissions(AbstractPermission.CREATE)) {
            Group group = userAccessor.getGroup(permission.getGroup());
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    public List<ConfluenceUser> getUsers() {
        List<ConfluenceUser> users = new ArrayList<>();
        for (UserPermission permission : cqPermissionService.getUserPermissions(AbstractPermission.CREATE)) {
            // User permission records keep a user key string, which is wrapped in UserKey for
            // lookup. Keys that no longer match a user are skipped.
            ConfluenceUser user = userAccessor.getUserByKey(new UserKey(permission.getUserKey()));
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }
}
