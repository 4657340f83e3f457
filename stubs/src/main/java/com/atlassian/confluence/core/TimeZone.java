// Stand-in for Confluence: a user's time zone.
package com.atlassian.confluence.core;

public class TimeZone {
    private final java.util.TimeZone zone;

    public TimeZone(java.util.TimeZone zone) {
        this.zone = zone;
    }

    public String getID() {
        return zone.getID();
    }

    public java.util.TimeZone getWrappedTimeZone() {
        return zone;
    }
}
