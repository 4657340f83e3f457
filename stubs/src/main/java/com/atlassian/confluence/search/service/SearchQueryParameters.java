// Stand-in for Confluence: what a site search looks for.
package com.atlassian.confluence.search.service;

import com.atlassian.confluence.search.v2.SearchSort;

import java.util.Set;

public class SearchQueryParameters {
    private String query;
    private Set<ContentTypeEnum> contentTypes;
    private String spaceKey;
    private SearchSort sort;

    public String getQuery() {
        return query;
    }

    /** A query string: terms, "phrases", prefix*, field:value or field="value", AND, OR, NOT, ( ). */
    public void setQuery(String query) {
        this.query = query;
    }

    public Set<ContentTypeEnum> getContentTypes() {
        return contentTypes;
    }

    public void setContentTypes(Set<ContentTypeEnum> contentTypes) {
        this.contentTypes = contentTypes;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public SearchSort getSort() {
        return sort;
    }

    public void setSort(SearchSort sort) {
        this.sort = sort;
    }
}
