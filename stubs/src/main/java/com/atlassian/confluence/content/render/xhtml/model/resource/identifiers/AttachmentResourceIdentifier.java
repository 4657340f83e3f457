// Stand-in for Confluence: an attachment by name, on a container or on the current content (null).
package com.atlassian.confluence.content.render.xhtml.model.resource.identifiers;

public class AttachmentResourceIdentifier implements ResourceIdentifier {
    private final AttachmentContainerResourceIdentifier container;
    private final String resourceName;

    public AttachmentResourceIdentifier(AttachmentContainerResourceIdentifier container, String resourceName) {
        this.container = container;
        this.resourceName = resourceName;
    }

    public AttachmentContainerResourceIdentifier getAttachmentContainerResourceIdentifier() {
        return container;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getFilename() {
        return resourceName;
    }
}
