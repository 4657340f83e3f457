// Stand-in for Confluence's highlight plugin: a selection could not be changed.
package com.atlassian.confluence.plugins.highlight;

public class SelectionModificationException extends Exception {
    public SelectionModificationException(String message) {
        super(message);
    }
}
