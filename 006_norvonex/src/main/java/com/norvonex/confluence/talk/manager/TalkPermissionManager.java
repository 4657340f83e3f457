/*
 * Answers permission questions about discussion comments on a page or blog post by layering checks
 * on Confluence's global, space and content permissions. Viewing needs the global use permission
 * and view rights on the content. If the comment carries its own permission list, the viewer must
 * also be in a listed group or have a listed user key. Creating needs edit rights or the space
 * comment permission, and editing a comment adds view access, a version condition and an active
 * licence. Editing a reply further requires being its author or a space admin.
 */
package com.norvonex.confluence.talk.manager;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.Reply;
import com.norvonex.confluence.talk.license.TalkLicenseManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TalkPermissionManager {
   private final static Logger log = LoggerFactory.getLogger(TalkPermissionManager.class);

    private PermissionManager permissionManager;
    private SpacePermissionManager spacePermissionManager;
    private GroupManager groupManager;
    private TalkUserHelper userHelper;
    private SpaceManager spaceManager;
    private TalkLicenseManager talkLicenseManager;

    public TalkPermissionManager(PermissionManager permissionManager,
                                 SpacePermissionManager spacePermissionManager,
                                 GroupManager groupManager,
                                 TalkUserHelper userHelper,
                                 SpaceManager spaceManager,
                                 TalkLicenseManager talkLicenseManager) {
        this.permissionManager = permissionManager;
        this.spacePermissionManager = spacePermissionManager;
        this.groupManager = groupManager;
        this.userHelper = userHelper;
        this.spaceManager = spaceManager;
        this.talkLicenseManager = talkLicenseManager;
    }


    public boolean isConfluenceAdmin(ConfluenceUser user) {
        // A null space makes this a global check of the administer permission rather than one
        // scoped to a space.
        return spacePermissionManager.hasPermission("ADMINISTRATECONFLUENCE", null, user);
    }

    public boolean isCurrentUserConfluenceAdmin() {
        ConfluenceUser confluenceUser = userHelper.getRemoteUser();
        // Anonymous requests have no remote user and get false without asking the permission
        // service.
        return confluenceUser != null && spacePermissionManager.hasPermission("ADMINISTRATECONFLUENCE", null, confluenceUser);
    }

    public boolean isSpaceAdmin(ContentEntityObject ceo, ConfluenceUser user) {
        // Resolves the space from the content's id, and null content yields false without any
        // lookup.
        return (ceo != null && isSpaceAdmin(spaceManager.getSpaceFromPageId(ceo.getId()), user));
    }

    public boolean isSpaceAdmin(String spaceKey, ConfluenceUser user) {
        return (isSpaceAdmin(spaceManager.getSpace(spaceKey), user));
    }

    public boolean isSpaceAdmin(Space space, ConfluenceUser user) {
        // Space admin here means holding the permission to set space permissions in that space.
        return spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", space, user);
    }

    /**
     * Determines if the user has permission to access page/blog content that is required for rendering
     * comments and activating the comments button.
     */
    public boolean hasPageViewPermission(ConfluenceUser user, ContentEntityObject ceo) {
        // Both checks must pass, and with null content only the global use permission is tested,
        // because hasPermission treats null content as allowed.
        return hasSpacePermission(user) && hasPermission(user, Permission.VIEW, ceo);
    }

    public boolean hasTalkViewPermission(ConfluenceUser user, Comment comment, ContentEntityObject ceo) {
        if (comment == null)
            return false;

        if (!hasPageViewPermission(user, ceo))
            return false;

        // A comment without its own permission list is visible to anyone who passed the page
        // check, including an anonymous viewer if that check let them through.
        if (!comment.hasPermissions()) // all users are permitted
            return true;


        // From here the comment is restricted, so a viewer with no user is refused.
        if (user == null)
            return false;

        // Check if current user is among permitted users
        try {
            // Groups are tried first, and names that no longer resolve to a group are skipped
            // rather than failing the check.
            for (String group : comment.getPermissions().getViewableGroups()) {
                Group g = groupManager.getGroup(group);

                if (g != null && groupManager.hasMembership(g, user))
                    return true;
            }

            for (String permittedUserKey : comment.getPermissions().getViewableUsers()) {
                // Listed users are stored as user keys, so the viewer is compared by key, not by
                // name.
                if (userHelper.getKey(user).equals(permittedUserKey))
                    return true;
            }
        } catch (Exception e) {
            // Any failure during the lookup is logged and ends in the false below, so an error
            // denies access rather than granting it.
            log.error("Unable to check up talk view permission", e);
        }

        return false;
    }

    /**
     * Determines if the user has the ability to create new comments
     */
    public boolean hasPageCommentPermission(ConfluenceUser user, ContentEntityObject ceo) {
        // Edit rights are tried first, so the space comment check and its cast only run for users
        // who cannot edit.
        return hasPageEditPermission(user, ceo) || hasCommentPermission(user, ceo);
    }

    /**
     * Determines if the user has permission to edit the piece of content, or its pieces
     */
    public boolean hasPageEditPermission(ConfluenceUser user, ContentEntityObject ceo) {
        return hasSpacePermission(user) && hasPermission(user, Permission.EDIT, ceo);
    }

    public boolean hasTalkEditPermission(ConfluenceUser confluenceUser, Comment comment, ContentEntityObject ceo) {
        // All four must hold: a right to comment, view access to this comment, the content being
        // its latest version or the user holding the global use permission, and an active licence.
        return hasPageCommentPermission(confluenceUser, ceo) &&
                hasTalkViewPermission(confluenceUser, comment, ceo) &&
                ((ceo != null && ceo.isLatestVersion()) || hasSpacePermission(confluenceUser)) &&
                talkLicenseManager.isActive();
    }

    public boolean hasReplyEditPermission(ConfluenceUser viewer, Comment comment, Reply reply, ContentEntityObject ceo) {
        if (!hasTalkEditPermission(viewer, comment, ceo)) return false;

        // The author is resolved from the reply's stored key, with TalkUserHelper.getUser falling
        // back to a lookup by name, so reply must not be null here.
        ConfluenceUser author = userHelper.getUser(reply.getUserKey());
        boolean isSpaceAdmin = isSpaceAdmin(ceo, viewer);

        // An anonymous viewer may edit a reply whose author cannot be resolved (both null), a
        // signed-in viewer may edit their own reply, and a space admin may edit any reply.
        return (viewer == null && author == null) || (viewer != null && viewer.equals(author)) || isSpaceAdmin;
    }

    //-----------------------------------------------------------------------------------
    // internal use functionality
    //-----------------------------------------------------------------------------------

    private boolean hasPermission(ConfluenceUser manager, Permission permission, ContentEntityObject ceo) {
        // Null content counts as permitted, which lets callers check global rights alone.
        return (ceo == null || permissionManager.hasPermission(manager, permission, ceo));
    }

    private boolean hasSpacePermission(ConfluenceUser manager) {
        return spacePermissionManager.hasPermission("USECONFLUENCE", null, manager);
    }

    private boolean hasCommentPermission(ConfluenceUser user, ContentEntityObject ceo) {
        // Reads the space through a cast to AbstractPage, so ceo must be a page or blog post when
        // this runs.
        return spacePermissionManager.hasPermission("COMMENT", ((AbstractPage) ceo).getSpace(), user);
    }
}
