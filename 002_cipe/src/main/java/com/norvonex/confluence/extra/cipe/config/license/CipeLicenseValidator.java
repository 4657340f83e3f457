package com.norvonex.confluence.extra.cipe.config.license;

import com.atlassian.license.License;
import com.atlassian.license.applications.confluence.ConfluenceLicenseTypeStore;

import java.util.Date;

public class CipeLicenseValidator {

    public static boolean isFreeLicenseApplicable(License license) {
        // A free license applies to instances of at most 10 users or to open source, non-profit,
        // personal and community Confluence licenses.
        return license.getUsers() <= 10
                || license.getLicenseType().equals(ConfluenceLicenseTypeStore.OPEN_SOURCE)
                || license.getLicenseType().equals(ConfluenceLicenseTypeStore.NON_PROFIT)
                || license.getLicenseType().equals(ConfluenceLicenseTypeStore.PERSONAL)
                || license.getLicenseType().equals(ConfluenceLicenseTypeStore.COMMUNITY);
    }

    public static boolean isDeveloperLicense(License license) {
        return license.getLicenseType().equals(ConfluenceLicenseTypeStore.DEVELOPER);
    }

    private static boolean isAcademicLicenseApplicable(License license) {
        return license.getLicenseType().equals(ConfluenceLicenseTypeStore.ACADEMIC);
    }

    /**
     * Checks Cipe License validity against Confluence License
     *
     * @param conflLicense
     * @param cipeLicense
     * @param serverId
     * @return true if license is valid, false otherwise
     */
    public static boolean isCipeLicenseActive(License conflLicense, CipeLicense cipeLicense, String serverId) {
        // Uses the release dates of the current build to check the support period.
        return isCipeLicenseActive(conflLicense, cipeLicense, serverId, new VersionsInfo());
    }

    /**
     * Checks Cipe License validity against Confluence License.
     *
     * @param conflLicense
     * @param cipeLicense
     * @param serverId
     * @param versionsInfo
     * @return true if license is valid, false otherwise
     */
    public static boolean isCipeLicenseActive(License conflLicense, CipeLicense cipeLicense, String serverId, VersionsInfo versionsInfo) {
        // The order matters: a developer Confluence license passes even without a license here,
        // and an expired Confluence evaluation fails every license type.
        try {
            if (isDeveloperLicense(conflLicense)) {
                return true;
            }
            if (isConfEvalExpired(conflLicense)) {
                return false;
            }
            if (cipeLicense == null) {
                return false;
            }
            // The license is bound to one server; a null serverId in the license throws and
            // returns false through the catch.
            if (!cipeLicense.getServerId().equals(serverId)) {
                return false;
            }
            switch (cipeLicense.getLicenseType()) {
                case FREE:
                    // FREE, ACADEMIC and COMMERCIAL all require a migrated license whose support
                    // expiry falls after this build's release date.
                    return isFreeLicenseApplicable(conflLicense) && isSuitableUserCount(conflLicense, cipeLicense) && !cipeLicense.isMigrationNeeded() && isSupportPeriodActive(cipeLicense, versionsInfo);
                case ACADEMIC:
                    return isAcademicLicenseApplicable(conflLicense) && isSuitableUserCount(conflLicense, cipeLicense) && !cipeLicense.isMigrationNeeded() && isSupportPeriodActive(cipeLicense, versionsInfo);
                case COMMERCIAL:
                    return isSuitableUserCount(conflLicense, cipeLicense) && !cipeLicense.isMigrationNeeded() && isSupportPeriodActive(cipeLicense, versionsInfo);
                case EVALUATION:
                    // Evaluation depends only on the current time, not on users or the server
                    // version.
                    return cipeLicense.getEvalOrSupportExpiryDate().after(new Date());
            }
        } catch (Exception e) {
            // Any missing field or date, such as a null expiry on an unmigrated license, counts as
            // inactive instead of failing the caller.
            return false;
        }
        return false;
    }

    /**
     * @param conflLicense
     * @return true if it is evaluation or hosted evaluation, and it has expired
     */
    private static boolean isConfEvalExpired(License conflLicense) {
        return (conflLicense.getLicenseType().equals(ConfluenceLicenseTypeStore.EVALUATION)
                || conflLicense.getLicenseType().equals(ConfluenceLicenseTypeStore.HOSTED_EVALUATION))
                && conflLicense.isExpired();
    }

    /**
     * @param conflLicense
     * @param cipeLicense
     * @return true if user count in allowed by cipe License, or cipe License does not have upper limit for user count
     */
    private static boolean isSuitableUserCount(License conflLicense, CipeLicense cipeLicense) {
        // Equal counts pass: a 25-user license covers a 25-user Confluence license.
        return cipeLicense.isUnlimitedUsers() || cipeLicense.getUserCount() >= conflLicense.getUsers();
    }

    private static boolean isSupportPeriodActive(CipeLicense cipeLicense, VersionsInfo versionsInfo) {
        // Compares the release date, not today: a license with support until 2012-12-31 keeps
        // working forever on 2.4.2 (released 2012-12-25).
        return versionsInfo.getCurrentVersionReleaseDate().before(cipeLicense.getEvalOrSupportExpiryDate());
    }
}
