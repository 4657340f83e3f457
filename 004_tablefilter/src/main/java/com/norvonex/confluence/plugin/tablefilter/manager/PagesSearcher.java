/*
 * Collects the content that a table filter works over, in one of two ways. The first getPages
 * starts from the rendered content, or from a page named by a wiki link, and adds either its
 * viewable children or all viewable descendants depth first. The second runs an index search for
 * pages and blog posts that use the table-excerpt macro, narrowed by space and labels. Both return
 * insertion-ordered sets and drop content the current user may not view, through PermissionHelper
 * or the search's site permission filter.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.migration.LinkResolver;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.BlogPostResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.PageResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.ResourceIdentifier;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.filter.SubsetResultFilter;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.LabelQuery;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.search.v2.searchfilter.SiteSearchPermissionsSearchFilter;
import com.atlassian.confluence.search.v2.sort.TitleSort;
import com.atlassian.confluence.xhtml.api.Link;
import com.atlassian.spring.container.LazyComponentReference;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PagesSearcher {

  private PageManager pageManager;
  private SearchManager searchManager;
  private PermissionHelper permissionHelper;

  private LazyComponentReference<LinkResolver> linkResolver = new LazyComponentReference<>("xhtmlMigrationLinkResolver");

  public PagesSearcher(PageManager pageManager,
                       SearchManager searchManager,
                       PermissionHelper permissionHelper) {
    this.pageManager = pageManager;
    this.searchManager = searchManager;
    this.permissionHelper = permissionHelper;
  }

  /**
   * pageWikiLink must not be null, since isEmpty is called on it; pass an empty string to use ceo
   * itself. If a link is given, ceo is null, or the link's destination is neither a page nor a
   * blog post, the result is empty. When both flags are set, includeChildPages wins and only
   * direct children are added.
   */
  public Set<ContentEntityObject> getPages(String pageWikiLink,
                                           ContentEntityObject ceo,
                                           ConversionContext context,
                                           boolean includeChildPages,
                                           boolean includeDescendantPages) {
    Set<ContentEntityObject> pages = new LinkedHashSet<>();

    ContentEntityObject page = ceo;
    if (!pageWikiLink.isEmpty() && ceo != null) {
      Link link = linkResolver.get().resolve(pageWikiLink, ceo.toPageContext());
      page = getAbstractPage(context, link.getDestinationResourceIdentifier());
    }

    // If the root cannot be viewed, none of its children are examined, even ones the user could
    // see.
    if (page != null && permissionHelper.canView(page)) {
      pages.add(page);

      if (page instanceof Page) {
        if (includeChildPages) {
          pages.addAll(filterPermittedPages(((Page) page).getSortedChildren()));
        } else if (includeDescendantPages) {
          pages.addAll(getSortedDescendants(((Page) page).getSortedChildren()));
        }
      }
    }

    return pages;
  }

  /**
   * All parts are ANDed together: page or blog type, the optional space, the label clause and use
   * of the table-excerpt macro. labels must not be null; an empty array adds no label clause.
   */
  public Set<ContentEntityObject> getPages(String spaceKey, String[] labels, String labelsOperator)
          throws InvalidSearchException {
    boolean hasSpace = spaceKey != null && !spaceKey.isEmpty();

    Set<SearchQuery> queries = new HashSet<>();
    queries.add(new ContentTypeQuery(Lists.newArrayList(ContentTypeEnum.PAGE, ContentTypeEnum.BLOG)));
    if (hasSpace) {
      queries.add(new InSpaceQuery(spaceKey));
    }
    if (labels.length > 0) {
      Set<LabelQuery> labelQueries = new HashSet<>();
      for (String label : labels) {
        if (!label.isEmpty()) {
          labelQueries.add(new LabelQuery(label));
        }
      }
      // Only the exact string "OR" gives OR; null, "or" or anything else combines the labels with
      // AND. Example: labels {"a", "", "b"} with "OR" match content labelled a or b, and the empty
      // entry is skipped.
      SearchQuery labelQuery = "OR".equals(labelsOperator) ?
              BooleanQuery.composeOrQuery(labelQueries) : BooleanQuery.composeAndQuery(labelQueries);
      queries.add(labelQuery);
    }
    queries.add(new MacroUsageQuery("table-excerpt"));

    SearchQuery query =
            BooleanQuery.composeAndQuery(queries);

    // Results are sorted by title, filtered by site search permissions and capped at 10000 hits
    // starting from offset 0; the LinkedHashSet below keeps that order.
    ContentSearch search = new ContentSearch(query, TitleSort.ASCENDING,
            SiteSearchPermissionsSearchFilter.getInstance(),
            new SubsetResultFilter(0, 10000));

    List<ContentEntityObject> searchables = (List) searchManager.searchEntities(
            search, SearchManager.EntityVersionPolicy.INDEXED_VERSION);

    return new LinkedHashSet<>(searchables);
  }

  private List<Page> filterPermittedPages(List<Page> pages) {
    List<Page> permittedPages = new ArrayList<>();
    for (Page page : pages) {
      if (permissionHelper.canView(page)) {
        permittedPages.add(page);
      }
    }

    return permittedPages;
  }

  /**
   * A space key on the identifier overrides the context's, so a title given without a space is
   * looked up in the space being rendered. Blog posts also need their posting day, and any other
   * identifier type gives null.
   */
  private AbstractPage getAbstractPage(ConversionContext context, ResourceIdentifier ri) {
    String spaceKey = context.getSpaceKey();
    if (ri instanceof PageResourceIdentifier) {
      PageResourceIdentifier pri = (PageResourceIdentifier) ri;
      if (pri.getSpaceKey() != null) {
        spaceKey = pri.getSpaceKey();
      }
      return pageManager.getPage(spaceKey, pri.getTitle());
    } else if (ri instanceof BlogPostResourceIdentifier) {
      BlogPostResourceIdentifier bri = (BlogPostResourceIdentifier) ri;
      if (bri.getSpaceKey() != null) {
        spaceKey = bri.getSpaceKey();
      }
      return pageManager.getBlogPost(spaceKey, bri.getTitle(), bri.getPostingDay());
    } else {
      return null;
    }
  }

  /**
   * Pre-order and depth first. Example: children A (with child A1) and hidden B (with child B1)
   * give A, A1. B's whole subtree is dropped, because filtering happens before the recursion.
   */
  private List<Page> getSortedDescendants(List<Page> pages) {
    List<Page> sortedPages = new ArrayList<>();

    for (Page page : filterPermittedPages(pages)) {
      sortedPages.add(page);
      sortedPages.addAll(getSortedDescendants(page.getSortedChildren()));
    }
    return sortedPages;
  }

}
