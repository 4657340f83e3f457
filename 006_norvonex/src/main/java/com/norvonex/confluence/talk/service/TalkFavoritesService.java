/*
 * Contract for user favourites, run in Active Objects transactions: listing by user and order,
 * adding, removing, and refreshing the cached update time, page name or space name on stored
 * favourites.
 */
package com.norvonex.confluence.talk.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.talk.entity.FavoriteTalk;

import java.util.List;

@Transactional
public interface TalkFavoritesService {

    List<FavoriteTalk> get(String userKey, int order);

    void addFavorite(String userKey, String commentId, Long pageId, Long spaceId, Long updated, String pageName, String spaceName);

    void removeFavorite(String userKey, String commentId, Long pageId);

    void updateFavorite(String commentId, Long updated);

    /**
     * This overload differs from the one above only by argument types: a Long page id with a page
     * name, not a comment id with a time.
     */
    void updateFavorite(Long pageId, String pageName);

    void updateFavoriteSpace(Long spaceId, String spaceName);
}
