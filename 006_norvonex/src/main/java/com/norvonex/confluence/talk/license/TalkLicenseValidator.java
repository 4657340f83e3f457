/*
 * Decides whether the plugin's license is active on this host. It combines the host license
 * category, the plugin license's server id, type, seat count and expiry date, and the running
 * version's release date. A developer host license makes the result active at once. Otherwise
 * every applicable check must pass, and any exception raised during the checks yields inactive.
 */
package com.norvonex.confluence.talk.license;

import com.norvonex.lib.license.AtlassianLicenseWrapper;
import com.norvonex.lib.license.AtlassianLicenseWrapperType;
import com.norvonex.lib.license.NorvonexLicense;
import com.norvonex.lib.license.NorvonexLicenseValidator;
import com.norvonex.lib.license.NorvonexVersionsInfo;

import java.util.Date;

public class TalkLicenseValidator implements NorvonexLicenseValidator {

    public boolean isLicenseActive(AtlassianLicenseWrapper conflLicense, NorvonexLicense norvonexLicense, String serverId, NorvonexVersionsInfo norvonexVersionsInfo) {
        // This runs before the plugin license is examined, so a developer host is active even with
        // a null or foreign plugin license.
        if (isDeveloperLicense(conflLicense)) {
            return true;
        }

        // A null license also lands here, since instanceof is false for null.
        if (!(norvonexLicense instanceof TalkLicense)) {
            return false;
        }

        TalkLicense cipeLicense = (TalkLicense) norvonexLicense;

        // Any exception thrown by the checks below is reported as inactive rather than propagated.
        try {
            if (isConfEvalExpired(conflLicense)) {
                return false;
            }

            // The key is bound to one server, so a key issued for a different server id fails
            // here.
            if (!cipeLicense.getServerId().equals(serverId)) {
                return false;
            }

            switch (cipeLicense.getType()) {
                case FREE:
                    return isFreeLicenseApplicable(conflLicense)
                            && isSuitableUserCount(conflLicense, cipeLicense)
                            && isSupportPeriodActive(cipeLicense, norvonexVersionsInfo);
                case COMMERCIAL:
                    return isSuitableUserCount(conflLicense, cipeLicense)
                            && isSupportPeriodActive(cipeLicense, norvonexVersionsInfo);
                case EVALUATION:
                    // Evaluation keys skip the seat and release-date checks and last until their
                    // expiry date. For example, an expiry of tomorrow is active now and inactive
                    // afterwards.
                    return cipeLicense.getEvalOrSupportExpiryDate().after(new Date());
                case ACADEMIC:
                    return isAcademicLicenseApplicable(conflLicense)
                            && isSuitableUserCount(conflLicense, cipeLicense)
                            && isSupportPeriodActive(cipeLicense, norvonexVersionsInfo);
            }

            // Any plugin license type without a case above is inactive.
            return false;

        } catch (Exception e) {
            return false;
        }
    }

    public boolean isFreeLicenseApplicable(AtlassianLicenseWrapper atlassianLicense) {
        return atlassianLicense.getType().equals(AtlassianLicenseWrapperType.FREE);
    }

    public static boolean isDeveloperLicense(AtlassianLicenseWrapper license) {
        return license.getType().equals(AtlassianLicenseWrapperType.DEVELOPER);
    }

    private static boolean isAcademicLicenseApplicable(AtlassianLicenseWrapper license) {
        return license.getType().equals(AtlassianLicenseWrapperType.ACADEMIC);
    }

    /**
     * Only an expired host evaluation blocks here; other expired host license types are not
     * rejected by this check.
     */
    private static boolean isConfEvalExpired(AtlassianLicenseWrapper conflLicense) {
        return conflLicense.getType().equals(AtlassianLicenseWrapperType.EVALUATION) && conflLicense.isExpired();
    }

    private static boolean isSuitableUserCount(AtlassianLicenseWrapper conflLicense, TalkLicense talkLicense) {
        // Unlimited keys always pass. Otherwise the seats must cover the host users: 50 seats pass
        // for 50 host users and fail for 51.
        return talkLicense.isUnlimitedCount()
                || talkLicense.getCount() >= conflLicense.getCount();
    }

    private static boolean isSupportPeriodActive(TalkLicense cipeLicense, NorvonexVersionsInfo norvonexVersionsInfo) {
        // This compares against the running version's release date, not today. A version released
        // before the expiry stays licensed after that date passes, while any version released
        // after it does not.
        return norvonexVersionsInfo.getCurrentVersionReleaseDate().before(cipeLicense.getEvalOrSupportExpiryDate());
    }
}
