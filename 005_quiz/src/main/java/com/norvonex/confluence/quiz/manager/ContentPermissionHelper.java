/*
 * Restricts viewing of a newly created page to the configured coauthors and the page's creator.
 * Each coauthor record becomes a group or user view permission, and users with no existing account
 * are dropped. The creator is added unless an equal permission is already present. The whole list
 * is then written as the page's view permission set in one call.
 */
package com.norvonex.confluence.quiz.manager;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.norvonex.confluence.quiz.ao.entity.settings.Coauthor;
import com.norvonex.confluence.quiz.ao.service.settings.CoauthorService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentPermissionHelper {

    private CoauthorService coauthorService;
    private UserAccessor userAccessor;
    private ContentPermissionManager contentPermissionManager;

    public ContentPermissionHelper(CoauthorService coauthorService,
                                   UserAccessor userAccessor,
                                   ContentPermissionManager contentPermissionManager) {
        this.coauthorService = coauthorService;
        this.userAccessor = userAccessor;
        this.contentPermissionManager = contentPermissionManager;
    }

    public void setContentPermission(ConfluenceUser creator, Page page) {
        List<ContentPermission> permissions = new ArrayList<ContentPermission>();

        // All configured coauthors are used; an unknown coauthor type throws here, before anything
        // is written to the page.
        for (Coauthor coauthor : coauthorService.getCoauthors()) {
            ContentPermission permission = createContentPermission(coauthor);
            if (permission != null) {
                permissions.add(permission);
            }
        }

        ContentPermission creatorPermission = ContentPermission.createUserPermission(ContentPermission.VIEW_PERMISSION, creator);
        // Skips the creator when an equal view permission is already in the list, such as when the
        // creator is also a user coauthor.
        if (!permissions.contains(creatorPermission)) {
            permissions.add(creatorPermission);
        }
        // Only the view permission type is passed, with the combined list as its value.
        contentPermissionManager.setContentPermissions(Collections.singletonMap(ContentPermission.VIEW_PERMISSION, permissions), page);
    }

    private ContentPermission createContentPermission(Coauthor coauthor) {
        // Coauthor type: 0 - group, 1 - user
        if (coauthor.getType() == 0) {
            return ContentPermission.createGroupPermission(ContentPermission.VIEW_PERMISSION, coauthor.getIdentifier());
        } else if (coauthor.getType() == 1) {
            // Uses getExistingUserByKey, so a coauthor key with no matching user yields no
            // permission and is skipped.
            ConfluenceUser user = userAccessor.getExistingUserByKey(new UserKey(coauthor.getIdentifier()));
            if (user == null) {
                return null;
            }
            return ContentPermission.createUserPermission(ContentPermission.VIEW_PERMISSION, user);
        } else {
            throw new RuntimeException("WRONG COAUTHOR TYPE!");
        }
    }

}
