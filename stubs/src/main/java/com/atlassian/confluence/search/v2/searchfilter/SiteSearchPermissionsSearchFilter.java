// Stand-in for Confluence: lets a search find only what the current user may view.
package com.atlassian.confluence.search.v2.searchfilter;

import com.atlassian.confluence.search.v2.SearchFilter;

public final class SiteSearchPermissionsSearchFilter implements SearchFilter {
    private static final SiteSearchPermissionsSearchFilter INSTANCE = new SiteSearchPermissionsSearchFilter();

    private SiteSearchPermissionsSearchFilter() {
    }

    public static SiteSearchPermissionsSearchFilter getInstance() {
        return INSTANCE;
    }
}
