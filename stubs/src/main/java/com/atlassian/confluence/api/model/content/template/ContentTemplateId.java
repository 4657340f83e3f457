// Stand-in for the Confluence Java API: the id of a content template.
package com.atlassian.confluence.api.model.content.template;

public final class ContentTemplateId {
    private final long id;

    private ContentTemplateId(long id) {
        this.id = id;
    }

    public static ContentTemplateId fromLong(long id) {
        return new ContentTemplateId(id);
    }

    public long asLong() {
        return id;
    }
}
