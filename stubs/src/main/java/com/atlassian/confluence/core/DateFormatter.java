// Stand-in for Confluence: formats dates for a user, in the site's formats and the user's time zone.
package com.atlassian.confluence.core;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {
    /**
     * The patterns are fixed in this stub; Confluence's DateFormatter takes them from the site's
     * format settings.
     */
    public static final String DATE_FORMAT = "MMM dd, yyyy";
    public static final String DATE_TIME_FORMAT = "MMM dd, yyyy HH:mm";
    public static final String DATE_FULL_FORMAT = "EEEE, MMMM d, yyyy";

    private final TimeZone timeZone;
    private final Locale locale;

    public DateFormatter(TimeZone timeZone, Locale locale) {
        this.timeZone = timeZone;
        this.locale = locale;
    }

    public String format(Date date) {
        return formatGivenString(DATE_FORMAT, date);
    }

    public String formatDateTime(Date date) {
        return formatGivenString(DATE_TIME_FORMAT, date);
    }

    public String formatDateFull(Date date) {
        return formatGivenString(DATE_FULL_FORMAT, date);
    }

    public String formatGivenString(String format, Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale);
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(date);
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public Locale getLocale() {
        return locale;
    }
}
