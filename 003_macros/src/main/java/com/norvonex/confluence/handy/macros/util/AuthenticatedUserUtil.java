/*
 * Reads the user that Confluence has bound to the current thread. It exposes that user, or the
 * user's key as a string, as an Optional that is empty when no one is logged in.
 */
package com.norvonex.confluence.handy.macros.util;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;

import java.util.Optional;

public class AuthenticatedUserUtil {
    private AuthenticatedUserUtil() {
        throw new IllegalAccessError("Utility class");
    }

    public static Optional<ConfluenceUser> getAuthenticatedUser() {
        return Optional.ofNullable(AuthenticatedUserThreadLocal.get());
    }

    /**
     * Chains through getAuthenticatedUser, so the result is empty whenever that one is, and also
     * when the user has no key.
     */
    public static Optional<String> getAuthenticatedUserKey() {
        return getAuthenticatedUser()
                .map(ConfluenceUser::getKey)
                .map(UserKey::getStringValue);
    }
}
