// Stand-in for Confluence's highlight plugin: marks a selected text of a page's storage.
package com.atlassian.confluence.plugins.highlight.service;

import com.atlassian.confluence.plugins.highlight.SelectionModificationException;
import com.atlassian.confluence.plugins.highlight.model.TextSearch;
import com.atlassian.confluence.plugins.highlight.model.XMLModification;

import org.xml.sax.SAXException;

public interface MarkSelectionModifier {
    /** Puts the modification at the selected occurrence of the text in the page and saves it; false when it was not found. */
    boolean modify(long pageId, long lastFetchTime, TextSearch textSearch, XMLModification modification)
            throws SelectionModificationException, SAXException;
}
