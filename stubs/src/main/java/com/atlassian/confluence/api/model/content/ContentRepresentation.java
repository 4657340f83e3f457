// Stand-in for the Confluence Java API: a representation of a content body.
package com.atlassian.confluence.api.model.content;

public final class ContentRepresentation {
    public static final ContentRepresentation STORAGE = new ContentRepresentation("storage");
    public static final ContentRepresentation VIEW = new ContentRepresentation("view");

    private final String value;

    private ContentRepresentation(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
