/*
 * Settings screen for one space. It is built on Confluence's space admin action rather than
 * AbstractSettingsAction, so it carries its own copies of the same service fields, setters and
 * getters. The owner key is "space:" followed by the space key. Each feature counts as available
 * only when it is enabled at the global level, except page status, which is never offered here.
 * Services arrive through the setters and must be set before any getter runs.
 */
package com.norvonex.confluence.handy.macros.action;

import com.atlassian.confluence.spaces.actions.SpaceAdminAction;
import com.norvonex.confluence.handy.macros.diff.PageDiffSettingsManager;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.macro.status.StatusSetManager;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;
import com.norvonex.confluence.handy.macros.settings.HandyHeaderSettingsService;
import com.norvonex.confluence.handy.macros.settings.HandyTasksSettingsService;

import java.util.List;

public class SpaceSettingsAction extends SpaceAdminAction {
    private StatusSetManager statusSetManager;
    protected PageDiffSettingsManager pageDiffSettingsManager;
    protected HandyHeaderSettingsService handyHeaderSettingsService;
    protected HandyTasksSettingsService handyTasksSettingsService;
    private LicenseManager licenseManager;

    public void setStatusSetManager(final StatusSetManager statusSetManager) {
        this.statusSetManager = statusSetManager;
    }

    public void setPageDiffSettingsManager(final PageDiffSettingsManager pageDiffSettingsManager) {
        this.pageDiffSettingsManager = pageDiffSettingsManager;
    }

    public void setHandyHeaderSettingsService(HandyHeaderSettingsService handyHeaderSettingsService) {
        this.handyHeaderSettingsService = handyHeaderSettingsService;
    }

    public void setHandyTasksSettingsService(HandyTasksSettingsService handyTasksSettingsService) {
        this.handyTasksSettingsService = handyTasksSettingsService;
    }

    public void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * Always returns success; the getters read the values when they are called.
     */
    public String doDefault() {
        return "success";
    }

    /**
     * Status sets are looked up by the bare space key, not by the prefixed owner key.
     */
    public List<StatusSetDto> getStatusSets() {
        return statusSetManager.getSpaceStatusSets(getSpaceKey());
    }

    public Boolean getPageDiffEnabled() {
        return pageDiffSettingsManager.isEnabledForSpace(getSpaceKey());
    }

    /**
     * Reads the header flag stored under this space's owner key; getHandyTasksEnabled does the
     * same for tasks.
     */
    public boolean getHandyHeaderEnabled() {
        return handyHeaderSettingsService.isEnabled(getOwner());
    }

    public Boolean getHandyTasksEnabled() {
        return handyTasksSettingsService.isEnabled(getOwner());
    }

    public boolean isLicensed() {
        return licenseManager.isActive();
    }

    public boolean isEvalLicense() {
        return licenseManager.isEvalLicense();
    }

    /**
     * accessModeService is inherited from SpaceAdminAction.
     */
    public boolean isReadOnlyMode() {
        return accessModeService.isReadOnlyAccessModeEnabled();
    }

    public String getOwnerType() {
        return "space:";
    }

    /**
     * Availability follows the site-wide settings: diff from the global flag, and header and tasks
     * from the same "global" owner key that GlobalSettingsAction uses.
     */
    public Boolean isDiffAvailable() {
        return pageDiffSettingsManager.isEnabledGlobally();
    }

    public boolean isHeaderAvailable() {
        return handyHeaderSettingsService.isEnabled("global");
    }

    public Boolean isTasksAvailable() {
        return handyTasksSettingsService.isEnabled("global");
    }

    /**
     * Page status is never offered on the space screen, whatever the global setting.
     */
    public boolean isPageStatusAvailable() {
        return false;
    }

    /**
     * The prefix keeps space owners apart from the "global" and "user:" owners; for example, space
     * key DOC gives "space:DOC".
     */
    public String getOwner() {
        return getOwnerType() + getSpaceKey();
    }
}
