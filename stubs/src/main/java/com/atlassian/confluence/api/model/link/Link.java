// Stand-in for the Confluence Java API: a link of a model object.
package com.atlassian.confluence.api.model.link;

public class Link {
    private final LinkType type;
    private final String path;

    public Link(LinkType type, String path) {
        this.type = type;
        this.path = path;
    }

    public LinkType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
