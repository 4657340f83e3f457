// Stand-in for Confluence: content with a label (by name, any case).
package com.atlassian.confluence.search.v2.query;

import com.atlassian.confluence.search.v2.SearchQuery;

public class LabelQuery implements SearchQuery {
    private final String label;

    public LabelQuery(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
