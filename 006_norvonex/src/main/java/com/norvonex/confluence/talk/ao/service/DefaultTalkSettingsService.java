/*
 * Stores user, space and global settings as key/value rows in TalkSettingsEntity, read and written
 * through findEntities and set. Per-user keys join a prefix with the user's key, and space keys
 * join a prefix with the lowercased space key. Booleans are saved as the strings "true" and
 * "false", and an absent row means the default. The "should show" checks look only at whether a
 * row exists, so any stored value hides the prompt. Enabling or disabling Google Analytics is
 * limited to Confluence admins.
 */
package com.norvonex.confluence.talk.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.talk.ao.entity.TalkSettingsEntity;
import com.norvonex.confluence.talk.manager.TalkPermissionManager;
import com.norvonex.confluence.talk.manager.TalkUserHelper;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultTalkSettingsService implements TalkSettingsService {

    private static final String FAVORITE_ORDER = "favorite-order-";
    private static final String INSERT_SETTING = "insert-";
    private static final String VIEW_SETTING = "view-";

    private static final String FEATURE_DISCOVERY_KEY = "feature-discovery-";
    private static final String FAVORITE_FD_KEY = "favorite-feature-discovery-";
    /**
     * shouldShowFD compares the stored value to this string, so a user who saved version "5" sees
     * the feature discovery again.
     */
    private static final String FEATURE_DISCOVERY_VERSION = "6";

    private static final String CREATE_PAGE_REVISIONS = "revisions-";

    private static final String GOOGLE_ANALYTICS = "google-analytics";

    private static final String TASKS_FEATURE_DISCOVERY_KEY = "tasks-feature-discovery";
    private static final String SHOW_TASKS_IN_PROFILE = "show-tasks-in-profile";

    /**
     * A global key with no user suffix; its value must parse as an integer.
     */
    public static final String TALK_ID_GAP = "id-gap";

    private ActiveObjects ao;

    private TalkUserHelper userHelper;
    private TalkPermissionManager talkPermissionManager;

    public DefaultTalkSettingsService(ActiveObjects ao, TalkUserHelper userHelper,
                                      TalkPermissionManager talkPermissionManager) {
        this.ao = ao;
        this.userHelper = userHelper;
        this.talkPermissionManager = talkPermissionManager;
    }

    @Override
    public String getFavoriteSortOrder(ConfluenceUser user) {
        List<TalkSettingsEntity> entities = findEntities(FAVORITE_ORDER + userHelper.getKey(user));
        // Returns "2" when the user has no stored order.
        return entities.isEmpty() ? "2" : entities.get(0).getValue();
    }

    @Override
    public void setFavoriteSortOrder(ConfluenceUser user, String order) {
        set(FAVORITE_ORDER + userHelper.getKey(user), order);
    }

    @Override
    public boolean shouldShowFavFD(ConfluenceUser user) {
        List<TalkSettingsEntity> entities = findEntities(FAVORITE_FD_KEY + userHelper.getKey(user));
        // True until saveFavFD writes any row; the stored value is never read.
        return entities.isEmpty();
    }

    @Override
    public boolean shouldShowTaskFeatureDiscovery(ConfluenceUser user) {
        List<TalkSettingsEntity> entities = findEntities(TASKS_FEATURE_DISCOVERY_KEY + userHelper.getKey(user));
        return entities.isEmpty();
    }

    @Override
    public void disableTasksFeatureDiscovery(ConfluenceUser user) {
        set(TASKS_FEATURE_DISCOVERY_KEY + userHelper.getKey(user), true);
    }

    @Override
    public boolean shouldShowTasksInProfile(ConfluenceUser user) {
        List<TalkSettingsEntity> entities = findEntities(SHOW_TASKS_IN_PROFILE + userHelper.getKey(user));
        return entities.isEmpty();
    }

    @Override
    public void disableShowTasksInProfile(ConfluenceUser user) {
        set(SHOW_TASKS_IN_PROFILE + userHelper.getKey(user), true);
    }

    @Override
    public void saveFavFD(ConfluenceUser user) {
        set(FAVORITE_FD_KEY + userHelper.getKey(user), true);
    }

    @Override
    public boolean shouldShowFD(ConfluenceUser user) {
        List<TalkSettingsEntity> entities = findEntities(FEATURE_DISCOVERY_KEY + userHelper.getKey(user));
        return entities.isEmpty() || !FEATURE_DISCOVERY_VERSION.equals(entities.get(0).getValue());
    }

    @Override
    public void saveFDVersion(ConfluenceUser user) {
        set(FEATURE_DISCOVERY_KEY + userHelper.getKey(user), FEATURE_DISCOVERY_VERSION);
    }

    @Override
    public boolean isViewEnabled(ConfluenceUser user) {
        return isEnabled(VIEW_SETTING + userHelper.getKey(user), true);
    }

    @Override
    public void setView(ConfluenceUser user, boolean value) {
        set(VIEW_SETTING + userHelper.getKey(user), value);
    }

    @Override
    public boolean isRevisionsEnabled(String spaceKey) {
        // Lowercasing makes "DOC" and "doc" share one setting; a null space key throws.
        return isEnabled(CREATE_PAGE_REVISIONS + spaceKey.toLowerCase(), true);
    }

    @Override
    public void setRevisionsEnabled(String spaceKey, boolean value) {
        set(CREATE_PAGE_REVISIONS + spaceKey.toLowerCase(), value);
    }

    @Override
    public boolean isInsertEnabled(ConfluenceUser user) {
        return isEnabled(INSERT_SETTING + userHelper.getKey(user), false);
    }

    private boolean isEnabled(String key, boolean defaultValue) {
        List<TalkSettingsEntity> entities = findEntities(key);
        // Boolean.parseBoolean gives false for any stored text other than "true", ignoring case,
        // so only a missing row yields defaultValue.
        return entities.isEmpty() ? defaultValue : Boolean.parseBoolean(entities.get(0).getValue());
    }

    @Override
    public void setInsert(ConfluenceUser user, boolean value) {
        set(INSERT_SETTING + userHelper.getKey(user), value);
    }

    @Override
    public Integer getTalkIdGap() {
        List<TalkSettingsEntity> entities = findEntities(TALK_ID_GAP);
        // Defaults to 1 when unset; a non-numeric stored value throws NumberFormatException.
        return entities.isEmpty() ? 1 : Integer.parseInt(entities.get(0).getValue());
    }

    @Override
    public void enableGoogleAnalytics() {
        // The admin check comes before the write, so a non-admin call stores nothing and throws.
        if (talkPermissionManager.isCurrentUserConfluenceAdmin()) {
            set(GOOGLE_ANALYTICS, true);
        } else {
            throw new RuntimeException("Only confluence admin can enable GA");
        }
    }

    @Override
    public void disableGoogleAnalytics() {
        if (talkPermissionManager.isCurrentUserConfluenceAdmin()) {
            set(GOOGLE_ANALYTICS, false);
        } else {
            throw new RuntimeException("Only confluence admin can disable GA");
        }
    }

    @Override
    public boolean isGoogleAnalyticsEnabled() {
        return isEnabled(GOOGLE_ANALYTICS, false);
    }

    @Override
    public boolean isGoogleAnalyticsDialogEnabled() {
        // True only while no row exists, so once either enable or disable has run, this stays
        // false whatever the value.
        List<TalkSettingsEntity> entities = findEntities(GOOGLE_ANALYTICS);
        return entities.isEmpty();
    }

    private void set(String key, boolean value) {
        set(key, String.valueOf(value));
    }

    private void set(String key, String value) {
        // Upsert: reuses the first matching row, or creates one and sets its key, then writes the
        // value.
        List<TalkSettingsEntity> entities = findEntities(key);
        TalkSettingsEntity entity;
        if (entities.isEmpty()) {
            entity = ao.create(TalkSettingsEntity.class);
            entity.setKey(key);
        } else {
            entity = entities.get(0);
        }
        entity.setValue(value);
        entity.save();
    }

    private List<TalkSettingsEntity> findEntities(String key) {
        // Returns every row with the exact key; readers use only the first.
        TalkSettingsEntity[] talkSettingsEntities = ao.find(TalkSettingsEntity.class, Query.select()
                .where("KEY = ?", key));
        return Stream.of(talkSettingsEntities).collect(Collectors.toList());
    }
}
