// Stand-in for Confluence: the site's global settings.
package com.atlassian.confluence.setup.settings;

public interface GlobalSettingsManager {
    Settings getGlobalSettings();
}
