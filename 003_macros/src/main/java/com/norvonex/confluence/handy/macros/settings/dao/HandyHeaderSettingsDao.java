/*
 * Declares finding a header settings entity by owner key and creating a blank one, with
 * ActiveObjects running each call in a transaction.
 */
package com.norvonex.confluence.handy.macros.settings.dao;

import com.atlassian.activeobjects.tx.Transactional;
import com.norvonex.confluence.handy.macros.settings.dao.activeobjects.HandyHeaderSettingsEntity;

import java.util.Optional;

@Transactional
public interface HandyHeaderSettingsDao {
    Optional<HandyHeaderSettingsEntity> findHandyHeaderSettingsEntityByKey(String key);

    HandyHeaderSettingsEntity createHandyHeaderSettingsEntity();
}
