/*
 * Declares read-only lookups of favourites by user, space, page, comment or all three together.
 */
package com.norvonex.confluence.talk.ao.dao;

import com.norvonex.confluence.talk.ao.entity.TalkFavorites;

import java.util.List;

public interface TalkFavouriteDao {

    /**
     * In the shown implementation, 0 sorts by comment update time and 1 by space then page name.
     */
    List<TalkFavorites> findByUserKey(String userKey, int orderBy);
    List<TalkFavorites> findBySpaceId(Long spaceId);
    List<TalkFavorites> findByPageId(Long pageId);
    List<TalkFavorites> findByCommentId(String commentId);
    List<TalkFavorites> findEntities(String userKey, String commentId, Long pageId);
}
