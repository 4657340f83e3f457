/*
 * Adapts a host Confluence license to the AtlassianLicenseWrapper interface. It collapses the many
 * host license types into a few wrapper categories and passes through the host's user count and
 * expiry flag.
 */
package com.norvonex.confluence.talk.license;

import com.atlassian.license.License;
import com.atlassian.license.LicenseType;
import com.atlassian.license.applications.confluence.ConfluenceLicenseTypeStore;
import com.norvonex.lib.license.AtlassianLicenseWrapper;
import com.norvonex.lib.license.AtlassianLicenseWrapperType;

public class ConfluenceLicenseWrapper implements AtlassianLicenseWrapper{
    private License license;

    public ConfluenceLicenseWrapper(License license) {
        this.license = license;
    }

    /**
     * The groups are tested in order and the first match wins. Any type not named in these checks
     * falls through to COMMERCIAL, so a new non-paying type has to be listed here to be treated as
     * such.
     */
    public AtlassianLicenseWrapperType getType() {
        LicenseType type = license.getLicenseType();

        if (type.equals(ConfluenceLicenseTypeStore.OPEN_SOURCE) || type.equals(ConfluenceLicenseTypeStore.NON_PROFIT)
                || type.equals(ConfluenceLicenseTypeStore.PERSONAL) || type.equals(ConfluenceLicenseTypeStore.COMMUNITY)) {
            return AtlassianLicenseWrapperType.FREE;
        }

        if (type.equals(ConfluenceLicenseTypeStore.DEVELOPER)) {
            return AtlassianLicenseWrapperType.DEVELOPER;
        }

        if (type.equals(ConfluenceLicenseTypeStore.ACADEMIC)) {
            return AtlassianLicenseWrapperType.ACADEMIC;
        }

        if (type.equals(ConfluenceLicenseTypeStore.EVALUATION) || type.equals(ConfluenceLicenseTypeStore.HOSTED_EVALUATION)) {
            return AtlassianLicenseWrapperType.EVALUATION;
        }

        return AtlassianLicenseWrapperType.COMMERCIAL;
    }

    /**
     * Host user count, which the validator compares against the plugin license's seat count.
     */
    public int getCount() {
        return license.getUsers();
    }

    public boolean isExpired() {
        return license.isExpired();
    }
}
