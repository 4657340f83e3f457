/*
 * Declares the settings operations as Active Objects transactions: per-user prompts and display
 * flags, per-space revision flags, the global talk id gap, and the Google Analytics flag. Getters
 * return defaults when nothing is stored, and the setters insert or overwrite one value for each
 * key.
 */
package com.norvonex.confluence.talk.ao.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.atlassian.confluence.user.ConfluenceUser;

@Transactional
public interface TalkSettingsService {

    String getFavoriteSortOrder(ConfluenceUser user);

    void setFavoriteSortOrder(ConfluenceUser user, String order);

    boolean shouldShowFavFD(ConfluenceUser user);

    boolean shouldShowTaskFeatureDiscovery(ConfluenceUser user);

    void disableTasksFeatureDiscovery(ConfluenceUser user);

    boolean shouldShowTasksInProfile(ConfluenceUser user);

    void disableShowTasksInProfile(ConfluenceUser user);

    void saveFavFD(ConfluenceUser user);

    boolean shouldShowFD(ConfluenceUser user);

    void saveFDVersion(ConfluenceUser user);


    boolean isViewEnabled(ConfluenceUser user);

    void setView(ConfluenceUser user, boolean value);


    boolean isRevisionsEnabled(String spaceKey);

    void setRevisionsEnabled(String spaceKey, boolean value);


    boolean isInsertEnabled(ConfluenceUser user);

    void setInsert(ConfluenceUser user, boolean value);

    /**
     * The offset added to a new comment's numeric record ID to form its generated talk id.
     */
    Integer getTalkIdGap();


    void enableGoogleAnalytics();

    void disableGoogleAnalytics();

    boolean isGoogleAnalyticsEnabled();

    boolean isGoogleAnalyticsDialogEnabled();

}
