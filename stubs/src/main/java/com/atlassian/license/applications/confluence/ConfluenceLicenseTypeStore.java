// Stand-in for the legacy Atlassian licence API: the kinds of Confluence licences.
package com.atlassian.license.applications.confluence;

import com.atlassian.license.LicenseType;

public class ConfluenceLicenseTypeStore {
    public static final LicenseType ACADEMIC = type(16, "Academic");
    public static final LicenseType EVALUATION = type(32, "Evaluation");
    public static final LicenseType HOSTED_EVALUATION = type(64, "Hosted evaluation");
    public static final LicenseType NON_PROFIT = type(78, "Non-profit");
    public static final LicenseType PERSONAL = type(96, "Personal");
    public static final LicenseType COMMERCIAL = type(128, "Commercial");
    public static final LicenseType COMMUNITY = type(507, "Community");
    public static final LicenseType OPEN_SOURCE = type(522, "Open source");
    public static final LicenseType DEVELOPER = type(539, "Developer");

    private static LicenseType type(int code, String description) {
        return new LicenseType() {
            public int getType() {
                return code;
            }

            @Override
            public String toString() {
                return description + " (" + code + ")";
            }
        };
    }
}
