// Stand-in for Confluence: content of any kind by id.
package com.atlassian.confluence.core;

public interface ContentEntityManager {
    ContentEntityObject getById(long id);
}
