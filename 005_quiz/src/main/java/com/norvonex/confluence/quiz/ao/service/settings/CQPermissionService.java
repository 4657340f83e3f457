/*
 * Declares permission lists keyed by an integer type: group and user lists are each replaced or
 * read per type, and one user key can be checked against a type.
 */
package com.norvonex.confluence.quiz.ao.service.settings;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.quiz.ao.entity.settings.GroupPermission;
import com.norvonex.confluence.quiz.ao.entity.settings.UserPermission;

import java.util.List;

@Transactional
public interface CQPermissionService {
    void setGroups(List<String> groups, Integer type);

    GroupPermission[] getGroupPermissions(Integer type);

    void setUsers(List<String> users, Integer type);

    UserPermission[] getUserPermissions(Integer type);

    boolean hasUserPermission(String userKey, Integer type);
}
