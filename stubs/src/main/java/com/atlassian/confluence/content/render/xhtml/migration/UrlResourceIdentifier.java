// Stand-in for Confluence: a resource identified by a URL.
package com.atlassian.confluence.content.render.xhtml.migration;

import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.ResourceIdentifier;

public class UrlResourceIdentifier implements ResourceIdentifier {
    private final String url;

    public UrlResourceIdentifier(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
