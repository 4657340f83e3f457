// Stand-in for Confluence: the host's pages and blog posts.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.core.VersionHistorySummary;

import java.util.Calendar;
import java.util.List;

public interface PageManager extends ContentEntityManager {
    AbstractPage getAbstractPage(long id);

    AbstractPage getPageByVersion(AbstractPage page, int version);

    List<AbstractPage> getAbstractPages(Iterable<Long> ids);

    Page getPage(long id);

    Page getPage(String spaceKey, String title);

    /** Moves the content to the trash. */
    void removeContentEntity(ContentEntityObject content);

    /** Saves content as it is: a new object gets an id; a changed one keeps its version. */
    void saveContentEntity(ContentEntityObject object, SaveContext saveContext);

    /** Saves the change the modification makes as a new version of the content. */
    <T extends ContentEntityObject> void saveNewVersion(T current, Modification<T> modification, SaveContext saveContext);

    void saveContentEntity(ContentEntityObject object, ContentEntityObject origObject, SaveContext saveContext);

    /** Any content by id, a historical version too. */
    ContentEntityObject getById(long id);

    /** The blog post of that title posted on that day. */
    BlogPost getBlogPost(String spaceKey, String title, Calendar postingDay);

    /** The children of the page, their children and so on. */
    List<Page> getDescendants(Page page);

    /** The version before this one, or null for the first. */
    ContentEntityObject getPreviousVersion(ContentEntityObject content);

    /** The version after this one, or null for the latest. */
    ContentEntityObject getNextVersion(ContentEntityObject content);

    /** The versions of content, newest first. */
    List<VersionHistorySummary> getVersionHistorySummaries(ContentEntityObject ceo);
}
