// Stand-in for Confluence's highlight plugin: changes the markup around selections in a page's storage.
package com.atlassian.confluence.plugins.highlight;

import org.w3c.dom.traversal.NodeFilter;

public interface SelectionStorageFormatModifier {
    /** Removes the elements the filter accepts from the page's storage, keeping their content. */
    boolean stripTags(long pageId, long lastFetchTime, NodeFilter filter) throws SelectionModificationException;
}
