// Stand-in for Confluence: an image embedded in storage format.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.ResourceIdentifier;

public interface EmbeddedImage {
    ResourceIdentifier getResourceIdentifier();
}
