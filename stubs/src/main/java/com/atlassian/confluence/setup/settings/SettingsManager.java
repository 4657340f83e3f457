// Stand-in for Confluence: the site's settings.
package com.atlassian.confluence.setup.settings;

public interface SettingsManager extends GlobalSettingsManager {
    Settings getGlobalSettings();
}
