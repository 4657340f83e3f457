// Stand-in for the Atlassian user API: a page of search results.
package com.atlassian.user.search.page;

import java.util.List;

public interface Pager<T> extends Iterable<T> {
    List<T> getCurrentPage();

    boolean isEmpty();
}
