// Stand-in for Confluence: how the host treats the objects of a custom content type.
package com.atlassian.confluence.content;

public interface ContentEntityAdapter {
    /** Whether the object goes into the search index; currentIndexable is the host's own answer. */
    boolean isIndexable(CustomContentEntityObject pluginContentEntityObject, boolean currentIndexable);
}
