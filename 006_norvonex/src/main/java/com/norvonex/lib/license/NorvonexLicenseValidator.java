/*
 * Both checks receive all their inputs as arguments. Activity depends on the host licence, the
 * parsed licence, the server id and the versions info, while free-licence eligibility depends on
 * the host licence alone.
 */
package com.norvonex.lib.license;

/**
 * Strategy deciding licence validity; supplied by each NorvonexLicenseManager subclass.
 */
public interface NorvonexLicenseValidator {

    public boolean isLicenseActive(AtlassianLicenseWrapper atlassianLicense,
                                              NorvonexLicense norvonexLicense,
                                              String serverId, NorvonexVersionsInfo versionsInfo);

    public boolean isFreeLicenseApplicable(AtlassianLicenseWrapper atlassianLicense);
}
