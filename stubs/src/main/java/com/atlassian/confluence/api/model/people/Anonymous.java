// Stand-in for the Confluence Java API: the anonymous person.
package com.atlassian.confluence.api.model.people;

import com.atlassian.confluence.api.model.link.Link;
import com.atlassian.confluence.api.model.link.LinkType;

import java.util.Map;

public class Anonymous {
    private final Map<LinkType, Link> links;
    private final String displayName;

    public Anonymous(Map<LinkType, Link> links, String displayName) {
        this.links = links;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
