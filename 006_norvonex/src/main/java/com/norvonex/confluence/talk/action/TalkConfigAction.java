/*
 * Backs the plugin's license configuration screen: doView and doDefault display it, with doView
 * read-only, and doLicense saves a submitted key. Each action method sets the selected tab and
 * edit mode that the page reads through the getters. It adds an action error when the license is
 * inactive or the save fails. The license manager must be set through its setter before any action
 * method runs, because each of them calls it.
 */
package com.norvonex.confluence.talk.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.FormAware;
import com.norvonex.confluence.talk.license.TalkLicense;
import com.norvonex.confluence.talk.license.TalkLicenseManager;

import java.io.UnsupportedEncodingException;

public class TalkConfigAction extends ConfluenceActionSupport implements FormAware {
    private TalkLicenseManager talkLicenseManager;
    private String licenseKey;

    /**
     * Starts true, so a request handled only by doDefault renders the editable form; doView and
     * doLicense switch it off.
     */
    private boolean editMode = true;
    private ConfigurationTab selectedTab;

    public static final ConfigurationTab DEFAULT_TAB = ConfigurationTab.LICENSE;

    public String doView() throws UnsupportedEncodingException {
        editMode = false;
        return doDefault();
    }

    @Override
    public String doDefault() throws UnsupportedEncodingException {
        checkLicenseAndPrintError();
        selectedTab = DEFAULT_TAB;
        return SUCCESS;
    }


    public String doLicense() throws UnsupportedEncodingException {
        // The boolean from saveLicense only decides whether an error is shown; either way the tab
        // returns to LICENSE in read-only mode.
        if (!talkLicenseManager.saveLicense(licenseKey)) {
            addActionError(getText("com.norvonex.confluence.talk.action.license.error.action"));
        }

        selectedTab = ConfigurationTab.LICENSE;
        editMode = false;
        return SUCCESS;
    }

    public boolean isPermitted() {
        return permissionManager.isConfluenceAdministrator(getRemoteUser());
    }

    private void checkLicenseAndPrintError() throws UnsupportedEncodingException {
        if (!talkLicenseManager.isNorvonexLicenseActive()) {
            addActionError(getText("com.norvonex.confluence.talk.action.license.error.check"));
        }
    }

    public TalkLicenseManager getTalkLicenseManager() {
        return talkLicenseManager;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public ConfigurationTab getSelectedTab() {
        return selectedTab;
    }

    public boolean isTalkLicensePresent() {
        return talkLicenseManager.getNorvonexLicense() != null;
    }

    public TalkLicense getTalkLicense() {
        return talkLicenseManager.getNorvonexLicense();
    }

    public void setTalkLicenseManager(TalkLicenseManager talkLicenseManager) {
        this.talkLicenseManager = talkLicenseManager;
    }


    public enum ConfigurationTab {
        LICENSE;

        /**
         * This overloads rather than overrides Object.equals, matching the tab name
         * case-insensitively: LICENSE.equals("license") is true, but only when the argument's
         * static type is String.
         */
        public boolean equals(String tabName) {
            return name().equalsIgnoreCase(tabName);
        }
    }
}
