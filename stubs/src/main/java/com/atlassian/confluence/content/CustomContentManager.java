// Stand-in for Confluence: makes, saves and finds objects of custom content types.
package com.atlassian.confluence.content;

import com.atlassian.confluence.core.SaveContext;

public interface CustomContentManager {
    CustomContentEntityObject newPluginContentEntityObject(String contentModuleKey);

    void saveContentEntity(CustomContentEntityObject obj, SaveContext saveContext);

    CustomContentEntityObject getById(long id);
}
