// Stand-in for Confluence: (re)indexes content now, running the plugins' extractors.
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ConfluenceIndexer {
    void index(ContentEntityObject searchable);

    void reIndex(ContentEntityObject searchable);
}
