// Stand-in for Confluence: the default adapter of a custom content type, which keeps the host's answers.
package com.atlassian.confluence.content;

public class ContentEntityAdapterParent implements ContentEntityAdapter {
    public boolean isIndexable(CustomContentEntityObject pluginContentEntityObject, boolean currentIndexable) {
        return currentIndexable;
    }
}
