// Stand-in for the Confluence Java API: the status of content.
package com.atlassian.confluence.api.model.content;

public final class ContentStatus {
    public static final ContentStatus CURRENT = new ContentStatus("current");
    public static final ContentStatus HISTORICAL = new ContentStatus("historical");
    public static final ContentStatus DRAFT = new ContentStatus("draft");
    public static final ContentStatus TRASHED = new ContentStatus("trashed");

    private final String value;

    private ContentStatus(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
