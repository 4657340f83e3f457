/*
 * Supplies the pages the cards macro shows, either as the current page's children or from a site
 * search. getChildPages keeps the children in their sorted order and drops those the current user
 * cannot read. findPages builds search parameters from content types, an optional space key, an
 * optional label query and a sort. It then runs the search with the given limit and converts the
 * hits to their latest versions. Both methods return LinkedHashSets, so callers iterate in result
 * order.
 */
package com.norvonex.confluence.handy.macros.macro.card.search;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.service.SearchQueryParameters;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.sort.CreatedSort;
import com.atlassian.confluence.search.v2.sort.ModifiedSort;
import com.atlassian.confluence.search.v2.sort.TitleSort;
import com.norvonex.confluence.handy.macros.macro.card.search.query.AndLabelsLucineQuery;
import com.norvonex.confluence.handy.macros.macro.card.search.query.LabelsLucineQuery;
import com.norvonex.confluence.handy.macros.macro.card.search.query.OrLabelsLucineQuery;
import com.norvonex.confluence.handy.macros.service.HandyPermissionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class PagesSearcher {
    private final SearchManager searchManager;

    private final HandyPermissionService handyPermissionService;

    private final PredefinedSearchBuilder predefinedSearchBuilder;

    public PagesSearcher(final SearchManager searchManager,
                         final HandyPermissionService handyPermissionService,
                         final PredefinedSearchBuilder predefinedSearchBuilder) {
        this.searchManager = searchManager;
        this.handyPermissionService = handyPermissionService;
        this.predefinedSearchBuilder = predefinedSearchBuilder;
    }

    /**
     * Anything other than a Page, such as a blog post, yields an empty set.
     */
    public Set<ContentEntityObject> getChildPages(final ContentEntityObject ceo) {
        final Set<ContentEntityObject> pages = new LinkedHashSet<>();
        if (ceo instanceof Page) {
            pages.addAll(filterPermittedPages(((Page) ceo).getSortedChildren()));
        }
        return pages;
    }

    /**
     * The caller derives both flags from content-type in a way that never makes them both false,
     * so at least one content type is always searched.
     */
    public Set<ContentEntityObject> findPages(final String spaceKey,
                                              final String[] labels,
                                              final boolean labelsLogicAnd,
                                              final boolean searchPages,
                                              final boolean searchBlogs,
                                              final String sortType,
                                              final int limit) throws InvalidSearchException {
        SearchQueryParameters searchQueryParameters = new SearchQueryParameters();
        Set<ContentTypeEnum> contentTypes = new HashSet<>();

        if (searchPages) {
            contentTypes.add(ContentTypeEnum.PAGE);
        }
        if (searchBlogs) {
            contentTypes.add(ContentTypeEnum.BLOG);
        }
        searchQueryParameters.setContentTypes(contentTypes);

        // An empty key sets no space, so the search is not limited to one space.
        if (!spaceKey.isEmpty()) {
             searchQueryParameters.setSpaceKey(spaceKey);
        }

        // With no non-empty label, no query is set, and results are narrowed by type and space
        // alone.
        if (hasLabels(labels)) {
            LabelsLucineQuery labelsLucineQuery = labelsLogicAnd ? new AndLabelsLucineQuery() : new OrLabelsLucineQuery();
            searchQueryParameters.setQuery(labelsLucineQuery.getQuery(labels));
        }

        // "title" sorts A to Z, "modified" puts the latest changes first, and any other value or
        // null puts the newest created first.
        SearchSort sort = "title".equals(sortType) ? TitleSort.ASCENDING : "modified".equals(sortType) ? ModifiedSort.DESCENDING : CreatedSort.DESCENDING;
        searchQueryParameters.setSort(sort);

        // Starts at offset 0 and asks for at most limit results.
        ISearch iSearch = predefinedSearchBuilder.buildSiteSearch(searchQueryParameters, 0, limit);
        SearchResults searchResults = searchManager.search(iSearch);
        List<AbstractPage> searchables = searchManager.convertToEntities(searchResults,
                SearchManager.EntityVersionPolicy.LATEST_VERSION);

        // Copying into a LinkedHashSet keeps the search order and drops repeated entities.
        return new LinkedHashSet<>(searchables);
    }

    /**
     * Keeps the input order and skips pages the current user may not read.
     */
    private List<Page> filterPermittedPages(final List<Page> pages) {
        List<Page> permittedPages = new ArrayList<>();
        for (Page page : pages) {
            if (handyPermissionService.hasCurrentUserEntityReadPermission(page)) {
                permittedPages.add(page);
            }
        }
        return permittedPages;
    }

    private boolean hasLabels(final String[] labels) {
        // For example, [""] from an empty labels parameter gives false, while ["", "news"] gives
        // true.
        return labels.length > 0 && Arrays.stream(labels).anyMatch((label) -> !label.isEmpty());
    }
}
