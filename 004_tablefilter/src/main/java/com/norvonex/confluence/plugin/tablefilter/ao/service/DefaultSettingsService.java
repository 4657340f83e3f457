/*
 * Keeps plugin settings as key/value rows through Active Objects. set and getOrSet both act on the
 * first row find returns, so any extra rows for the same key are never read or written. The
 * per-user feature-discovery flag and the analytics switch are plain set calls on a derived or
 * fixed key.
 */
package com.norvonex.confluence.plugin.tablefilter.ao.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.plugin.tablefilter.ao.entity.SettingsEntity;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Query;

/**
 * Key-value settings stored in SettingsEntity rows; per-user keys append the user name to a prefix.
 */
public class DefaultSettingsService implements SettingsService {

    public static final String GOOGLE_ANALYTICS_KEY = "google-analytics";

    /**
     * Prefix for per-user keys: saveFDVersion appends the user name, so user "bob" gets the key
     * "feature-discovery-bob".
     */
    private static final String FEATURE_DISCOVERY_KEY = "feature-discovery-";
    private static final String FEATURE_DISCOVERY_VERSION = "1";

    private ActiveObjects ao;

    public DefaultSettingsService(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public List<SettingsEntity> find(String key) {
        // Matches the KEY column exactly. No match gives an empty array, which becomes an empty
        // fixed-size list.
        return Arrays.asList(ao.find(SettingsEntity.class, Query.select().where("KEY = ?", key)));
    }

    @Override
    public void set(String key, String value) {
        List<SettingsEntity> entities = find(key);
        SettingsEntity entity;
        // Only a new row needs its key set; an existing row keeps its key and only its value
        // changes.
        if (entities.isEmpty()) {
            entity = ao.create(SettingsEntity.class);
            entity.setKey(key);
        } else {
            entity = entities.get(0);
        }
        entity.setValue(value);
        // Without save, the new value stays on the entity object and is not written to the table.
        entity.save();
    }

    @Override
    public String getOrSet(String key, String valueIfAbsent) {
        List<SettingsEntity> entities = find(key);
        // A stored row wins even when its value is null. The default is written only when no row
        // exists.
        if (!entities.isEmpty()) {
            return entities.get(0).getValue();
        }
        set(key, valueIfAbsent);
        return valueIfAbsent;
    }

    @Override
    public void saveFDVersion(String userName) {
        set(FEATURE_DISCOVERY_KEY + userName, FEATURE_DISCOVERY_VERSION);
    }

    @Override
    public void setGoogleAnalyticsAccess(String enable) {
        set(GOOGLE_ANALYTICS_KEY, enable);
    }
}
