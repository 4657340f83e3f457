/*
 * Decides quiz-plugin permissions. Learning administrators are users granted the plugin's CREATE
 * permission directly or through any group they belong to. Mail-link authorization first checks
 * that the key and user id in the mail parameters point at the same stored user. It then applies
 * rules that depend on whether someone is logged in on the current thread. Access to quiz entities
 * is judged by whether any quiz or course can be found by search.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.Group;
import com.norvonex.confluence.quiz.ao.entity.UserEntity;
import com.norvonex.confluence.quiz.ao.entity.settings.AbstractPermission;
import com.norvonex.confluence.quiz.ao.entity.settings.GroupPermission;
import com.norvonex.confluence.quiz.ao.service.settings.CQPermissionService;
import com.norvonex.confluence.quiz.entity.MailParams;

import java.util.List;

public class CQPermissionHelper {

    private UserAccessor userAccessor;
    private UserEntityService userEntityService;
    private CQPermissionService cqPermissionService;
    private ConfluencePermissionHelper confluencePermissionHelper;
    private ConfluenceContentSearcher confluenceContentSearcher;

    public CQPermissionHelper(UserAccessor userAccessor, UserEntityService userEntityService,
                              CQPermissionService cqPermissionService,
                              ConfluencePermissionHelper confluencePermissionHelper,
                              ConfluenceContentSearcher confluenceContentSearcher) {
        this.userAccessor = userAccessor;
        this.userEntityService = userEntityService;
        this.cqPermissionService = cqPermissionService;
        this.confluencePermissionHelper = confluencePermissionHelper;
        this.confluenceContentSearcher = confluenceContentSearcher;
    }

    public boolean isUserAuthorized(MailParams mp) {
        // Resolves the id stored for the key in the mail parameters and requires it to equal the
        // uid they carry, so the key and uid must name the same stored user before anything else
        // is checked.
        boolean isUserValid = userEntityService.getUserId(mp.getKey()) == mp.getUid();
        return isUserValid && isUserAuthorized(userEntityService.getUser(mp.getUid()), mp.getKey());
    }

    public boolean isLearningAdministrator() {
        return hasGlobalPermission(AuthenticatedUserThreadLocal.get());
    }

    public boolean isLearningAdministrator(ConfluenceUser user) {
        return hasGlobalPermission(user);
    }

    public boolean isUserHasAccessToCQEntities() {
        boolean hasAccess = false;

        // Each search asks for a single result only; quizzes are tried first, and courses only
        // when no quiz is found.
        if (!confluenceContentSearcher.findQuizzes("", 1).isEmpty()) {
            hasAccess = true;
        } else if (!confluenceContentSearcher.findCourses("", 1).isEmpty()) {
            hasAccess = true;
        }

        return hasAccess;
    }

    private boolean hasGlobalPermission(ConfluenceUser user) {
        if (user == null) {
            return false;
        }
        String userKey = user.getKey().getStringValue();

        if (cqPermissionService.hasUserPermission(userKey, AbstractPermission.CREATE)) {
            return true;
        }

        // Falls back to group grants: returns true on the first CREATE-permitted group the user is
        // a member of, and false when none match.
        List<GroupPermission> groupPermissions = java.util.Arrays.asList(cqPermissionService.getGroupPermissions(AbstractPermission.CREATE));
        for (GroupPermission groupPermission : groupPermissions) {
            Group group = userAccessor.getGroup(groupPermission.getGroup());
            if (userAccessor.hasMembership(group, user)) {
                return true;
            }
        }
        return false;
    }

    private boolean isUserAuthorized(UserEntity userEntity, String userKey) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // With nobody logged in, an external user is accepted, while an internal user is accepted
        // only if Confluence reports they cannot use the application. A logged-in user must be
        // internal, and their own key must equal the key from the mail parameters.
        if (user == null) {
            if (userEntity.getExternal()) {
                return true;
            }
            return !confluencePermissionHelper.canUseConfluence(userEntity);
        } else {
            return !userEntity.getExternal() && user.getKey().getStringValue().equals(userKey);
        }
    }

}
