// Stand-in for Confluence: the site's global settings.
package com.atlassian.confluence.setup.settings;

public class Settings {
    private final String baseUrl;

    public Settings(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** The address the site is served at, without a trailing slash. */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Always "Confluence" here; Confluence gives the title its administrators set.
     */
    public String getSiteTitle() {
        return "Confluence";
    }
}
