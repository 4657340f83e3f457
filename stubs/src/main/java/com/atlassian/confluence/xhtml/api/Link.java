// Stand-in for Confluence: a link in storage format.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.ResourceIdentifier;

public interface Link {
    ResourceIdentifier getDestinationResourceIdentifier();
}
