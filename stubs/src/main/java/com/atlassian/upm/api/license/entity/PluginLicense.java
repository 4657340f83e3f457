// Stand-in for the UPM API: a plugin's licence.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    Option<LicenseError> getError();

    Option<Integer> getEdition();

    boolean isEvaluation();

    LicenseType getLicenseType();

    Option<String> getSupportEntitlementNumber();

    Option<org.joda.time.DateTime> getExpiryDate();
}
