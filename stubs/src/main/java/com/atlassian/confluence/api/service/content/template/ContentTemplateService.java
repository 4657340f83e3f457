// Stand-in for the Confluence Java API: finds content templates.
package com.atlassian.confluence.api.service.content.template;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.template.ContentTemplate;
import com.atlassian.confluence.api.model.content.template.ContentTemplateId;

public interface ContentTemplateService {
    TemplateFinder find(Expansion... expansions);

    interface TemplateFinder {
        TemplateFinder withId(ContentTemplateId id);

        ContentTemplate fetchOrNull();
    }
}
