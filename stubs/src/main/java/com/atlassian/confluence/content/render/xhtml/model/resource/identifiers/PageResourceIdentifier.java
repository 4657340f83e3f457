// Stand-in for Confluence: a page by space key and title.
package com.atlassian.confluence.content.render.xhtml.model.resource.identifiers;

public class PageResourceIdentifier implements AttachmentContainerResourceIdentifier {
    private final String spaceKey;
    private final String title;

    public PageResourceIdentifier(String spaceKey, String title) {
        this.spaceKey = spaceKey;
        this.title = title;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getTitle() {
        return title;
    }
}
