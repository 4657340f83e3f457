/*
 * Reads two per-user notification preferences from Confluence user properties: each check wraps
 * the user's property set in UserPreferences and returns the boolean stored under one fixed key.
 */
package com.norvonex.confluence.talk.mail;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.user.preferences.UserPreferences;
import com.atlassian.user.User;

public class MailSettingsHelper {

	private UserAccessor userAccessor;

    public MailSettingsHelper(UserAccessor userAccessor) {
        this.userAccessor = userAccessor;
    }

    public boolean isNotificationOnMyActionsEnabled(User user){
        return getUserPreferences(user).getBoolean("confluence.prefs.notify.for.my.own.actions");
    }

    public boolean isWatchMyActionsEnabled(User user){
        return getUserPreferences(user).getBoolean("confluence.prefs.watch.my.own.content");
    }

    /**
     * A new UserPreferences wrapper is built on every call, so nothing is cached in this helper
     * between checks.
     */
    private UserPreferences getUserPreferences(User user) {
        return new UserPreferences(userAccessor.getPropertySet(user));
    }
	
}
