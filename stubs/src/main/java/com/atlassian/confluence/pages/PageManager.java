// Stand-in for Confluence: the host's pages and blog posts.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SaveContext;

public interface PageManager {
    AbstractPage getAbstractPage(long id);

    AbstractPage getPageByVersion(AbstractPage page, int version);

    void saveContentEntity(ContentEntityObject object, ContentEntityObject origObject, SaveContext saveContext);
}
