/*
 * Base for the settings screens: it holds the services they read and answers, on each call,
 * whether features are enabled, available or licensed. Services arrive through the public setters
 * and must all be set before any getter runs, since none is null-checked. Each subclass supplies
 * getOwner, the key under which header and task settings are looked up, and says which features it
 * offers.
 */
package com.norvonex.confluence.handy.macros.action;

import com.atlassian.confluence.user.actions.AbstractUserProfileAction;
import com.norvonex.confluence.handy.macros.diff.PageDiffSettingsManager;
import com.norvonex.confluence.handy.macros.license.LicenseManager;
import com.norvonex.confluence.handy.macros.macro.status.dto.StatusSetDto;
import com.norvonex.confluence.handy.macros.settings.HandyHeaderSettingsService;
import com.norvonex.confluence.handy.macros.settings.HandyTasksSettingsService;

import java.util.List;

public abstract class AbstractSettingsAction extends AbstractUserProfileAction {
    protected PageDiffSettingsManager pageDiffSettingsManager;
    protected HandyHeaderSettingsService handyHeaderSettingsService;
    protected HandyTasksSettingsService handyTasksSettingsService;
    /**
     * Private, unlike the other services, so subclasses reach license state only through
     * isLicensed and isEvalLicense.
     */
    private LicenseManager licenseManager;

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

    @Override
    public String doDefault() {
        return "success";
    }

    /**
     * One method serves every subclass, because the owner key it passes comes from the subclass's
     * getOwner.
     */
    public boolean getHandyHeaderEnabled() {
        return handyHeaderSettingsService.isEnabled(getOwner());
    }

    public boolean getHandyTasksEnabled() {
        return handyTasksSettingsService.isEnabled(getOwner());
    }

    public boolean isLicensed() {
        return licenseManager.isActive();
    }

    public boolean isEvalLicense() {
        return licenseManager.isEvalLicense();
    }

    /**
     * accessModeService is inherited from the Confluence superclass, not set by this class.
     */
    public boolean isReadOnlyMode() {
        return accessModeService.isReadOnlyAccessModeEnabled();
    }

    public abstract String getOwnerType();

    public abstract boolean isDiffAvailable();

    public abstract boolean isHeaderAvailable();

    public abstract boolean isTasksAvailable();

    public abstract boolean isPageStatusAvailable();

    /**
     * Owner key handed to the header and task services; subclasses build it from getOwnerType.
     */
    public abstract String getOwner();

    public abstract boolean getPageDiffEnabled();

    public abstract List<StatusSetDto> getStatusSets();
}
