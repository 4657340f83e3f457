/*
 * Stores and combines view permissions for talks. createPermissions writes one ActiveObjects row
 * per viewable user and per viewable group of a comment. getPermissionsWithAuthor makes sure an
 * author is among the viewers. mergePermissions applies an edit made against an older copy to the
 * current permissions, handling users and groups separately.
 */
package com.norvonex.confluence.talk.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.talk.ao.entity.TalkGroupPermission;
import com.norvonex.confluence.talk.ao.entity.TalkUserPermission;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.Permissions;
import com.norvonex.confluence.talk.manager.TalkPermissionManager;
import com.norvonex.confluence.talk.manager.TalkUserHelper;

import java.util.LinkedHashSet;
import java.util.Set;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

@Component
public class DefaultPermissionService implements PermissionService {

    private ActiveObjects ao;
    private TalkPermissionManager permissionManager;
    private TalkUserHelper userHelper;

    public DefaultPermissionService(ActiveObjects ao, TalkPermissionManager permissionManager, TalkUserHelper userHelper) {
        this.ao = ao;
        this.permissionManager = permissionManager;
        this.userHelper = userHelper;
    }

    @Override
    public void createPermissions(Comment comment, Integer recordId) {
        for (String userKey : comment.getPermissions().getViewableUsers()) {
            ao.create(TalkUserPermission.class,
                    new DBParam("USER_KEY", userKey),
                    new DBParam("TALK_ID", comment.getId()),
                    new DBParam("TALK_COMMENT_ID", recordId));
        }
        for (String group : comment.getPermissions().getViewableGroups()) {
            ao.create(TalkGroupPermission.class,
                    new DBParam("GROUP", group),
                    new DBParam("TALK_ID", comment.getId()),
                    new DBParam("TALK_COMMENT_ID", recordId));
        }
    }

    @Override
    public Permissions getPermissionsWithAuthor(Permissions permissions, ConfluenceUser author, ContentEntityObject content) {
        // With no author there is no one to add, and an empty Permissions is returned rather than
        // the input.
        if (author == null) {
            return new Permissions();
        }
        // The check runs on a Comment built only from these permissions; if it fails, the author's
        // key is added to a copy of the user set, so the set inside the caller's Permissions is
        // not changed.
        if (!permissionManager.hasTalkViewPermission(author, new Comment(permissions), content)) {
            Set<String> users = new LinkedHashSet<>(permissions.getViewableUsers());
            users.add(userHelper.getKey(author));
            return new Permissions(users, permissions.getViewableGroups());
        }
        // Authors who can already view get the same object back.
        return permissions;
    }

    @Override
    public Permissions mergePermissions(Permissions current, Permissions old, Permissions changed) {
        Set<String> currentUsers = mergeViewable(current.getViewableUsers(), old.getViewableUsers(), changed.getViewableUsers());
        Set<String> currentGroups = mergeViewable(current.getViewableGroups(), old.getViewableGroups(), changed.getViewableGroups());
        return new Permissions(currentUsers, currentGroups);
    }

    /**
     * Starts from current, adds what changed has and old lacks, then removes what old had and
     * changed dropped; entries absent from both old and changed keep their current state. Example:
     * current {a,b,c}, old {a,b}, changed {b,d} gives added {d}, removed {a}, result {b,c,d}.
     */
    private Set<String> mergeViewable(Set<String> current, Set<String> old, Set<String> changed) {
        Set<String> result = new LinkedHashSet<>(current);
        Set<String> added = new LinkedHashSet<>(changed);
        added.removeAll(old);
        result.addAll(added);
        Set<String> removed = new LinkedHashSet<>(old);
        removed.removeAll(changed);
        result.removeAll(removed);
        return result;
    }
}
