// Stand-in for the Atlassian user API: the result of a user search.
package com.atlassian.user.search;

import com.atlassian.user.search.page.Pager;

public interface SearchResult {
    Pager pager();
}
