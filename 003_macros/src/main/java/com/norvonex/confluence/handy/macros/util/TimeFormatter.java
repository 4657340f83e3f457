/*
 * Formats dates for display in two ways. format takes the date formatter from the current thread
 * user's preferences through UserLocaleConfiguration and applies the given pattern. formatUTC
 * renders epoch milliseconds as ISO date-time text in UTC, with no user involved.
 */
package com.norvonex.confluence.handy.macros.util;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class TimeFormatter {
    private final UserLocaleConfiguration userLocaleConfiguration;

    public TimeFormatter(final UserLocaleConfiguration userLocaleConfiguration) {
        this.userLocaleConfiguration = userLocaleConfiguration;
    }

    public String format(Date date, String format) {
        // The user may be null when no one is logged in, and it is passed on unchanged to the
        // preferences lookup.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        DateFormatter dateFormatter = userLocaleConfiguration.getDateFormatter(user);
        return dateFormatter.formatGivenString(format, date);
    }

    public String formatUTC(long millis) {
        Instant instant = Instant.ofEpochMilli(millis);
        ZonedDateTime zonedDateTimeUTC = instant.atZone(ZoneOffset.UTC);
        // The offset is a ZoneOffset, so no bracketed zone name is added: 0 millis gives
        // 1970-01-01T00:00:00Z.
        return zonedDateTimeUTC.format(DateTimeFormatter.ISO_DATE_TIME);
    }

}
