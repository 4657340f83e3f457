// Stand-in for Confluence: runs searches over the content index.
package com.atlassian.confluence.search.v2;

import com.atlassian.bonnie.Searchable;

import java.util.List;

public interface SearchManager {
    enum EntityVersionPolicy {
        LATEST_VERSION, INDEXED_VERSION
    }

    SearchResults search(ISearch search) throws InvalidSearchException;

    List<Searchable> searchEntities(ISearch search, EntityVersionPolicy versionPolicy) throws InvalidSearchException;

    <T> List<T> convertToEntities(SearchResults searchResults, EntityVersionPolicy versionPolicy);
}
