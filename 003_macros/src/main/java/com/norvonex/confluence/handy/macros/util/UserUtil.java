/*
 * Turns a possibly null Confluence user into that user's key as a string.
 */
package com.norvonex.confluence.handy.macros.util;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;

import java.util.Optional;

import javax.annotation.Nullable;

public class UserUtil {
    private UserUtil() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * Empty when the user is null or has no key; it works like AuthenticatedUserUtil but takes any
     * user passed in.
     */
    public static Optional<String> getConfluenceUserKey(@Nullable final ConfluenceUser confluenceUser) {
        return Optional.ofNullable(confluenceUser)
                .map(ConfluenceUser::getKey)
                .map(UserKey::getStringValue);
    }
}
