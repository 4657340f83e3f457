// Stand-in for Confluence: a resource that can hold attachments.
package com.atlassian.confluence.content.render.xhtml.model.resource.identifiers;

public interface AttachmentContainerResourceIdentifier extends ResourceIdentifier {
}
