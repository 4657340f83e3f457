// Stand-in for Confluence's permissions: space permissions per user or group, and view/edit restrictions on content.
package standin;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.access.AccessStatus;
import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Permissions implements PermissionManager, com.atlassian.confluence.core.ContentPermissionManager,
        com.atlassian.confluence.security.SpacePermissionManager, ConfluenceAccessManager {
    public static final String VIEWSPACE = "VIEWSPACE";
    public static final String EDITSPACE = "EDITSPACE";
    public static final String EDITBLOG = "EDITBLOG";
    public static final String COMMENT = "COMMENT";
    public static final String CREATEATTACHMENT = "CREATEATTACHMENT";
    public static final String REMOVEPAGE = "REMOVEPAGE";
    public static final String EXPORTSPACE = "EXPORTSPACE";
    public static final String SETSPACEPERMISSIONS = "SETSPACEPERMISSIONS";
    /**
     * Confluence has more space permission types than these eight, such as REMOVEBLOG,
     * REMOVECOMMENT and REMOVEATTACHMENT; this stub knows only these, and a type outside them is
     * held only where setSpacePermissions gives it.
     */
    public static final List<String> ALL = List.of(VIEWSPACE, EDITSPACE, EDITBLOG, COMMENT, CREATEATTACHMENT,
            REMOVEPAGE, EXPORTSPACE, SETSPACEPERMISSIONS);
    public static final String VIEW_RESTRICTION = "read";
    public static final String EDIT_RESTRICTION = "update";

    private final Users users;
    /** space key, then subject ("user:name", "group:name" or "anonymous"), then permission types. */
    private final Map<String, Map<String, Set<String>>> spacePermissions = new ConcurrentHashMap<>();
    /** content id, then "read" or "update", then subjects; no entry means no restriction. */
    private final Map<Long, Map<String, Set<String>>> restrictions = new ConcurrentHashMap<>();

    public Permissions(Users users) {
        this.users = users;
    }

    /** A new space: confluence-users may do all but administer it; its creator and the administrators may do all. */
    public void grantDefaults(Space space, User creator) {
        setSpacePermissions(space.getKey(), "group:" + Users.USERS, ALL.subList(0, ALL.size() - 1));
        setSpacePermissions(space.getKey(), "group:" + Users.ADMINISTRATORS, ALL);
        if (creator != null) {
            setSpacePermissions(space.getKey(), "user:" + creator.getName(), ALL);
        }
    }

    /** Replaces what one subject may do in a space. */
    public void setSpacePermissions(String spaceKey, String subject, Collection<String> types) {
        spacePermissions.computeIfAbsent(spaceKey, k -> new ConcurrentHashMap<>()).put(subject, Set.copyOf(types));
    }

    /** Replaces the subjects of a view ("read") or edit ("update") restriction; an empty set lifts it. */
    public void setRestriction(long contentId, String operation, Set<String> subjects) {
        Map<String, Set<String>> byOperation = restrictions.computeIfAbsent(contentId, k -> new ConcurrentHashMap<>());
        if (subjects.isEmpty()) {
            byOperation.remove(operation);
        } else {
            byOperation.put(operation, Set.copyOf(subjects));
        }
    }

    public Map<String, Set<String>> restrictionsOf(long contentId) {
        return restrictions.getOrDefault(contentId, Map.of());
    }

    public boolean hasSpacePermission(String type, Space space, User user) {
        if (space == null) {
            return false;
        }
        Map<String, Set<String>> grants = spacePermissions.getOrDefault(space.getKey(), Map.of());
        if (grants.getOrDefault("anonymous", Set.of()).contains(type)) {
            return true;
        }
        if (user == null) {
            return false;
        }
        if (grants.getOrDefault("user:" + user.getName(), Set.of()).contains(type)) {
            return true;
        }
        for (String group : users.groupsOf(user.getName())) {
            if (grants.getOrDefault("group:" + group, Set.of()).contains(type)) {
                return true;
            }
        }
        return false;
    }

    /** Without a space: USECONFLUENCE for every user, ADMINISTRATECONFLUENCE for the administrators. */
    public boolean hasPermission(String permissionType, Space space, User user) {
        if (space == null) {
            // Global types other than these two, such as CREATESPACE or PERSONALSPACE, always give
            // false in this stub. USECONFLUENCE is given to any non-null user without checking
            // groups, whereas Confluence answers both from the global permissions it stores.
            return "ADMINISTRATECONFLUENCE".equals(permissionType) ? isConfluenceAdministrator(user)
                    : "USECONFLUENCE".equals(permissionType) && user != null;
        }
        return hasSpacePermission(permissionType, space, user);
    }

    /** No target (e.g. a draft that does not exist): nothing to grant, not even to an administrator. */
    public boolean hasPermission(User user, Permission permission, Object target) {
        return target != null && (isConfluenceAdministrator(user) || hasPermissionNoExemptions(user, permission, target));
    }

    public boolean hasPermissionNoExemptions(User user, Permission permission, Object target) {
        if (target instanceof Space) {
            Space space = (Space) target;
            if (permission == Permission.VIEW) {
                return hasSpacePermission(VIEWSPACE, space, user);
            }
            if (permission == Permission.EDIT) {
                return hasSpacePermission(EDITSPACE, space, user);
            }
            if (permission == Permission.EXPORT) {
                return hasSpacePermission(EXPORTSPACE, space, user);
            }
            return hasSpacePermission(SETSPACEPERMISSIONS, space, user);
        }
        if (target instanceof Comment || target instanceof Attachment) {
            ContentEntityObject container = target instanceof Comment
                    ? ((Comment) target).getContainer() : ((Attachment) target).getContainer();
            if (permission == Permission.VIEW) {
                return hasPermissionNoExemptions(user, Permission.VIEW, container);
            }
            boolean owner = user != null && ((ContentEntityObject) target).getCreator() != null
                    && ((ContentEntityObject) target).getCreator().getName().equals(user.getName());
            return hasPermissionNoExemptions(user, Permission.VIEW, container)
                    && (owner || hasPermissionNoExemptions(user, Permission.ADMINISTER, spaceOf(container)));
        }
        if (target instanceof SpaceContentEntityObject) {
            SpaceContentEntityObject content = (SpaceContentEntityObject) ((ContentEntityObject) target).getLatestVersion();
            Space space = content.getSpace();
            if (!hasSpacePermission(VIEWSPACE, space, user) || !mayView(user, content)) {
                return false;
            }
            if (permission == Permission.VIEW) {
                return true;
            }
            if (permission == Permission.EDIT) {
                return hasSpacePermission(content instanceof BlogPost ? EDITBLOG : EDITSPACE, space, user)
                        && allowed(user, restrictionsOf(content.getId()).get(EDIT_RESTRICTION));
            }
            // Removing a blog post is checked against REMOVEPAGE here as well, whereas Confluence
            // checks its separate REMOVEBLOG space permission for blog posts.
            if (permission == Permission.REMOVE) {
                return hasSpacePermission(REMOVEPAGE, space, user);
            }
            if (permission == Permission.EXPORT) {
                return hasSpacePermission(EXPORTSPACE, space, user);
            }
            return hasSpacePermission(SETSPACEPERMISSIONS, space, user);
        }
        if (target instanceof com.atlassian.confluence.content.CustomContentEntityObject) {
            return Host.get().service(CustomContents.class).hasPermission(user, permission,
                    (com.atlassian.confluence.content.CustomContentEntityObject) target);
        }
        // The application itself: any logged-in user may use it.
        return target != null && user != null;
    }

    private static Space spaceOf(ContentEntityObject content) {
        return content instanceof SpaceContentEntityObject ? ((SpaceContentEntityObject) content).getSpace() : null;
    }

    /** A page may be viewed when neither it nor any of its ancestors restricts viewing to others. */
    private boolean mayView(User user, SpaceContentEntityObject content) {
        if (!allowed(user, restrictionsOf(content.getId()).get(VIEW_RESTRICTION))) {
            return false;
        }
        if (content instanceof Page) {
            for (AbstractPage ancestor : ((Page) content).getAncestors()) {
                if (!allowed(user, restrictionsOf(ancestor.getId()).get(VIEW_RESTRICTION))) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean allowed(User user, Set<String> subjects) {
        if (subjects == null) {
            return true;
        }
        if (user == null) {
            return false;
        }
        if (subjects.contains("user:" + user.getName())) {
            return true;
        }
        for (String group : users.groupsOf(user.getName())) {
            if (subjects.contains("group:" + group)) {
                return true;
            }
        }
        return false;
    }

    /** Pages and blog posts may be made by those who may edit the space (or the page's space). */
    public boolean hasCreatePermission(User user, Object container, Class typeToCreate) {
        Space space = container instanceof Space ? (Space) container : spaceOf((ContentEntityObject) container);
        if (isConfluenceAdministrator(user)) {
            return space != null;
        }
        return hasSpacePermission(BlogPost.class.equals(typeToCreate) ? EDITBLOG : EDITSPACE, space, user);
    }

    /** The users and groups of a content restriction (ContentPermission type "View" or "Edit"), or null when there is none. */
    public com.atlassian.confluence.security.ContentPermissionSet contentPermissionSet(long contentId, String type) {
        Set<String> subjects = restrictionsOf(contentId).get("Edit".equals(type) ? EDIT_RESTRICTION : VIEW_RESTRICTION);
        if (subjects == null) {
            return null;
        }
        List<com.atlassian.sal.api.user.UserKey> userKeys = new java.util.ArrayList<>();
        List<String> groupNames = new java.util.ArrayList<>();
        for (String subject : subjects) {
            if (subject.startsWith("user:")) {
                ConfluenceUser member = users.getUserByName(subject.substring(5));
                if (member != null) {
                    userKeys.add(member.getKey());
                }
            } else if (subject.startsWith("group:")) {
                groupNames.add(subject.substring(6));
            }
        }
        return new com.atlassian.confluence.security.ContentPermissionSet(type, userKeys, groupNames);
    }

    /** ContentPermissionManager: replaces the restrictions of each type given by the users and groups listed. */
    public void setContentPermissions(Map<String, List<com.atlassian.confluence.security.ContentPermission>> permissions,
                                      ContentEntityObject content) {
        for (Map.Entry<String, List<com.atlassian.confluence.security.ContentPermission>> entry : permissions.entrySet()) {
            Set<String> subjects = new java.util.HashSet<>();
            for (com.atlassian.confluence.security.ContentPermission permission : entry.getValue()) {
                if (permission.isUserPermission()) {
                    subjects.add("user:" + permission.getUserSubject().getName());
                } else if (permission.getGroupName() != null) {
                    subjects.add("group:" + permission.getGroupName());
                }
            }
            setRestriction(content.getLatestVersion().getId(), "Edit".equals(entry.getKey()) ? EDIT_RESTRICTION : VIEW_RESTRICTION, subjects);
        }
    }

    /** Members of confluence-users (or the administrators) may use the site; anonymous users may not. */
    public AccessStatus getUserAccessStatus(User user) {
        boolean member = user != null && (users.isMember(Users.USERS, user.getName()) || users.isAdministrator(user));
        return () -> member;
    }

    public boolean isConfluenceAdministrator(User user) {
        return users.isAdministrator(user);
    }

    /** The stand-in has one kind of administrator: Confluence administrators are system administrators too. */
    public boolean isSystemAdministrator(User user) {
        return users.isAdministrator(user);
    }
}
