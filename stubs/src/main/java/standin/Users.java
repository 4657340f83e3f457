// Stand-in for Confluence's user directory: users and groups read from the users file.
package standin;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.api.service.people.PersonService;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads each user's name, password, full name, e-mail and groups from a colon-separated users file
 * once, then answers logins, lookups, group membership and per-user settings from those in-memory
 * maps. A group exists here only while some user in the file belongs to it.
 */
public class Users implements UserAccessor, com.atlassian.user.GroupManager, PersonService {
    public static final String ADMINISTRATORS = "confluence-administrators";
    public static final String USERS = "confluence-users";

    private final Map<String, ConfluenceUser> byName = new LinkedHashMap<>();
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, Set<String>> groupsByUser = new LinkedHashMap<>();
    private final Set<String> groups = new LinkedHashSet<>();
    private final Map<String, com.opensymphony.module.propertyset.PropertySet> propertySets = new java.util.concurrent.ConcurrentHashMap<>();

    /** Reads the users file; null reads the stand-in's own. */
    public Users(Path usersFile) throws IOException {
        try (BufferedReader reader = usersFile == null
                ? new BufferedReader(new InputStreamReader(Users.class.getResourceAsStream("/standin/users.txt"), StandardCharsets.UTF_8))
                : Files.newBufferedReader(usersFile)) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(":", -1);
                ConfluenceUser user = new ConfluenceUserImpl(f[0], f.length > 2 ? f[2] : f[0], f.length > 3 ? f[3] : null);
                byName.put(f[0], user);
                passwords.put(f[0], f[1]);
                Set<String> memberOf = new LinkedHashSet<>();
                if (f.length > 4) {
                    for (String group : f[4].split(",")) {
                        if (!group.isBlank()) {
                            memberOf.add(group.trim());
                        }
                    }
                }
                groupsByUser.put(f[0], memberOf);
                groups.addAll(memberOf);
            }
        }
    }

    /** The user whose name and password these are, or null. */
    public ConfluenceUser authenticate(String name, String password) {
        return password != null && password.equals(passwords.get(name)) ? byName.get(name) : null;
    }

    public ConfluenceUser getUserByName(String name) {
        return name == null ? null : byName.get(name);
    }

    public ConfluenceUser getUserByKey(UserKey key) {
        for (ConfluenceUser user : byName.values()) {
            if (user.getKey().equals(key)) {
                return user;
            }
        }
        return null;
    }

    public ConfluenceUserPreferences getConfluenceUserPreferences(User user) {
        return new ConfluenceUserPreferences(getPropertySet(user));
    }

    public ConfluenceUser getExistingUserByKey(UserKey key) {
        return key == null ? null : getUserByKey(key);
    }

    /** The group of that name, or null when no user is in it. */
    public com.atlassian.user.Group getGroup(String name) {
        return name != null && groups.contains(name) ? new NamedGroup(name) : null;
    }

    public Iterable<ConfluenceUser> getMembers(com.atlassian.user.Group group) {
        return membersOf(group.getName());
    }

    public boolean hasMembership(com.atlassian.user.Group group, User user) {
        return group != null && user != null && isMember(group.getName(), user.getName());
    }

    /** Users have the default picture here. */
    public com.atlassian.confluence.user.actions.ProfilePictureInfo getUserProfilePicture(User user) {
        return new com.atlassian.confluence.user.actions.ProfilePictureInfo("/images/icons/profilepics/default.png");
    }

    /** The users with that e-mail address (ignoring case), as directory entries with their names. */
    public com.atlassian.user.search.SearchResult getUsersByEmail(String email) {
        List<com.atlassian.crowd.embedded.api.User> found = new ArrayList<>();
        for (ConfluenceUser user : byName.values()) {
            if (email != null && email.equalsIgnoreCase(user.getEmail())) {
                String name = user.getName();
                found.add(() -> name);
            }
        }
        com.atlassian.user.search.page.Pager<com.atlassian.crowd.embedded.api.User> pager = new com.atlassian.user.search.page.Pager<>() {
            public List<com.atlassian.crowd.embedded.api.User> getCurrentPage() {
                return found;
            }

            public boolean isEmpty() {
                return found.isEmpty();
            }

            public java.util.Iterator<com.atlassian.crowd.embedded.api.User> iterator() {
                return found.iterator();
            }
        };
        return () -> pager;
    }

    /** No user is deactivated here. */
    public boolean isDeactivated(User user) {
        // Always false in this stub, unlike Confluence, where a deactivated account answers true.
        return false;
    }

    private record NamedGroup(String name) implements com.atlassian.user.Group {
        public String getName() {
            return name;
        }
    }

    public Set<String> groupsOf(String userName) {
        return groupsByUser.getOrDefault(userName, Set.of());
    }

    public boolean hasMembership(String groupName, String userName) {
        return isMember(groupName, userName);
    }

    public boolean isMember(String group, String userName) {
        return groupsOf(userName).contains(group);
    }

    /** A user's settings, in memory; they watch what they make or change, as Confluence's default is. */
    public com.opensymphony.module.propertyset.PropertySet getPropertySet(User user) {
        return user == null ? null : propertySets.computeIfAbsent(user.getName(), name -> {
            com.opensymphony.module.propertyset.memory.MemoryPropertySet set = new com.opensymphony.module.propertyset.memory.MemoryPropertySet();
            set.init(new java.util.HashMap<>(), new java.util.HashMap<>());
            set.setBoolean("confluence.prefs.watch.my.own.content", true);
            return set;
        });
    }

    public boolean isAdministrator(User user) {
        return user != null && isMember(ADMINISTRATORS, user.getName());
    }

    public List<ConfluenceUser> all() {
        return new ArrayList<>(byName.values());
    }

    public Set<String> groups() {
        return groups;
    }

    public List<ConfluenceUser> membersOf(String group) {
        List<ConfluenceUser> members = new ArrayList<>();
        for (ConfluenceUser user : byName.values()) {
            if (isMember(group, user.getName())) {
                members.add(user);
            }
        }
        return members;
    }
}
