// Stand-in for Confluence: text properties of content.
package com.atlassian.confluence.core;

public interface ContentPropertyManager {
    /** The property's text, or null. */
    String getTextProperty(ContentEntityObject entity, String key);

    void setTextProperty(ContentEntityObject entity, String key, String value);
}
