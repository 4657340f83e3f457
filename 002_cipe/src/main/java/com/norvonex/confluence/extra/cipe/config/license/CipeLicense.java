package com.norvonex.confluence.extra.cipe.config.license;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class representing all the information from Cipe license
 */
public class CipeLicense {

    /**
     * Constant names must match the first field of the decrypted license text exactly, because
     * valueOf is case sensitive.
     */
    public static enum CipeLicenseType {
        COMMERCIAL, FREE, EVALUATION, ACADEMIC
    }

    private CipeLicenseType licenseType = CipeLicenseType.FREE;
    private boolean unlimitedUsers = false;
    private int userCount = 10;
    private Date evalOrSupportExpiryDate = null;
    private String serverId = null;
    private String userInfo = null;
    /**
     * License without a date must proceed to new format of license.
     * migrationNeeded flag marks such licenses
     */
    private boolean migrationNeeded = false;

    /**
     * This constructor validates and imports license information. If something goes wrong - exception is raised to
     * indicate failure
     *
     * @param licenseKey
     * @throws IllegalArgumentException
     */
    public CipeLicense(String licenseKey) throws IllegalArgumentException {
        // A null key is rejected before parsing, so the catch below only ever wraps parse
        // failures.
        if (licenseKey == null) {
            throw new IllegalArgumentException();
        }
        try {
            // Expected layout is type|users|date|serverId|userInfo, for example
            // "COMMERCIAL|25|2013-06-30|id|info"; fewer than five fields throws an index error,
            // wrapped below.
            String[] licenseParts = licenseKey.split("\\|");
            licenseType = CipeLicenseType.valueOf(licenseParts[0]);
            // "X" means no user limit; userCount then keeps its default of 10.
            if (licenseParts[1].equals("X")) {
                unlimitedUsers = true;
            } else {
                unlimitedUsers = false;
                userCount = Integer.parseInt(licenseParts[1]);
            }
            // "X" marks an old license without a date: allowed for every type except EVALUATION,
            // but flagged for migration.
            if (licenseParts[2].equals("X")) {
                if (licenseType == CipeLicenseType.EVALUATION) {
                    //even when we need migration, evaluation license cannot be set without date
                    throw new IllegalArgumentException();
                } else {
                    evalOrSupportExpiryDate = null;
                    migrationNeeded = true;
                }
            } else {
                // The format is created for each call because SimpleDateFormat is not thread-safe.
                DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd");
                evalOrSupportExpiryDate = dfm.parse(licenseParts[2]);
            }
            //No validation for our own license
            //Confluence serverId is later validated in CipeLicenseValidator
            serverId = licenseParts[3];
            userInfo = licenseParts[4];
        } catch (Exception e) {
            // Every parse failure, including an unknown type or bad number, surfaces as
            // IllegalArgumentException so callers handle a single exception type.
            throw new IllegalArgumentException(e);
        }
    }

    public CipeLicenseType getLicenseType() {
        return licenseType;
    }

    public boolean isUnlimitedUsers() {
        return unlimitedUsers;
    }

    public int getUserCount() {
        return userCount;
    }

    public Date getEvalOrSupportExpiryDate() {
        return evalOrSupportExpiryDate;
    }

    public String getServerId() {
        return serverId;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public boolean isMigrationNeeded() {
        return migrationNeeded;
    }
}
