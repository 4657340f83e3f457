/*
 * Reindexes content whose ids are queued in the reindexation cache. The job reads the pending id
 * set, looks each id up through PageManager, reindexes the content it finds, and then removes the
 * processed ids from the cache.
 */
package com.norvonex.confluence.talk.job;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.norvonex.confluence.talk.cache.PageReindexationCacheManager;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component("pageReindexationJob")
public class PageReindexationJob implements JobRunner {

    private ConfluenceIndexer indexer;

    private PageReindexationCacheManager cacheManager;

    private PageManager pageManager;

    public PageReindexationJob(ConfluenceIndexer indexer, PageReindexationCacheManager cacheManager, PageManager pageManager) {
        this.indexer = indexer;
        this.cacheManager = cacheManager;
        this.pageManager = pageManager;
    }

    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        Set<Long> ids = this.cacheManager.get();
        // A null set means nothing is queued, and the run does nothing.
        if (ids != null) {
            for (Long id : ids) {
                ContentEntityObject ceo = this.pageManager.getById(id);
                // Ids that no longer resolve to content are skipped, but they are still removed
                // below.
                if (ceo != null) {
                    this.indexer.reIndex(ceo);
                }
            }
            // Removal happens only after the whole loop and covers exactly the set read at the
            // start. An exception from reIndex therefore leaves every id of this run in the cache.
            this.cacheManager.remove(ids);
        }
        return null;
    }

}
