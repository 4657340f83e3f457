/*
 * Gathers the talks listed in a report. getPages chooses the pages, in this order of priority: a
 * page linked by title (optionally with its descendants), a site search by space and labels, or
 * the content being rendered. For each page, get asks the actual-page and resolved-page services
 * for talk ids filtered by type and resolution. addReportEntity then turns each id the user may
 * view into a ReportEntity holding the first reply, the mentioned users and a formatted update
 * date. Results keep the order in which they were added.
 */
package com.norvonex.confluence.talk.manager;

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
import com.atlassian.confluence.search.service.PredefinedSearchBuilder;
import com.atlassian.confluence.search.service.SearchQueryParameters;
import com.atlassian.confluence.search.v2.ISearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.sort.TitleSort;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.Link;
import com.atlassian.spring.container.LazyComponentReference;
import com.norvonex.confluence.talk.ao.entity.TalkActualPage;
import com.norvonex.confluence.talk.ao.entity.TalkResolvedPage;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.EntityHandler;
import com.norvonex.confluence.talk.entity.Reply;
import com.norvonex.confluence.talk.entity.ReportEntity;
import com.norvonex.confluence.talk.entity.rest.ReplyEntity;
import com.norvonex.confluence.talk.mention.TalkMentionFinder;
import com.norvonex.confluence.talk.search.AndLabelsLucineQuery;
import com.norvonex.confluence.talk.search.LabelsLucineQuery;
import com.norvonex.confluence.talk.search.OrLabelsLucineQuery;
import com.norvonex.confluence.talk.service.TalkActualPageService;
import com.norvonex.confluence.talk.service.TalkResolvedPageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TalkMacroSearcher {
    private static final Logger log = LoggerFactory.getLogger(TalkMacroSearcher.class);
    private PageManager pageManager;
    private TalkResolvedPageService resolvedPageService;
    private TalkActualPageService actualPageService;
    private TalkManager talkManager;
    private TalkPermissionManager permissionManager;
    private EntityHandler entityHandler;
    private TalkUserHelper userHelper;
    /**
     * Looked up lazily by bean name on first get, rather than injected through the constructor.
     */
    private LazyComponentReference<LinkResolver> linkResolver = new LazyComponentReference<>("xhtmlMigrationLinkResolver");
    private SearchManager searchManager;
    private PredefinedSearchBuilder predefinedSearchBuilder;

    public TalkMacroSearcher(PageManager pageManager,
                             TalkResolvedPageService resolvedPageService,
                             TalkActualPageService actualPageService,
                             TalkManager talkManager,
                             TalkPermissionManager permissionManager,
                             EntityHandler entityHandler,
                             TalkUserHelper userHelper,
                             SearchManager searchManager,
                             PredefinedSearchBuilder predefinedSearchBuilder) {
        this.pageManager = pageManager;
        this.resolvedPageService = resolvedPageService;
        this.actualPageService = actualPageService;
        this.talkManager = talkManager;
        this.permissionManager = permissionManager;
        this.entityHandler = entityHandler;
        this.userHelper = userHelper;
        this.searchManager = searchManager;
        this.predefinedSearchBuilder = predefinedSearchBuilder;
    }

    /**
     * resolution is tested with contains, so one string can name several states, for example
     * "Opened,Resolved". An empty string selects open, archived and resolved talks.
     */
    public Set<ReportEntity> get(
            String spaceKey,
            String pageTitle,
            String[] labels,
            String labelsOperator,
            ConversionContext context,
            boolean childPages,
            String type,
            String resolution
    ) throws Exception {
        // The current user drives every view-permission check below.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Set<AbstractPage> pages = getPages(spaceKey, pageTitle, labels, labelsOperator, context, childPages, user);

        Set<ReportEntity> reportEntities = new LinkedHashSet<>();
        for (AbstractPage page : pages) {
            boolean showOpen = resolution.contains("Opened");
            boolean showArchived = resolution.contains("Archived");
            // Open and archived talks come from the actual-page service, and a null archived value
            // asks for both. "Opened" gives false and "Archived" gives true. Both, or an empty
            // string, give null. "Resolved" alone skips this block.
            if (resolution.isEmpty() || (showOpen || showArchived)) {
                Boolean archived = null;
                if (!resolution.isEmpty() && (!showOpen || !showArchived)) {
                    archived = showArchived;
                }
                for (TalkActualPage talkActualPage : actualPageService.get(page.getId(), type, archived)) {
                    addReportEntity(user, page, talkActualPage.getTalkId(), reportEntities);
                }
            }
            // For each page, resolved talks are added after its open and archived ones.
            if (resolution.isEmpty() || resolution.contains("Resolved")) {
                for (TalkResolvedPage resolvedPage : resolvedPageService.get(page.getId(), type)) {
                    addReportEntity(user, page, resolvedPage.getTalkId(), reportEntities);
                }
            }
        }
        return reportEntities;
    }

    private Set<AbstractPage> getPages(String spaceKey,
                                       String pageTitle,
                                       String[] labels,
                                       String labelsOperator,
                                       ConversionContext context,
                                       boolean showChildPages,
                                       ConfluenceUser user) throws InvalidSearchException {
        ContentEntityObject ceo = context.getEntity();
        // A TreeSet orders pages by their natural ordering and drops any that compare equal, so a
        // page reached twice is reported once.
        Set<AbstractPage> pages = new TreeSet<>();

        boolean hasPage = pageTitle != null && !pageTitle.isEmpty();
        boolean hasSpace = spaceKey != null && !spaceKey.isEmpty();

        // A page title takes priority, and when it is given the space and labels are ignored.
        if (hasPage) {
            // The title is resolved as a link relative to the rendered content, so it may name a
            // page or a blog post, possibly in another space.
            Link link = linkResolver.get().resolve(pageTitle, ceo.toPageContext());
            AbstractPage page = getAbstractPage(context, link.getDestinationResourceIdentifier());
            // A page that cannot be found or viewed is skipped, leaving the set empty.
            if (page != null && permissionManager.hasPageViewPermission(user, page)) {
                pages.add(page);
                if (showChildPages) {
                    addChildPages(new ArrayList<>(Collections.singletonList(page)), pages, user);
                }
            }
        } else if (hasSpace || labels.length > 0) {
            SearchQueryParameters searchQueryParameters = new SearchQueryParameters();
            searchQueryParameters.setContentTypes(EnumSet.of(ContentTypeEnum.PAGE, ContentTypeEnum.BLOG));
            if (hasSpace) {
                searchQueryParameters.setSpaceKey(spaceKey);
            }
            // Only content indexed with talkReportable true is searched, and labels add a clause
            // joined by AND. Labels x and y with operator "OR" give "talkReportable:true AND (<OR
            // query over x, y>)". Any operator other than "OR" builds the AND form.
            String query = "talkReportable:true";
            if (labels.length > 0) {
                LabelsLucineQuery labelsLucineQuery = "OR".equals(labelsOperator) ? new OrLabelsLucineQuery() : new AndLabelsLucineQuery();
                query += " AND (" + labelsLucineQuery.getQuery(labels) + ")";
            }
            searchQueryParameters.setQuery(query);
            searchQueryParameters.setSort(TitleSort.ASCENDING);

            // At most 10000 results are taken, sorted by title, and loaded at their indexed
            // version.
            ISearch iSearch = predefinedSearchBuilder.buildSiteSearch(searchQueryParameters, 0, 10000);
            SearchResults searchResults = searchManager.search(iSearch);
            List<AbstractPage> searchables = searchManager.convertToEntities(searchResults, SearchManager.EntityVersionPolicy.INDEXED_VERSION);
            pages.addAll(searchables);
        } else if (ceo instanceof AbstractPage) {
            pages.add((AbstractPage) ceo);
        }
        return pages;
    }

    /**
     * Talks the user may not view are skipped. For a visible talk, the first reply becomes the
     * shown entity. Usernames mentioned in any reply are collected in a set to remove repeats.
     * Names that resolve to no user are dropped.
     */
    private void addReportEntity(ConfluenceUser user, AbstractPage page, String talkId, Set<ReportEntity> reportEntities) {
        final Comment comment = talkManager.getComment(page, talkId);
        if (permissionManager.hasTalkViewPermission(user, comment, page)) {
            final List<Reply> replies = comment.getReplies();
            ReplyEntity replyEntity = replies.isEmpty() ? null : entityHandler.handleReply(comment, replies.get(0), user, page);

            Set<String> userNames = new HashSet<>();
            for (final Reply reply : replies) {
                userNames.addAll(TalkMentionFinder.getMentionedUsers(reply.getText()));
            }
            List<ConfluenceUser> mentions = new ArrayList<>();
            for (String userName : userNames) {
                ConfluenceUser mentioned = userHelper.getUserByName(userName);
                if (mentioned != null) {
                    mentions.add(mentioned);
                }
            }
            String lastUpdate = entityHandler.formatDate(user, comment.getLastUpdate());

            // For a talk resolved in the editor, the comment's page history id is moved to the
            // next version of that page when one exists. The comment is changed before it is
            // wrapped in the ReportEntity.
            if (comment.getResolvedInEditor() != null && comment.getResolvedInEditor()) {
                ContentEntityObject currentPage = pageManager.getAbstractPage(comment.getPageHistoryId());
                if (currentPage != null) {
                    ContentEntityObject ceo = pageManager.getNextVersion(currentPage);
                    if (ceo != null) {
                        comment.setPageHistoryId(ceo.getId());
                    }
                }
            }
            reportEntities.add(new ReportEntity(comment, page, replyEntity, mentions, lastUpdate));
        }
    }

    /**
     * Collects the descendants of each viewable Page; blog posts and other content add nothing.
     * The recursion also visits those descendants, and the set absorbs the pages added again.
     */
    private void addChildPages(List<? extends AbstractPage> pages, Set<AbstractPage> pagesCollection, ConfluenceUser user) {
        for (AbstractPage page : pages) {
            if (page instanceof Page && permissionManager.hasPageViewPermission(user, page)) {
                List<Page> childPages = pageManager.getDescendants((Page) page);
                addChildPages(childPages, pagesCollection, user);
                pagesCollection.addAll(childPages);
            }
        }
    }

    /**
     * The space key defaults to the rendering context's space unless the identifier names one.
     * Blog posts are also matched by posting day. Other identifier types give null.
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
        }
        return null;
    }
}
