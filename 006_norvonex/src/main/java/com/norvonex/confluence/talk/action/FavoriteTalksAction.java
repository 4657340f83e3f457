/*
 * Serves the favourite-talks page: it may first add or remove one favourite, then builds one page
 * of the user's favourites. contentId and favorite arrive through the setters, while commentId and
 * page are read from the request through RequestUtil. The toggle runs before the list is built, so
 * the page shown already reflects the change. execute stores its result in favorites, which the
 * view reads through getFavorites.
 */
package com.norvonex.confluence.talk.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.talk.ao.service.TalkSettingsService;
import com.norvonex.confluence.talk.entity.Comment;
import com.norvonex.confluence.talk.entity.FavoriteTalk;
import com.norvonex.confluence.talk.entity.rest.FavoritesEntity;
import com.norvonex.confluence.talk.entity.rest.FavoritesWrapper;
import com.norvonex.confluence.talk.manager.TalkManager;
import com.norvonex.confluence.talk.manager.TalkPermissionManager;
import com.norvonex.confluence.talk.manager.TalkUserHelper;
import com.norvonex.confluence.talk.service.TalkFavoritesService;
import com.norvonex.confluence.talk.util.RequestUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The user's favourite talks, the page the mails link to. With commentId, contentId and favorite
 * it first adds or removes that favourite, as the settings REST resource does; then it shows one
 * page of the favourites the user may still view, in the user's sort order.
 */
public class FavoriteTalksAction extends ConfluenceActionSupport {
    /**
     * Number of favourites on one page, also used to work out the page count and the sublist
     * bounds.
     */
    private static final int PAGE_SIZE = 10;

    private TalkFavoritesService talkFavoritesService;
    private TalkSettingsService talkSettingsService;
    private TalkManager talkManager;
    private TalkPermissionManager talkPermissionManager;
    private TalkUserHelper talkUserHelper;
    private PageManager pageManager;
    /**
     * Request parameter for the toggle; it is only used together with favorite and a commentId
     * parameter.
     */
    private Long contentId;
    private Boolean favorite;
    /**
     * Built by execute, and null until execute has run.
     */
    private FavoritesWrapper favorites;

    @Override
    public String execute() {
        ConfluenceUser user = getAuthenticatedUser();
        // The same key is used both to change a favourite and to list the favourites.
        String userKey = talkUserHelper.getKey(user);
        Optional<String> commentId = RequestUtil.getCommentIdParam();
        // The toggle runs only when all three parameters are present; otherwise the action just
        // lists.
        if (commentId.isPresent() && contentId != null && favorite != null) {
            AbstractPage page = pageManager.getAbstractPage(contentId);
            // The favourite is tied to the latest version of the page, and the null check carries
            // a missing page through to the error branch.
            page = page == null ? null : page.getLatestVersion();
            Comment comment = page == null ? null : talkManager.getComment(page, commentId.get());
            // A missing page and a refused view share one error message; execution goes on to the
            // list and still returns SUCCESS.
            if (page == null || !talkPermissionManager.hasTalkViewPermission(user, comment, page)) {
                addActionError(getText("talk.favorites.error.permission"));
            } else if (favorite) {
                Space space = page.getSpace();
                // The space id, the comment's last update, the page title and the space name are
                // stored with the favourite, and the list below shows the stored names.
                talkFavoritesService.addFavorite(userKey, commentId.get(), contentId, space.getId(),
                        comment.getLastUpdate(), page.getTitle(), space.getName());
            } else {
                // Removal is keyed by user, comment id and content id, with no permission needed
                // beyond the check above.
                talkFavoritesService.removeFavorite(userKey, commentId.get(), contentId);
            }
        }

        List<FavoritesEntity> entities = new ArrayList<>();
        // The sort order is kept as a string and parsed here; a non-numeric value throws
        // NumberFormatException.
        int order = Integer.parseInt(talkSettingsService.getFavoriteSortOrder(user));
        for (FavoriteTalk talk : talkFavoritesService.get(userKey, order)) {
            // Content ids are stored as strings; unlike the toggle, this uses the page as found,
            // without moving to its latest version.
            AbstractPage page = pageManager.getAbstractPage(Long.parseLong(talk.getContentId()));
            Comment comment = page == null ? null : talkManager.getComment(page, talk.getCommentId());
            // Favourites whose page or comment is gone, or that the user may no longer view, are
            // dropped before paging, so they do not count toward the page total.
            if (comment != null && talkPermissionManager.hasTalkViewPermission(user, comment, page)) {
                FavoritesEntity entity = new FavoritesEntity(talk.getSpaceName(), talk.getPageName(), talk.getContentId(), comment);
                entity.setResolved(comment.getResolved());
                entities.add(entity);
            }
        }
        // Ceiling division: 0 entries gives 0 pages, 10 gives 1 and 11 gives 2.
        int pages = (entities.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        // Clamps the requested page to the range 1 to pages, with 1 winning when pages is 0.
        // Example: 23 entries and page=5 give pages=3 and shown=3. A non-numeric page parameter
        // throws.
        int shown = Math.max(1, Math.min(pages, RequestUtil.getPageParam().map(Integer::parseInt).orElse(1)));
        // Both bounds are capped at the list size: shown=3 of 23 takes indexes 20 to 23, and an
        // empty list gives 0 to 0.
        favorites = new FavoritesWrapper(entities.subList(Math.min(entities.size(), (shown - 1) * PAGE_SIZE),
                Math.min(entities.size(), shown * PAGE_SIZE)), pages, shown);
        return SUCCESS;
    }

    /**
     * A user's own list: only for a logged-in user.
     */
    @Override
    public boolean isPermitted() {
        return getAuthenticatedUser() != null;
    }

    public FavoritesWrapper getFavorites() {
        return favorites;
    }

    public void setContentId(Long contentId) {
        this.contentId = contentId;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public void setTalkFavoritesService(TalkFavoritesService talkFavoritesService) {
        this.talkFavoritesService = talkFavoritesService;
    }

    public void setTalkSettingsService(TalkSettingsService talkSettingsService) {
        this.talkSettingsService = talkSettingsService;
    }

    public void setTalkManager(TalkManager talkManager) {
        this.talkManager = talkManager;
    }

    public void setTalkPermissionManager(TalkPermissionManager talkPermissionManager) {
        this.talkPermissionManager = talkPermissionManager;
    }

    public void setTalkUserHelper(TalkUserHelper talkUserHelper) {
        this.talkUserHelper = talkUserHelper;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }
}
