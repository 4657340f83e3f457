/*
 * Base for licence checks. Subclasses supply the host licence wrapper, the parsed NorvonexLicense,
 * the server id and a validator, and the public methods combine these, mostly by delegating to the
 * validator. The constructor calls the abstract populateVersionsInfo before any subclass
 * constructor body runs, so an override cannot rely on subclass fields already being initialized.
 */
package com.norvonex.lib.license;

public abstract class NorvonexLicenseManager {

    protected NorvonexVersionsInfo norvonexVersionsInfo;

    protected NorvonexLicenseManager() {
        populateVersionsInfo();
    }

    public abstract String getServerId();

    public int getCount() {
        return getAtlassianLicense().getCount();
    }

    public boolean isFreeLicenseApplicable() {
        return getValidator().isFreeLicenseApplicable(getAtlassianLicense());
    }

    public boolean isNorvonexLicenseActive() {
        return getValidator().isLicenseActive(getAtlassianLicense(), getNorvonexLicense(), getServerId(), norvonexVersionsInfo);
    }

    public boolean isAtlassianLicenseActive() {
        return !getAtlassianLicense().isExpired();
    }

    public abstract boolean saveLicense(String licenseKey);

    public abstract NorvonexLicense getNorvonexLicense();

    protected abstract AtlassianLicenseWrapper getAtlassianLicense();

    protected abstract NorvonexLicenseValidator getValidator();

    protected abstract void populateVersionsInfo();
}
