// Stand-in for Confluence's highlight plugin: storage markup to put at a selection.
package com.atlassian.confluence.plugins.highlight.model;

public class XMLModification {
    private final String xml;

    public XMLModification(String xml) {
        this.xml = xml;
    }

    public String getXml() {
        return xml;
    }
}
