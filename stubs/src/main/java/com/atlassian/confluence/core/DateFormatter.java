// Stand-in for Confluence: formats dates in a user's time zone and language.
package com.atlassian.confluence.core;

import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
    private final TimeZone timeZone;
    private final Locale locale;

    public DateFormatter(TimeZone timeZone, Locale locale) {
        this.timeZone = timeZone;
        this.locale = locale;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public Locale getLocale() {
        return locale;
    }
}
