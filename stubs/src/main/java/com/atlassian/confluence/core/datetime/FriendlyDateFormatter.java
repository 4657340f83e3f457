// Stand-in for Confluence: dates told relative to now ("5 minutes ago", "yesterday at 10:15").
package com.atlassian.confluence.core.datetime;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.util.i18n.Message;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class FriendlyDateFormatter {
    private final DateFormatter dateFormatter;

    public FriendlyDateFormatter(DateFormatter dateFormatter) {
        this.dateFormatter = dateFormatter;
    }

    /** The key and arguments of the text for a date, from the host's i18n texts (date.friendly.*). */
    public Message getFormatMessage(Date date) {
        long now = System.currentTimeMillis();
        long minutes = (now - date.getTime()) / 60000;
        ZoneId zone = dateFormatter.getTimeZone().toZoneId();
        long days = LocalDate.ofInstant(date.toInstant(), zone).until(LocalDate.ofInstant(new Date(now).toInstant(), zone),
                java.time.temporal.ChronoUnit.DAYS);
        if (minutes >= 0 && minutes < 1) {
            return message("date.friendly.now");
        } else if (minutes >= 1 && minutes < 60) {
            return message("date.friendly.minutes.ago", minutes);
        } else if (days == 0) {
            return message("date.friendly.today", format("HH:mm", date));
        } else if (days == 1) {
            return message("date.friendly.yesterday", format("HH:mm", date));
        }
        return message("date.friendly.date", format("MMM dd, yyyy", date));
    }

    private String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, dateFormatter.getLocale());
        format.setTimeZone(dateFormatter.getTimeZone());
        return format.format(date);
    }

    private static Message message(String key, Object... arguments) {
        return new Message() {
            public String getKey() {
                return key;
            }

            public Object[] getArguments() {
                return arguments;
            }
        };
    }
}
