/*
 * Converts epoch milliseconds into a calendar date in a given Confluence time zone. It then wraps
 * that date, as year-month-day text, in a Confluence Time object. convertToTime chains
 * getZonedDateTime and then convertZonedDateTimeToTime.
 */
package com.norvonex.confluence.handy.macros.util;

import com.atlassian.confluence.content.render.xhtml.model.time.Time;
import com.atlassian.confluence.core.TimeZone;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public final class DateTimeUtil {
    /**
     * The pattern keeps only the four-digit year and the two-digit month and day, so the time of
     * day is dropped.
     */
    public static final DateTimeFormatter DEF_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private DateTimeUtil() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * The date produced depends on the zone, because one instant can fall on different days in
     * different zones.
     */
    public static Time convertToTime(final long timestamp, final TimeZone timeZone) {
        final ZonedDateTime zonedDateTime = getZonedDateTime(timestamp, timeZone);
        return convertZonedDateTimeToTime(zonedDateTime);
    }


    public static Time convertZonedDateTimeToTime(final ZonedDateTime zonedDateTime) {
        return new Time(zonedDateTime.format(DEF_DATE_TIME_FORMATTER));
    }

    public static ZonedDateTime getZonedDateTime(final long timestamp, final TimeZone timeZone) {
        final Instant instant = Instant.ofEpochMilli(timestamp);
        // The zone comes from the Confluence zone's ID string, and ZoneId.of throws if java.time
        // does not recognise that ID.
        final ZoneId zoneId = ZoneId.of(timeZone.getID());
        return ZonedDateTime.ofInstant(instant, zoneId);
    }
}
