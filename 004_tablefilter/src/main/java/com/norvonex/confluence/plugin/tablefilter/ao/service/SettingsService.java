package com.norvonex.confluence.plugin.tablefilter.ao.service;

import com.norvonex.confluence.plugin.tablefilter.ao.entity.SettingsEntity;

import java.util.List;

public interface SettingsService {
    List<SettingsEntity> find(String key);

    void set(String key, String value);

    /**
     * Returns the stored value, storing valueIfAbsent first when there is none.
     */
    String getOrSet(String key, String valueIfAbsent);

    /**
     * Stores the current feature-discovery version under a key made from the user name.
     */
    void saveFDVersion(String userName);

    void setGoogleAnalyticsAccess(String enable);
}
