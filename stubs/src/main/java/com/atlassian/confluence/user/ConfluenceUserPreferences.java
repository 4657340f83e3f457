// Stand-in for Confluence: a user's preferences.
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.core.user.preferences.UserPreferences;
import com.opensymphony.module.propertyset.PropertySet;

import java.util.Locale;
import java.util.TimeZone;

public class ConfluenceUserPreferences {
    private final PropertySet propertySet;

    public ConfluenceUserPreferences() {
        this(null);
    }

    public ConfluenceUserPreferences(PropertySet propertySet) {
        this.propertySet = propertySet;
    }

    /** The server's time zone: users keep no time zone of their own here. */
    public com.atlassian.confluence.core.TimeZone getTimeZone() {
        return new com.atlassian.confluence.core.TimeZone(TimeZone.getDefault());
    }

    /**
     * Always true here; Confluence reads the user's own preference.
     */
    public boolean isWatchingOwnContent() {
        return true;
    }

    /** Users keep no time zone or language of their own here: the server's time zone, in English. */
    public DateFormatter getDateFormatter(FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        return new DateFormatter(TimeZone.getDefault(), Locale.ENGLISH);
    }

    /** The preferences as kept in the user's settings. */
    public UserPreferences getWrappedPreferences() {
        return new UserPreferences(propertySet);
    }
}
