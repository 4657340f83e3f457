/*
 * Turns each scope into an owner key through ConfigLevels and asks the DAO whether that owner is
 * enabled, adding no logic of its own. Global, space and user switches are read independently
 * here, so any combining of the three levels happens in callers.
 */
package com.norvonex.confluence.handy.macros.diff.impl;

import com.norvonex.confluence.handy.macros.diff.PageDiffSettingsManager;
import com.norvonex.confluence.handy.macros.diff.dao.PageDiffSettingsDao;
import com.norvonex.confluence.handy.macros.util.ConfigLevels;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The diff switch per owner: "global", "space:KEY" or "user:KEY"; an owner with no setting reads
 * as enabled.
 */
@Component
@RequiredArgsConstructor
public class DefaultPageDiffSettingsManager implements PageDiffSettingsManager {
    private final PageDiffSettingsDao pageDiffSettingsDao;

    @Override
    public boolean isEnabledGlobally() {
        return pageDiffSettingsDao.isEnabled(ConfigLevels.GLOBAL_SETTINGS);
    }

    @Override
    public boolean isEnabledForSpace(String spaceKey) {
        return pageDiffSettingsDao.isEnabled(ConfigLevels.getSpaceSettingsKey(spaceKey));
    }

    @Override
    public boolean isEnabledForUser(String userKey) {
        return pageDiffSettingsDao.isEnabled(ConfigLevels.getPersonalSettingsKey(userKey));
    }

    /**
     * The owner goes to the DAO unchanged, so it must already have the form the ConfigLevels
     * helpers build; a differently written key is stored but never read by the three isEnabled
     * methods.
     */
    @Override
    public void setEnabled(String owner, boolean enabled) {
        pageDiffSettingsDao.setEnabled(owner, enabled);
    }
}
