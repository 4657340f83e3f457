// Stand-in for Confluence: content in a space.
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

public class InSpaceQuery implements SearchQuery {
    private final String spaceKey;

    public InSpaceQuery(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public String getSpaceKey() {
        return spaceKey;
    }
}
