/*
 * Contract for storing permissions of a talk comment by type and for deriving Permissions objects,
 * either by adding an author for a content entity or by merging stored and page permissions into a
 * result object.
 */
package com.norvonex.confluence.talk.service;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.Permissions;

public interface PermissionService {

    void createPermissions(Comment talkComment, Integer type);

    Permissions getPermissionsWithAuthor(Permissions permissions, ConfluenceUser author, ContentEntityObject entity);

    Permissions mergePermissions(Permissions storedPermissions, Permissions pagePermissions, Permissions resultPermissions);

}
