// Stand-in for the Create Content plugin: a blueprint of pages, as a plugin declares it.
package com.atlassian.confluence.plugins.createcontent.impl;

import java.util.List;

public class ContentBlueprint {
    private final String id;
    private final String moduleCompleteKey;
    private final String spaceKey;
    private final List<String> contentTemplateKeys;
    private final String indexKey;
    private final String indexTitle;
    private final String indexTemplateKey;

    public ContentBlueprint(String id, String moduleCompleteKey, String spaceKey, List<String> contentTemplateKeys,
                            String indexKey, String indexTitle, String indexTemplateKey) {
        this.id = id;
        this.moduleCompleteKey = moduleCompleteKey;
        this.spaceKey = spaceKey;
        this.contentTemplateKeys = contentTemplateKeys;
        this.indexKey = indexKey;
        this.indexTitle = indexTitle;
        this.indexTemplateKey = indexTemplateKey;
    }

    public String getId() {
        return id;
    }

    public String getModuleCompleteKey() {
        return moduleCompleteKey;
    }

    /** The space of a space's own copy, or null for the plugin's. */
    public String getSpaceKey() {
        return spaceKey;
    }

    /** Complete keys of the content templates; the first is the page's. */
    public List<String> getContentTemplateKeys() {
        return contentTemplateKeys;
    }

    /** The label put on the pages made from it, which the index page lists. */
    public String getIndexKey() {
        return indexKey;
    }

    public String getIndexTitle() {
        return indexTitle;
    }

    public String getIndexTemplateKey() {
        return indexTemplateKey;
    }
}
