/*
 * Declares the permission checks used by the plugin's REST resources. They cover admin and
 * use-Confluence checks for a given user, and read and edit checks for the current user on
 * entities, API content, content ids, spaces and content-or-template wrappers. The Nullable
 * parameters let callers pass absent content, and each implementation decides how that case is
 * answered.
 */
package com.norvonex.confluence.handy.macros.service;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.user.User;
import com.norvonex.confluence.handy.macros.macro.reminder.dto.ConfluenceContent;

import javax.annotation.Nullable;

public interface HandyPermissionService {

    boolean isOwnerPermitted(String owner);

    boolean isConfluenceAdmin(User user);

    boolean hasUseConfluencePermission(User user);


    boolean isCurrentUserWithoutConfluenceUsePermission();

    boolean hasEntityEditPermission(User user, @Nullable ContentEntityObject ceo);

    boolean hasCurrentUserEntityEditPermission(@Nullable ContentEntityObject ceo);

    boolean hasCurrentUserEntityReadPermission(@Nullable ContentEntityObject ceo);

    boolean hasCurrentUserContentEditPermission(@Nullable Content content);

    boolean hasCurrentUserContentEditPermission(@Nullable Long contentId);

    boolean hasCurrentUserContentReadPermission(@Nullable Long contentId);

    boolean hasCurrentUserSpaceReadPermission(String spaceKey);

    boolean hasCurrentUserConfluenceContentReadPermission(ConfluenceContent confluenceContent);

    boolean hasCurrentUserConfluenceContentEditPermission(ConfluenceContent confluenceContent);
}
