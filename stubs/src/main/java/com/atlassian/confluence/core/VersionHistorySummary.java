// Stand-in for Confluence: one version of content in its history.
package com.atlassian.confluence.core;

import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;

public class VersionHistorySummary {
    private final ContentEntityObject version;

    public VersionHistorySummary(ContentEntityObject version) {
        this.version = version;
    }

    public int getVersion() {
        return version.getVersion();
    }

    public Date getLastModificationDate() {
        return version.getLastModificationDate();
    }

    public ConfluenceUser getLastModifier() {
        return version.getLastModifier();
    }
}
