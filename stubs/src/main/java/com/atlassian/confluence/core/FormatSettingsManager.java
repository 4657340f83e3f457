// Stand-in for Confluence: the site's date and number formats.
package com.atlassian.confluence.core;

public interface FormatSettingsManager {
}
