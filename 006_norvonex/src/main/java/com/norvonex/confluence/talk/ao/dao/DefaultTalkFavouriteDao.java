/*
 * Reads favourite rows by user, space, page or comment, each through one Active Objects find whose
 * result array is copied into a List. Column names are kept as constants so the WHERE and ORDER BY
 * strings share one spelling. Only findByUserKey sorts its results; the other finders leave order
 * to the database. No method here writes data.
 */
package com.norvonex.confluence.talk.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.talk.ao.entity.TalkFavorites;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultTalkFavouriteDao implements TalkFavouriteDao {

    /**
     * Column names used inside raw query strings; a typo here surfaces only when the query runs.
     */
    private static final String PAGE_NAME = "PAGE_NAME";
    private static final String SPACE_NAME = "SPACE_NAME";
    private static final String COMMENT_UPDATED = "COMMENT_UPDATED";
    private static final String USER_KEY = "USER_KEY";
    private static final String SPACE_ID = "SPACE_ID";
    private static final String PAGE_ID = "PAGE_ID";
    private static final String COMMENT_ID = "COMMENT_ID";
    private ActiveObjects ao;

    public DefaultTalkFavouriteDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public List<TalkFavorites> findByUserKey(String userKey, int order) {
        // Fallback sort by descending ID; any order value other than 0 or 1, for example 2 or -1,
        // keeps it because the switch has no default branch.
        String orderBy = "ID DESC";
        switch (order) {
            case 0:
                // Order 0 puts the most recently updated comment first.
                orderBy = COMMENT_UPDATED + " DESC";
                break;
            case 1:
                // Order 1 sorts alphabetically by space name, then by page name within each space.
                orderBy = SPACE_NAME + " ASC, " + PAGE_NAME + " ASC";
                break;
        }
        // Stream.of on the returned array yields its elements, so an empty result becomes an empty
        // list rather than null.
        return Stream.of(
                ao.find(TalkFavorites.class,
                        Query.select()
                                .where(USER_KEY + " = ?", userKey)
                                .order(orderBy)
                )
        ).collect(Collectors.toList());
    }

    @Override
    public List<TalkFavorites> findBySpaceId(Long spaceId) {
        return Stream.of(
                ao.find(TalkFavorites.class,
                        Query.select()
                                .where(SPACE_ID + " = ?", spaceId)
                )
        ).collect(Collectors.toList());
    }

    @Override
    public List<TalkFavorites> findByPageId(Long pageId) {
        return Stream.of(
                ao.find(TalkFavorites.class,
                        Query.select()
                                .where(PAGE_ID + " = ?", pageId)
                )
        ).collect(Collectors.toList());
    }

    @Override
    public List<TalkFavorites> findByCommentId(String commentId) {
        return Stream.of(
                ao.find(TalkFavorites.class,
                        Query.select()
                                .where(COMMENT_ID + " = ?", commentId)
                )
        ).collect(Collectors.toList());
    }

    @Override
    public List<TalkFavorites> findEntities(String userKey, String commentId, Long pageId) {
        // All three values must match together. With limit(1) the list holds at most one
        // favourite, and an empty list means the user has no such favourite.
        return Stream.of(
                ao.find(
                        TalkFavorites.class,
                        Query.select()
                                .where(USER_KEY + " = ? AND " + COMMENT_ID + " = ? AND " + PAGE_ID + " = ?", userKey,commentId,pageId)
                                .limit(1)
                )
        ).collect(Collectors.toList());
    }
}
