// Stand-in for Confluence: reads resource identifiers (ri: elements) of storage format.
package com.atlassian.confluence.content.render.xhtml.storage.resource.identifiers;

public class StorageResourceIdentifierUnmarshaller {
}
