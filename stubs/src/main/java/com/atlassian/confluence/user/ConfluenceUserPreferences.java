// Stand-in for Confluence: a user's preferences.
package com.atlassian.confluence.user;

public class ConfluenceUserPreferences {
    public boolean isWatchingOwnContent() {
        return true;
    }
}
