/*
 * Declares lookup of a tasks settings entity by owner key and creation of an empty one, each call
 * run in an ActiveObjects transaction.
 */
package com.norvonex.confluence.handy.macros.settings.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.handy.macros.settings.dao.activeobjects.HandyTasksSettingsEntity;

import java.util.Optional;

@Transactional
public interface HandyTasksSettingsDao {
    Optional<HandyTasksSettingsEntity> findHandyTasksSettingsEntityByKey(String key);

    HandyTasksSettingsEntity createHandyTasksSettingsEntity();
}
