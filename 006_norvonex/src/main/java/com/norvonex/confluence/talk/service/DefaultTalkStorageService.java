/*
 * Keeps string values under string keys in the TalkRecordEntity table. get returns the stored
 * value or null when the key is absent, and set updates the row for the key or creates one. Both
 * go through findEntities, which returns at most one row.
 */
package com.norvonex.confluence.talk.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.talk.ao.entity.TalkRecordEntity;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultTalkStorageService implements TalkStorageService {

    private ActiveObjects ao;

    public DefaultTalkStorageService(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public String get(String key) {
        List<TalkRecordEntity> entities = findEntities(key);
        return entities.isEmpty() ? null : entities.get(0).getValue();
    }

    @Override
    public void set(String key, String value) {
        List<TalkRecordEntity> entities = findEntities(key);
        TalkRecordEntity entity;

        if (entities.isEmpty()) {
            // A new row starts without columns; the key set next is written by the save at the end
            // together with the value.
            entity = ao.create(TalkRecordEntity.class, new DBParam[0]);
            entity.setKey(key);
        } else {
            entity = entities.get(0);
        }

        entity.setValue(value);
        entity.save();
    }

    private List<TalkRecordEntity> findEntities(String key) {
        // The array from find is turned into a list so callers can test isEmpty and take get(0);
        // limit(1) keeps it to one row.
        return Stream.of(ao.find(TalkRecordEntity.class, Query.select().where("KEY = ?", key).limit(1))).collect(Collectors.toList());
    }

}
