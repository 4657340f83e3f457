/*
 * Parses a plain-text licence key of pipe-separated fields into a type, a count, an optional
 * expiry date, a server id and user info, and exposes each through a getter. Any malformed key
 * makes the constructor throw IllegalArgumentException, so every instance that gets built holds a
 * parsed type, server id and user info.
 */
package com.norvonex.lib.license;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NorvonexLicense {

    public enum NorvonexLicenseType {COMMERCIAL, FREE, EVALUATION, ACADEMIC}

    protected NorvonexLicenseType licenseType = NorvonexLicenseType.FREE;
    protected boolean unlimitedCount = false;
    /**
     * Stays 10 when the count field is X, because only the numeric branch assigns it.
     */
    protected int count = 10;
    protected Date evalOrSupportExpiryDate = null;
    protected String serverId = null;
    protected String userInfo = null;

    public NorvonexLicense(String licenseKey) {
        if (licenseKey == null) {
            throw new IllegalArgumentException();
        }

        try {

            // The fields are type|count|expiry|serverId|userInfo. Split drops trailing empty
            // strings, so "FREE|X|X|abc|" yields four parts and fails on the missing fifth.
            String[] licenseParts = licenseKey.split("\\|");
            //First group
            licenseType = NorvonexLicenseType.valueOf(licenseParts[0]);

            // Here X means unlimited, and count keeps its default.
            if (licenseParts[1].equals("X")) {
                unlimitedCount = true;
            } else {
                unlimitedCount = false;
                count = Integer.parseInt(licenseParts[1]);
            }

            if (licenseParts[2].equals("X")) {
                // An evaluation licence must carry an expiry date, so X is refused for that type.
                if (licenseType == NorvonexLicenseType.EVALUATION) {
                    throw new IllegalArgumentException();
                }
                evalOrSupportExpiryDate = null;
            } else {
                // SimpleDateFormat is lenient by default, so out-of-range month or day values roll
                // over instead of failing. Parse also reads only a leading match of the text.
                DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd");
                evalOrSupportExpiryDate = dfm.parse(licenseParts[2]);
            }

            //Second group
            serverId = licenseParts[3];

            //Third group
            userInfo = licenseParts[4];

            return;
        } catch (Exception e) {
            // Every failure is rewrapped here with its cause attached: an unknown type name, a bad
            // number or date, a missing field, or the evaluation rule above.
            throw new IllegalArgumentException(e);
        }
    }

    public NorvonexLicenseType getType() {
        return this.licenseType;
    }

    public boolean isUnlimitedCount() {
        return this.unlimitedCount;
    }

    public int getCount() {
        return this.count;
    }

    public Date getEvalOrSupportExpiryDate() {
        return this.evalOrSupportExpiryDate;
    }

    public String getServerId() {
        return this.serverId;
    }

    public String getUserInfo() {
        return this.userInfo;
    }
}
