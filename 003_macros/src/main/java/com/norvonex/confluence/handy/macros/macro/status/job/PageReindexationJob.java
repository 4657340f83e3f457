/*
 * Reindexes queued content from a scheduled job: each run takes the set of content IDs held by the
 * reindexation cache manager, loads each one through the content entity manager, asks the
 * Confluence indexer to reindex each item it finds, and then removes that same set from the cache.
 */
package com.norvonex.confluence.handy.macros.macro.status.job;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.norvonex.confluence.handy.macros.macro.status.cache.PageReindexationCacheManager;

import java.util.Set;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class PageReindexationJob implements JobRunner {

    private final ConfluenceIndexer indexer;
    private final PageReindexationCacheManager cacheManager;
    private final ContentEntityManager contentEntityManager;

    public PageReindexationJob(ConfluenceIndexer indexer,
                               PageReindexationCacheManager cacheManager,
                               @Qualifier("contentEntityManager") ContentEntityManager contentEntityManager) {
        this.indexer = indexer;
        this.cacheManager = cacheManager;
        this.contentEntityManager = contentEntityManager;
    }

    @Override
    @SuppressWarnings("deprecation")
    public JobRunnerResponse runJob(@Nonnull JobRunnerRequest jobRunnerRequest) {
        // A null set means nothing is queued, so the run does no work and returns null.
        Set<Long> ids = cacheManager.get();
        if (ids != null) {
            for (Long id : ids) {
                ContentEntityObject ceo = contentEntityManager.getById(id);
                // IDs that no longer resolve to content are skipped, but they are still removed
                // below, so they are never retried.
                if (ceo != null) {
                    indexer.reIndex(ceo);
                }
            }
            cacheManager.remove(ids);
        }
        return null;
    }
}
