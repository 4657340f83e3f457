/*
 * Stores header settings through ActiveObjects: lookup queries the owner column and wraps at most
 * one row in an Optional, and creation inserts an empty row.
 */
package com.norvonex.confluence.handy.macros.settings.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.handy.macros.settings.dao.HandyHeaderSettingsDao;
import com.norvonex.confluence.handy.macros.settings.dao.activeobjects.HandyHeaderSettingsEntity;

import java.util.Optional;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultHandyHeaderSettingsDao implements HandyHeaderSettingsDao {

    private final ActiveObjects ao;

    public DefaultHandyHeaderSettingsDao(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public Optional<HandyHeaderSettingsEntity> findHandyHeaderSettingsEntityByKey(String key) {
        // The key is bound as a query parameter, and limit(1) caps the result at one row.
        Query query = Query.select().where("OWNER = ?", key).limit(1);
        // find returns an array that is empty when nothing matches, which becomes Optional.empty.
        final HandyHeaderSettingsEntity[] result = ao.find(HandyHeaderSettingsEntity.class, query);
        if (result.length == 0) {
            return Optional.empty();
        }
        return Optional.of(result[0]);
    }

    @Override
    public HandyHeaderSettingsEntity createHandyHeaderSettingsEntity() {
        // create inserts the row at once; its owner and enabled values are set by the caller, then
        // written by save.
        return ao.create(HandyHeaderSettingsEntity.class);
    }
}
