/*
 * Finds every page and blog post that uses one of the plugin's table macros and passes each page
 * id to MacroManager.removeMacros, in batches of 50 from a content search. A CleanerCache entry is
 * both the run marker and the progress counter: it is set to 0 when a run starts, raised after
 * each page and removed at the end. While it exists, further clean calls return at once. All the
 * work runs inside one SAL transaction as the given user.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchFilter;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.search.v2.searchfilter.SiteSearchPermissionsSearchFilter;
import com.atlassian.confluence.search.v2.sort.CreatedSort;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.User;
import com.google.common.collect.Lists;
import com.norvonex.confluence.plugin.tablefilter.cache.CleanerCache;
import com.norvonex.confluence.plugin.tablefilter.cache.CleanerCacheEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceCleaner {

    private static final Logger log = LoggerFactory.getLogger(InstanceCleaner.class);

    /**
     * Batch size for each search; a batch shorter than this ends the run.
     */
    private static final int limit = 50;

    private MacroManager macroManager;

    private SearchManager searchManager;

    private CleanerCache cleanerCache;

    private TransactionTemplate transactionTemplate;

    public InstanceCleaner(MacroManager macroManager, SearchManager searchManager, CleanerCache cleanerCache, TransactionTemplate transactionTemplate) {
        this.macroManager = macroManager;
        this.searchManager = searchManager;
        this.cleanerCache = cleanerCache;
        this.transactionTemplate = transactionTemplate;
    }

    public void clean(final User user) {
        final CleanerCacheEntity cacheEntity = cleanerCache.get();
        // An existing entry means a run is already in progress, so this call does nothing.
        if (cacheEntity != null) {
            return;
        }

        transactionTemplate.execute(new TransactionCallback<Object>() {
            @Override
            public Object doInTransaction() {
                // Setting the given user on the thread makes the permission filter in findPages
                // search as that user.
                AuthenticatedUserThreadLocal.setUser(user);

                int total = 0;
                // Setting the marker before searching stops concurrent calls from starting a
                // second run.
                cleanerCache.set(total);

                List<Searchable> searchables;
                do {
                    // The count of processed pages is also the search offset; for example, with
                    // 120 matching pages the batches hold 50, 50 and 20 results, and the short
                    // last batch ends the loop.
                    searchables = findPages(total);
                    for (Searchable searchable : searchables) {
                        macroManager.removeMacros(searchable.getId());

                        total++;
                        cleanerCache.set(total);
                    }
                } while (searchables.size() == limit);

                // Removing the marker lets a later call run again; a failed search returns an
                // empty list, which also ends the loop.
                cleanerCache.remove();

                return null;
            }
        });
    }

    private List<Searchable> findPages(int offset) {
        Set<SearchQuery> queries = new HashSet<SearchQuery>();
        queries.add(new MacroUsageQuery("table-filter"));
        queries.add(new MacroUsageQuery("pivot-table"));
        queries.add(new MacroUsageQuery("table-chart"));
        queries.add(new MacroUsageQuery("table-excerpt"));
        queries.add(new MacroUsageQuery("table-excerpt-include"));
        queries.add(new MacroUsageQuery("table-joiner"));
        // Matches content that uses any of the six macro names.
        SearchQuery query = BooleanQuery.composeOrQuery(queries);

        Set<SearchQuery> andQuery = new HashSet<SearchQuery>();
        andQuery.add(new ContentTypeQuery(Lists.newArrayList(ContentTypeEnum.PAGE, ContentTypeEnum.BLOG)));
        andQuery.add(query);
        // Limits the matches to pages and blog posts.
        query = BooleanQuery.composeAndQuery(andQuery);

        SearchFilter securityFilter = SiteSearchPermissionsSearchFilter.getInstance();
        // Sorting by creation date, oldest first, keeps the result order the same between batches
        // so offset paging moves through the set; the permission filter limits results to what the
        // current user may see.
        ContentSearch search = new ContentSearch(
                query, CreatedSort.ASCENDING, securityFilter, new SubsetResultFilter(offset, limit));

        try {
            // Entities are loaded at the version recorded in the search index.
            return searchManager.searchEntities(search, SearchManager.EntityVersionPolicy.INDEXED_VERSION);
        } catch (InvalidSearchException e) {
            log.error("Failed to find pages with Table Filter macros", e);
            return new ArrayList<>();
        }
    }

}
