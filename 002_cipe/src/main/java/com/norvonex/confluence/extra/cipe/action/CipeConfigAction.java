/*
 * Serves the administration screen for the in-place editor. doView and doDefault load the stored
 * settings into the form fields, doSave writes posted values back through CipeSettingsManager, and
 * doLicense installs a submitted license key. WebWork binds request parameters through the setters
 * before a do-method runs, so doSave persists whatever cipeNewSpaceEnabled and minPageDivideHeader
 * were posted. An inactive license is reported as an action error, but processing continues. The
 * page reads editMode and selectedTab through the getters to choose the read-only view and the
 * visible tab.
 */
package com.norvonex.confluence.extra.cipe.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.FormAware;
import com.atlassian.confluence.util.HTMLPairType;
import com.opensymphony.webwork.ServletActionContext;
import com.norvonex.confluence.extra.cipe.config.license.CipeLicense;
import com.norvonex.confluence.extra.cipe.config.license.CipeLicenseManager;
import com.norvonex.confluence.extra.cipe.config.settings.CipeSettingsManager;
import com.norvonex.confluence.extra.cipe.model.CipeSpace;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class CipeConfigAction extends ConfluenceActionSupport implements FormAware {
    private CipeSettingsManager cipeSettingsManager;
    private CipeLicenseManager cipeLicenseManager;

    private boolean cipeNewSpaceEnabled;
    private int minPageDivideHeader;
    private String licenseKey;

    /**
     * Starts true, so doDefault and doSave render the editable form; doView and doLicense switch
     * it off.
     */
    private boolean editMode = true;

    public enum  ConfigurationTab {
        CONFIG,
        LICENSE;

        /**
         * Overloads rather than overrides Object.equals, so the case-insensitive match applies
         * only when a String is passed; for example CONFIG.equals("config") is true.
         */
        public boolean equals(String tabName) {
            return name().equalsIgnoreCase(tabName);
        }
    }

    private ConfigurationTab selectedTab;

    public final static ConfigurationTab DEFAULT_TAB = ConfigurationTab.CONFIG;

    private List<HTMLPairType> headerTypes;

    /**
     * editMode must be cleared here because doDefault never touches it.
     */
    public String doView() {
        editMode = false;
        return doDefault();
    }

    public String doDefault() {
        initFormData();

        checkLicenseAndPrintError();

        selectedTab = DEFAULT_TAB;

        return SUCCESS;
    }

    /**
     * Non-administrators get SUCCESS with nothing stored. Form data is not reloaded, so the page
     * echoes the submitted values, and selectedTab is left unset.
     */
    public String doSave() {
        if (isPermitted()) {
            checkLicenseAndPrintError();

            HttpServletRequest req = ServletActionContext.getRequest();

            this.saveEnabledCipeSpaces(req);
            this.cipeSettingsManager.setNewSpaceEnabled(cipeNewSpaceEnabled);
            this.cipeSettingsManager.setMinPageDivideHeader(minPageDivideHeader);
        }

        return SUCCESS;
    }

    public String doLicense() {
        // Loads the stored settings first so the configuration fields still show real values after
        // a license submission.
        initFormData();

        if (!cipeLicenseManager.saveLicense(licenseKey)) {
            addFieldError("licenseKey", getText("License installation error!"));
            addActionError("Error installing license!");
        }

        selectedTab = ConfigurationTab.LICENSE;
        editMode = false;

        return SUCCESS;
    }

    private void initFormData() {
        this.cipeNewSpaceEnabled = this.cipeSettingsManager.isCipeNewSpaceEnabled();
        this.minPageDivideHeader = this.cipeSettingsManager.getMinPageDivideHeader();
    }

    /**
     * Pairs each checked box with its hidden key field by name: "spaceCheckBox_3" with value "on"
     * leads to a lookup of "spaceHiddenKey_3", and that value becomes an enabled CipeSpace.
     */
    private void saveEnabledCipeSpaces(HttpServletRequest req) {
        List<CipeSpace> cipeSpaces = new ArrayList<CipeSpace>();
        Enumeration keys = req.getParameterNames();

        while (keys.hasMoreElements()) {
           String key = (String)keys.nextElement();
            if (key.startsWith("spaceCheckBox_")) {
                String value = req.getParameter(key);

                if (value != null && "on".equals(value)) {
                    String spaceParamName = key.replaceFirst("spaceCheckBox", "spaceHiddenKey");
                    String spaceParamValue = req.getParameter(spaceParamName);
                    if (spaceParamValue != null) {
                        cipeSpaces.add(new CipeSpace("enable", spaceParamValue, null));
                    }
                }
           }
        }

        // Disables everything before enabling the collected spaces, because browsers omit
        // unchecked boxes from the form; an empty list therefore leaves every space disabled.
        this.cipeSettingsManager.disableAllSpaces();
        this.cipeSettingsManager.enableCipeSpaces(cipeSpaces);
    }

    public boolean isPermitted() {
        return this.permissionManager.isConfluenceAdministrator(getRemoteUser());
    }

    private void checkLicenseAndPrintError() {
        if (!cipeLicenseManager.isCipeLicenseActive()) {
            this.addActionError("No active license found. InPlace Editor will be disabled");
        }
    }

    public CipeSettingsManager getCipeSettingsManager() {
        return cipeSettingsManager;
    }

    public CipeLicenseManager getCipeLicenseManager() {
        return cipeLicenseManager;
    }

    public boolean isCipeNewSpaceEnabled() {
        return cipeNewSpaceEnabled;
    }

    public void setCipeNewSpaceEnabled(boolean cipeNewSpaceEnabled) {
        this.cipeNewSpaceEnabled = cipeNewSpaceEnabled;
    }

    /**
     * Exposed as a String so it matches the option values "1" to "6" from getHeaderTypes.
     */
    public String getMinPageDivideHeader() {
        return Integer.toString(minPageDivideHeader);
    }

    public void setMinPageDivideHeader(String minPageDivideHeader) {
        // Integer.parseInt throws NumberFormatException on an empty or non-numeric value.
        this.minPageDivideHeader = Integer.parseInt(minPageDivideHeader);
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

    /**
     * Built lazily once per action instance; each value N is paired with the label covering
     * headings h1 through hN.
     */
    public List<HTMLPairType> getHeaderTypes() {
        if(headerTypes == null) {
            headerTypes = new ArrayList<HTMLPairType>();
            headerTypes.add(new HTMLPairType("1", "h1"));
            headerTypes.add(new HTMLPairType("2", "h1-h2"));
            headerTypes.add(new HTMLPairType("3", "h1-h3"));
            headerTypes.add(new HTMLPairType("4", "h1-h4"));
            headerTypes.add(new HTMLPairType("5", "h1-h5"));
            headerTypes.add(new HTMLPairType("6", "h1-h6"));
        }

        return headerTypes;
    }

    public boolean isCipeLicensePresent() {
        return this.cipeLicenseManager.getCipeLicense() != null;
    }

    public CipeLicense getCipeLicense() {
        return this.cipeLicenseManager.getCipeLicense();
    }

    public void setCipeSettingsManager(CipeSettingsManager cipeSettingsManager) {
        this.cipeSettingsManager = cipeSettingsManager;
    }

    public void setCipeLicenseManager(CipeLicenseManager cipeLicenseManager) {
        this.cipeLicenseManager = cipeLicenseManager;
    }
}
