// Stand-in for the Confluence Java API: a content template.
package com.atlassian.confluence.api.model.content.template;

import com.atlassian.confluence.api.model.content.Space;

import java.util.Optional;

public class ContentTemplate {
    private final Space space;

    public ContentTemplate(Space space) {
        this.space = space;
    }

    /** The space of a space template; empty for a global template. */
    public Optional<Space> space() {
        return Optional.ofNullable(space);
    }
}
