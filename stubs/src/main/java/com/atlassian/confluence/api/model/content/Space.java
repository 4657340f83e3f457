// Stand-in for the Confluence Java API: a space as the API model shows it.
package com.atlassian.confluence.api.model.content;

import com.atlassian.confluence.api.model.link.Link;
import com.atlassian.confluence.api.model.link.LinkType;

import java.util.Map;

public class Space {
    private final String key;
    private final String name;
    private final Map<LinkType, Link> links;

    public Space(String key, String name, Map<LinkType, Link> links) {
        this.key = key;
        this.name = name;
        this.links = links;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Map<LinkType, Link> getLinks() {
        return links;
    }
}
