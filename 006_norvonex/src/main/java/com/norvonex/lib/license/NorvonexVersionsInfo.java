/*
 * Maps plugin version strings to release dates and names the current version. It answers when the
 * current version was released and which version was newest before a given date. The map is kept
 * as passed in, with no copy, so later changes the caller makes to it show through here.
 */
package com.norvonex.lib.license;

import java.util.Date;
import java.util.HashMap;

public class NorvonexVersionsInfo {

    private final String currentVersion;
    private final HashMap<String, Date> versionsReleaseDates;

    public NorvonexVersionsInfo(String currentVersion, HashMap<String, Date> versionsReleaseDates) {
        this.currentVersion = currentVersion;
        this.versionsReleaseDates = versionsReleaseDates;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    // VersionReleaseDate may be null if current plugin version
    // is not exists in versionsReleaseDates
    public Date getCurrentVersionReleaseDate() {
        return versionsReleaseDates.get(getCurrentVersion());
    }

    /**
     * A linear scan that keeps the latest date strictly before the argument. With versions
     * released on days 1, 5 and 9 and an argument of day 6, it returns the day-5 version. On tied
     * dates it keeps whichever version HashMap iteration yields first, and a null date in the map
     * throws NullPointerException.
     */
    public String getNewestVersionReleasedBefore(Date date) throws VersionNotFoundException {
        Date maxDate = null;
        String maxVersion = null;
        for (String version : versionsReleaseDates.keySet()) {
            Date versionDate = versionsReleaseDates.get(version);
            if (versionDate.before(date) && (maxDate == null || maxDate.before(versionDate))) {
                maxDate = versionDate;
                maxVersion = version;
            }
        }
        // Also thrown for an empty map, or when every version falls on or after the date, because
        // before is strict.
        if (maxVersion == null) throw new VersionNotFoundException("No versions before date " + date.toString() + " are found");
        return maxVersion;
    }

    /**
     * Inner, non-static class, so instances are tied to an enclosing NorvonexVersionsInfo.
     */
    public class VersionNotFoundException extends Exception {

        public VersionNotFoundException(String message) {
            super(message);
        }
    }
}
