/*
 * Personal settings screen for the logged-in user. Its owner key is "user:" plus the user key,
 * while status sets and the diff flag are fetched by the bare user key. Features count as
 * available only when they are enabled globally, and page status is never offered. Every getter
 * that reads the user assumes someone is logged in.
 */
package com.norvonex.confluence.handy.macros.action;

import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetManager;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;

import java.util.List;

public class UserSettingsAction extends AbstractSettingsAction {
    private StatusSetManager statusSetManager;

    @Override
    public String getOwnerType() {
        return "user:";
    }

    @Override
    public boolean isDiffAvailable() {
        return pageDiffSettingsManager.isEnabledGlobally();
    }

    @Override
    public boolean isHeaderAvailable() {
        return handyHeaderSettingsService.isEnabled("global");
    }

    @Override
    public boolean isTasksAvailable() {
        return handyTasksSettingsService.isEnabled("global");
    }

    @Override
    public boolean isPageStatusAvailable() {
        return false;
    }

    @Override
    public String getOwner() {
        // For user key abc123 this gives "user:abc123"; the prefix separates user owners from
        // space and global ones.
        return getOwnerType() + getAuthenticatedUser().getKey().getStringValue();
    }

    @Override
    public List<StatusSetDto> getStatusSets() {
        // Personal status sets use the key without the "user:" prefix.
        String authenticatedUserKey = getAuthenticatedUserKey();
        return statusSetManager.getPersonalStatusSets(authenticatedUserKey);
    }

    @Override
    public boolean getPageDiffEnabled() {
        String confluenceUserKey = getAuthenticatedUser().getKey().getStringValue();
        return pageDiffSettingsManager.isEnabledForUser(confluenceUserKey);
    }

    public void setStatusSetManager(final StatusSetManager statusSetManager) {
        this.statusSetManager = statusSetManager;
    }

    /**
     * Same lookup as in getOwner and getPageDiffEnabled, without the prefix.
     */
    private String getAuthenticatedUserKey() {
        ConfluenceUser authenticatedUser = getAuthenticatedUser();
        return authenticatedUser.getKey().getStringValue();
    }
}
