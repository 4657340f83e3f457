// Stand-in for Confluence: the user of the current request or task.
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    public static ConfluenceUser get() {
        return USER.get();
    }

    public static ConfluenceUser getUser() {
        return USER.get();
    }

    public static void set(ConfluenceUser user) {
        USER.set(user);
    }

    /** Sets the user, a ConfluenceUser or one the user accessor knows by name. */
    public static void setUser(com.atlassian.user.User user) {
        USER.set(user == null || user instanceof ConfluenceUser ? (ConfluenceUser) user
                : standin.Host.get().users().getUserByName(user.getName()));
    }

    public static void reset() {
        USER.remove();
    }

    public static String getUsername() {
        ConfluenceUser user = USER.get();
        return user == null ? null : user.getName();
    }

    public static boolean isAnonymousUser() {
        return USER.get() == null;
    }
}
