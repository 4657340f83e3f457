package com.norvonex.confluence.extra.cipe.config.license;

public interface CipeLicenseManager {
    public int getUsersCount();

    public String getServerId();

    public boolean isFreeLicenseApplicable();

    /**
     * True only when the stored license passes every check in CipeLicenseValidator against the
     * current Confluence license.
     */
    public boolean isCipeLicenseActive();

    public boolean isConfluenceLicenseActive();

    /**
     * Saves new CIPE license if it is valid
     *
     * @param license text of new license
     * @return true if license was accepted and saved, false if it was rejected
     */
    public boolean saveLicense(String license);

    /**
     * Returns null when no valid license is stored.
     */
    public CipeLicense getCipeLicense();
}
