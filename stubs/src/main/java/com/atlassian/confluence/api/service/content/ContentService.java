// Stand-in for the Confluence Java API: finds and updates content as the current user may.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentStatus;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.model.content.id.ContentId;

import java.time.LocalDate;
import java.util.Optional;

public interface ContentService {
    ContentFinder find(Expansion... expansions);

    Content update(Content content);

    interface ContentFinder {
        ContentFinder withStatus(ContentStatus... statuses);

        ContentFinder withAnyStatus();

        ContentFinder withId(ContentId id);

        ContentFinder withIdAndVersion(ContentId id, int version);

        ContentFinder withType(ContentType type);

        ContentFinder withSpace(Space... spaces);

        ContentFinder withTitle(String title);

        ContentFinder withCreatedDate(LocalDate date);

        ContentFinder withContainer(Content container);

        Optional<Content> fetch();
    }
}
