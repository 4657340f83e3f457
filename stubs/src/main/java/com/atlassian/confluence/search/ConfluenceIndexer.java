// Stand-in for Confluence: (re)indexes content now, running the plugins' extractors.
package com.atlassian.confluence.search;

import com.atlassian.bonnie.Searchable;

public interface ConfluenceIndexer {
    void index(Searchable searchable);

    void reIndex(Searchable searchable);
}
