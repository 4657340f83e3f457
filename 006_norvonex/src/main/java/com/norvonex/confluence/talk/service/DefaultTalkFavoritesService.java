/*
 * Stores each user's favourite comments in an Active Objects table and keeps the cached page name,
 * space name and comment update time on those rows current. Reads go through TalkFavouriteDao and
 * turn each TalkFavorites row into a FavoriteTalk, while creates and deletes use ActiveObjects
 * directly with the column names held in the constants. addFavorite and removeFavorite both look
 * rows up by user key, comment id and page id, so adding an existing favourite does nothing and
 * removing a missing one does nothing. The three update methods rewrite one column on every row
 * that matches a comment, a page or a space.
 */
package com.norvonex.confluence.talk.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.talk.ao.dao.TalkFavouriteDao;
import com.norvonex.confluence.talk.ao.entity.TalkFavorites;
import com.norvonex.confluence.talk.entity.FavoriteTalk;

import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

import org.springframework.stereotype.Component;

@Component
public class DefaultTalkFavoritesService implements TalkFavoritesService {

    /**
     * Column names passed to DBParam when a row is created; each must match a column of the
     * TalkFavorites table or the insert fails.
     */
    private static final String USER_KEY = "USER_KEY";
    private static final String COMMENT_ID = "COMMENT_ID";
    private static final String PAGE_ID = "PAGE_ID";
    private static final String SPACE_ID = "SPACE_ID";
    private static final String PAGE_NAME = "PAGE_NAME";
    private static final String SPACE_NAME = "SPACE_NAME";
    private static final String COMMENT_UPDATED = "COMMENT_UPDATED";

    private ActiveObjects ao;
    private TalkFavouriteDao talkFavouriteDao;

    public DefaultTalkFavoritesService(ActiveObjects ao, TalkFavouriteDao talkFavouriteDao) {
        this.ao = ao;
        this.talkFavouriteDao = talkFavouriteDao;
    }

    @Override
    public List<FavoriteTalk> get(String userKey, int order) {
        return talkFavouriteDao.findByUserKey(userKey, order).stream()
                .map(this::getDto)
                .collect(Collectors.toList());
    }

    @Override
    public void addFavorite(String userKey, String commentId, Long pageId, Long spaceId, Long updated, String pageName, String spaceName) {
        // Insert happens only when no row exists for this user, comment and page, so calling this
        // twice still leaves one favourite.
        List<TalkFavorites> entities = talkFavouriteDao.findEntities(userKey, commentId, pageId);

        if (entities.isEmpty()) {
            ao.create(TalkFavorites.class,
                    new DBParam(USER_KEY, userKey),
                    new DBParam(COMMENT_ID, commentId),
                    new DBParam(PAGE_ID, pageId),
                    new DBParam(SPACE_ID, spaceId),
                    new DBParam(COMMENT_UPDATED, updated),
                    new DBParam(SPACE_NAME, spaceName),
                    new DBParam(PAGE_NAME, pageName)
            );
        }
    }

    @Override
    public void removeFavorite(String userKey, String commentId, Long pageId) {
        List<TalkFavorites> entities = talkFavouriteDao.findEntities(userKey, commentId, pageId);
        if (!entities.isEmpty()) {
            // Only the first matching row is deleted; if several rows matched, the others stay.
            ao.delete(new RawEntity[]{entities.get(0)});
        }
    }

    @Override
    public void updateFavorite(String commentId, Long updated) {
        List<TalkFavorites> entities = talkFavouriteDao.findByCommentId(commentId);

        // Every favourite of this comment, across all users, gets the new time, and each row is
        // saved on its own.
        for (TalkFavorites entity: entities) {
            entity.setCommentUpdated(updated);
            entity.save();
        }
    }

    @Override
    public void updateFavorite(Long pageId, String pageName) {
        List<TalkFavorites> entities = talkFavouriteDao.findByPageId(pageId);

        for (TalkFavorites entity: entities) {
            entity.setPageName(pageName);
            entity.save();
        }
    }

    @Override
    public void updateFavoriteSpace(Long spaceId, String spaceName) {
        List<TalkFavorites> entities = talkFavouriteDao.findBySpaceId(spaceId);

        for (TalkFavorites entity: entities) {
            entity.setSpaceName(spaceName);
            entity.save();
        }
    }

    /**
     * Only comment id, page id (as text), page name and space name reach the DTO; the space id,
     * update time and user key stay in the table, and the page id must be non-null for toString.
     */
    private FavoriteTalk getDto(TalkFavorites entity) {
        return new FavoriteTalk(
                entity.getCommentId(),
                entity.getPageId().toString(),
                entity.getPageName(),
                entity.getSpaceName()
            );
    }

}
