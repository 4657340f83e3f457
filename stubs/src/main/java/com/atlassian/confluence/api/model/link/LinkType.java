// Stand-in for the Confluence Java API: the kind of a link.
package com.atlassian.confluence.api.model.link;

public final class LinkType {
    public static final LinkType WEB_UI = new LinkType("webui");
    public static final LinkType DOWNLOAD = new LinkType("download");

    private final String type;

    private LinkType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
