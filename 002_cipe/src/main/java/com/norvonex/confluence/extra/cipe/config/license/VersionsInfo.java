/*
 * Records which plugin version is running and when each known version was released.
 * CipeLicenseValidator compares the current version's release date with a license's support expiry
 * date, so support covers releases dated before that expiry. The release dates are fixed in the
 * no-argument constructor, while the protected constructor lets other code supply its own version
 * and dates.
 */
package com.norvonex.confluence.extra.cipe.config.license;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Information about the latest version and about other versions of the plugin
 */
public class VersionsInfo {

    private final String currentVersion;
    private final HashMap<String, Date> versionsReleaseDates;

    public VersionsInfo() {
        currentVersion = "2.4.2";
        DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Double-brace initialisation builds an anonymous HashMap subclass. A malformed date
            // would throw ParseException, which is turned into a RuntimeException below.
            versionsReleaseDates = new HashMap<String, Date>() {
                {
                    put("2.0.0", dfm.parse("2011-10-20"));
                    put("2.0.1", dfm.parse("2011-10-31"));
                    put("2.0.2", dfm.parse("2011-11-21"));
                    put("2.0.3", dfm.parse("2011-11-22"));
                    put("2.0.4", dfm.parse("2011-11-29"));
                    put("2.1.0", dfm.parse("2011-12-14"));
                    put("2.1.1", dfm.parse("2012-01-16"));
                    put("2.1.2", dfm.parse("2012-02-14"));
                    put("2.1.3", dfm.parse("2012-02-20"));
                    put("2.2.0", dfm.parse("2012-02-27"));
                    put("2.2.1", dfm.parse("2012-03-28"));
                    put("2.3.0", dfm.parse("2012-05-28"));
                    put("2.4.0", dfm.parse("2012-08-29"));
                    put("2.4.1", dfm.parse("2012-12-10"));
                    put("2.4.2", dfm.parse("2012-12-25"));
                }
            };
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Constructor with given current version and release dates
     *
     * @param currentVersion
     * @param versionsReleaseDates
     */
    protected VersionsInfo(String currentVersion, HashMap<String, Date> versionsReleaseDates) {
        this.currentVersion = currentVersion;
        this.versionsReleaseDates = versionsReleaseDates;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public Date getCurrentVersionReleaseDate() {
        // Returns null when the current version has no entry in the map, which can happen with the
        // protected constructor.
        return versionsReleaseDates.get(getCurrentVersion());
    }

    /**
     * Get latest version of the plugin, which was released before given date
     *
     * @param date
     * @return plugin version
     * @throws VersionNotFoundException
     */
    public String getNewestVersionReleasedBefore(Date date) throws VersionNotFoundException {
        Date maxDate = null;
        String maxVersion = null;
        for (String version : versionsReleaseDates.keySet()) {
            Date versionDate = versionsReleaseDates.get(version);
            // Only releases strictly before the date count: for 2012-02-27 the result is 2.1.3,
            // and for 2012-03-01 it is 2.2.0.
            if (versionDate.before(date)) {
                // If two versions shared a date, HashMap iteration order would pick between them,
                // since only a strictly later date replaces the current best.
                if (maxDate == null || maxDate.before(versionDate)) {
                    maxDate = versionDate;
                    maxVersion = version;
                }
            }
        }
        if (maxVersion == null) {
            throw new VersionNotFoundException("No versions before date " + date.toString() + " not found");
        }
        return maxVersion;
    }

    /**
     * As a non-static inner class, this exception can only be created through a VersionsInfo
     * instance.
     */
    public class VersionNotFoundException extends Exception {
        public VersionNotFoundException(String message) {
            super(message);
        }
    }
}
