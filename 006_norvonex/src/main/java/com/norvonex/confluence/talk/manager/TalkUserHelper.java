/*
 * Wraps Confluence user lookups for the discussion code. It resolves users by key or name, reads
 * their keys, preferences and profile pictures, and finds the user bound to the current request.
 * Its one derived value is the avatar URL, which joins the configured base URL to the profile
 * picture path. When the base URL already ends with the path's first segment, that repeated
 * context path is dropped.
 */
package com.norvonex.confluence.talk.manager;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.core.user.preferences.UserPreferences;
import com.atlassian.sal.api.user.UserKey;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class TalkUserHelper {
    private UserAccessor userAccessor;
    private SettingsManager settingsManager;

    public TalkUserHelper(UserAccessor userAccessor,
                          SettingsManager settingsManager) {
        this.userAccessor = userAccessor;
        this.settingsManager = settingsManager;
    }

    public String getUserAvatarUrl(ConfluenceUser user) {
        // The picture path is expected to start with a slash, as in /ctx/pics/a.png, because its
        // first segment is read from element 1 of the split.
        String userProfileUrl = userAccessor.getUserProfilePicture(user).getUriReference();

        String firstSegmentUserProfileUrl = getFirstSegmentUserProfileUrl(userProfileUrl);

        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        // Example: a base URL ending in /ctx and a path /ctx/pics/a.png give the segment ctx/, and
        // the base plus a slash ends with /ctx/. So four characters, /ctx, are cut from the
        // trimmed base before the full path is appended, leaving one /ctx instead of two.
        if (hasDuplicatedContextPath(baseUrl, firstSegmentUserProfileUrl)) {
            String trimmedBaseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
            return trimmedBaseUrl.substring(0, trimmedBaseUrl.length() - firstSegmentUserProfileUrl.length()) + userProfileUrl;
        }

        // Without an overlap the path is appended unchanged: a base ending in /ctx with path
        // /pics/a.png gives a URL ending in /ctx/pics/a.png.
        return baseUrl + userProfileUrl;
    }

    public ConfluenceUserPreferences getConfluenceUserPreferences(ConfluenceUser user) {
        return userAccessor.getConfluenceUserPreferences(user);
    }

    /**
     * Looks the user up by name and returns that user's key, so the name must belong to an
     * existing user.
     */
    public String getKey(String username) {
        return userAccessor.getUserByName(username).getKey().getStringValue();
    }

    public String getKey(ConfluenceUser user) {
        // A null user maps to a null key.
        return user == null ? null : user.getKey().getStringValue();
    }

    public Set<String> getKeys(Set<String> usernames) {
       return usernames.stream().map(this::getKey).collect(Collectors.toSet());
    }

    public ConfluenceUser getUser(String userKey) {
        if (userKey == null) return null;

        ConfluenceUser user = getUserByKey(userKey);
        // The argument is first treated as a user key and, if no user has that key, as a username,
        // so callers may pass either form.
        return user == null ? getUserByName(userKey) : user;
    }

    public Set<ConfluenceUser> getUsers(Collection<String> userKeys) {
        return userKeys.stream().map(this::getUser).collect(Collectors.toSet());
    }

    public ConfluenceUser getUserByKey(String key) {
        return userAccessor.getUserByKey(new UserKey(key));
    }

    public ConfluenceUser getUserByName(String username) {
        return userAccessor.getUserByName(username);
    }

    public ConfluenceUser getRemoteUser() {
        // Returns the user that Confluence's authentication bound to the current thread;
        // isCurrentUserConfluenceAdmin treats a null result as anonymous.
        return AuthenticatedUserThreadLocal.get();
    }

    public ProfilePictureInfo getUserProfilePicture(ConfluenceUser user) {
        return userAccessor.getUserProfilePicture(user);
    }


    //---------------------------------------------------------------------------------------------------
    // User preferences
    //---------------------------------------------------------------------------------------------------

    public boolean isNotificationOnMyActionsEnabled(ConfluenceUser user) {
        // Reads the boolean preference from the underlying store wrapped by the user's
        // ConfluenceUserPreferences.
        return getUserPreferences(user)
                .getBoolean("confluence.prefs.notify.for.my.own.actions");
    }

    public boolean isWatchMyActionsEnabled(ConfluenceUser user) {
        return getUserPreferences(user)
                .getBoolean("confluence.prefs.watch.my.own.content");
    }

    //---------------------------------------------------------------------------------------------------

    private UserPreferences getUserPreferences(ConfluenceUser user) {
        return getConfluenceUserPreferences(user).getWrappedPreferences();
    }

    /**
     * The context path may already be the last segment of the base URL.
     */
    private boolean hasDuplicatedContextPath(String baseUrl, String firstSegmentUserProfileUrl) {
        // Ignores one trailing slash on the base URL and compares whole segments: adding a slash
        // to the base and one before the segment keeps ctx/ from matching a base ending in /myctx.
        String trimmedBaseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        return (trimmedBaseUrl + "/").endsWith("/" + firstSegmentUserProfileUrl);
    }

    private String getFirstSegmentUserProfileUrl(String userProfileUrl) {
        // Element 0 of the split is the empty text before the leading slash, so element 1 is the
        // first path segment, and the slash is re-added for the segment comparison.
        return userProfileUrl.split("/")[1] + "/";
    }
}
