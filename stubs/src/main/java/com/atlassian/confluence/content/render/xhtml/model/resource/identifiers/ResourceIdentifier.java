// Stand-in for Confluence: what a link or image in storage format points at.
package com.atlassian.confluence.content.render.xhtml.model.resource.identifiers;

public interface ResourceIdentifier {
}
