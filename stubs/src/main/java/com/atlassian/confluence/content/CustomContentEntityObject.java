// Stand-in for Confluence: an object of a plugin's custom content type.
package com.atlassian.confluence.content;

import com.atlassian.confluence.core.ContentEntityObject;

public class CustomContentEntityObject extends ContentEntityObject {
    public static final String CONTENT_TYPE = "custom";

    private String pluginModuleKey;

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }

    /** The complete key of the content-type module, e.g. "plugin.key:module-key". */
    public String getPluginModuleKey() {
        return pluginModuleKey;
    }

    public void setPluginModuleKey(String pluginModuleKey) {
        this.pluginModuleKey = pluginModuleKey;
    }
}
