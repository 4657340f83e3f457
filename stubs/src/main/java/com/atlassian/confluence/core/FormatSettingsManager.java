// Stand-in for Confluence: the site's date and number format settings.
package com.atlassian.confluence.core;

public interface FormatSettingsManager {
}
