// Stand-in for the Create Content plugin: the blueprints the plugins declare.
package com.atlassian.confluence.plugins.createcontent;

import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.plugin.ModuleCompleteKey;

public interface ContentBlueprintManager {
    ContentBlueprint getPluginBackedContentBlueprint(ModuleCompleteKey moduleCompleteKey, String spaceKey);
}
