// Stand-in for the Confluence Java API: JSON properties stored on content.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;

import java.util.Optional;

public interface ContentPropertyService {
    ContentPropertyFinder find(Expansion... expansions);

    JsonContentProperty create(JsonContentProperty property);

    JsonContentProperty update(JsonContentProperty property);

    void delete(JsonContentProperty property);

    interface ContentPropertyFinder {
        ContentPropertyFinder withContentId(ContentId contentId);

        ContentPropertyFinder withPropertyKey(String key);

        Optional<JsonContentProperty> fetch();
    }
}
