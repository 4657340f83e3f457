/*
 * Stores permission entries in two Active Objects tables, one holding group names and one holding
 * user keys, with each row tagged by an integer type. Setting a list for a type replaces all rows
 * of that type. Reads return the rows sorted by name, and the user check is a one-row lookup on
 * key and type.
 */
package com.norvonex.confluence.quiz.ao.service.settings;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.quiz.ao.entity.settings.GroupPermission;
import com.norvonex.confluence.quiz.ao.entity.settings.UserPermission;

import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

public class DefaultCQPermissionService implements CQPermissionService {
    private ActiveObjects ao;

    public DefaultCQPermissionService(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void setGroups(List<String> groups, Integer type) {
        // Every existing row of this type is deleted first, so the new list replaces the old one
        // instead of adding to it. An empty list clears the type, and a name repeated in the list
        // gets one row each time it appears.
        ao.delete(getGroupPermissionsByType(type));
        for (String group : groups) {
            ao.create(GroupPermission.class, new DBParam("GROUP", group), new DBParam("TYPE", type));
        }
    }

    @Override
    public GroupPermission[] getGroupPermissions(Integer type) {
        return getGroupPermissionsByType(type);
    }

    @Override
    public void setUsers(List<String> users, Integer type) {
        ao.delete(getUserPermissionsByType(type));
        for (String user : users) {
            ao.create(UserPermission.class, new DBParam("USER_KEY", user), new DBParam("TYPE", type));
        }
    }

    @Override
    public UserPermission[] getUserPermissions(Integer type) {
        return getUserPermissionsByType(type);
    }

    @Override
    public boolean hasUserPermission(String userKey, Integer type) {
        // Because of limit(1) the array holds zero or one row, so the length test is a plain match
        // check even when duplicate rows exist.
        UserPermission[] users = ao.find(UserPermission.class, Query.select()
                .where("USER_KEY = ? AND TYPE = ?", userKey, type)
                .limit(1));
        return users.length == 1;
    }

    private UserPermission[] getUserPermissionsByType(Integer type) {
        return ao.find(UserPermission.class,
                Query.select().where("TYPE = ?", type).order("USER_KEY ASC"));
    }

    private GroupPermission[] getGroupPermissionsByType(Integer type) {
        return ao.find(GroupPermission.class,
                Query.select().where("TYPE = ?", type).order("GROUP ASC"));
    }
}
