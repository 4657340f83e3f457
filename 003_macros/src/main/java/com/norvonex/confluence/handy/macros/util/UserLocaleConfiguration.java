/*
 * Supplies a per-user date formatter by reading the user's Confluence preferences. It asks those
 * preferences for a formatter built with the format settings manager and the locale manager.
 * TimeFormatter calls it with the current thread's user.
 */
package com.norvonex.confluence.handy.macros.util;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.user.User;

import org.springframework.stereotype.Component;

@Component
public class UserLocaleConfiguration {
    private final FormatSettingsManager formatSettingsManager;
    private final UserAccessor userAccessor;
    private final LocaleManager localeManager;

    public UserLocaleConfiguration(
            FormatSettingsManager formatSettingsManager,
            UserAccessor userAccessor,
            LocaleManager localeManager) {
        this.formatSettingsManager = formatSettingsManager;
        this.userAccessor = userAccessor;
        this.localeManager = localeManager;
    }

    /**
     * A new formatter is fetched on every call, because nothing is cached in this class.
     */
    public DateFormatter getDateFormatter(User user) {
        ConfluenceUserPreferences preferences = userAccessor.getConfluenceUserPreferences(user);
        return preferences.getDateFormatter(formatSettingsManager, localeManager);
    }
}
