/*
 * Reacts to Confluence space, page and blog post update events, registering itself with the event
 * publisher when the Spring bean is initialised and unregistering when it is destroyed. When a
 * title changes, it pushes the new title into the favorites service. Every page or blog post
 * update also evicts the page from the reindexation cache.
 */
package com.norvonex.confluence.talk.event;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.space.SpaceUpdateEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.norvonex.confluence.talk.cache.PageReindexationCacheManager;
import com.norvonex.confluence.talk.service.TalkFavoritesService;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class TalkConfluenceEventListener implements InitializingBean, DisposableBean {
    private TalkFavoritesService favoritesService;
    private PageReindexationCacheManager cacheManager;
    private EventPublisher eventPublisher;

    public TalkConfluenceEventListener(TalkFavoritesService favoritesService, PageReindexationCacheManager cacheManager, EventPublisher eventPublisher) {
        this.favoritesService = favoritesService;
        this.cacheManager = cacheManager;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void destroy() throws Exception {
        // Unregistering on bean shutdown stops a disposed instance from still receiving events.
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // This registration is what routes events to the @EventListener methods; without it none
        // of the handlers below fire.
        eventPublisher.register(this);
    }

    @EventListener
    public void handleSpaceUpdateEvent(SpaceUpdateEvent spaceUpdateEvent) {
        Space space = spaceUpdateEvent.getSpace();
        Space originalSpace = spaceUpdateEvent.getOriginalSpace();
        // The original space can be null, and then nothing is updated. Favorites are touched only
        // when the display title actually differs.
        if (originalSpace != null && !originalSpace.getDisplayTitle().equals(space.getDisplayTitle())) {
            favoritesService.updateFavoriteSpace(space.getId(), space.getDisplayTitle());
        }
    }

    @EventListener
    public void handlePageUpdateEvent(PageUpdateEvent pageUpdateEvent) {
        updatePage(pageUpdateEvent.getOriginalPage());
    }

    @EventListener
    public void handleBlogPostUpdateEvent(BlogPostUpdateEvent blogPostUpdateEvent) {
        updatePage(blogPostUpdateEvent.getOriginalBlogPost());
    }

    /**
     * This path is shared by page and blog post updates. A null original is ignored.
     */
    private void updatePage(AbstractPage original) {
        if (original != null) {
            // The latest version of the original stands for the page as it is now, and its id is
            // the key for both the cache and the favorites.
            AbstractPage page = original.getLatestVersion();
            // Cache eviction happens on every update, before the title check, so content changes
            // with an unchanged title still clear the entry.
            cacheManager.remove(page.getId());
            if (!original.getDisplayTitle().equals(page.getDisplayTitle())) {
                favoritesService.updateFavorite(page.getId(), page.getDisplayTitle());
            }
        }
    }
}
