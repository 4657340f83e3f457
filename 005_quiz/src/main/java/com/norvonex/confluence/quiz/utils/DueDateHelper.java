package com.norvonex.confluence.quiz.utils;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.quiz.cache.DateFormatterCacheManager;
import org.apache.commons.lang3.StringUtils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Due dates of quizzes and courses. A due date is set as a day ("yyyy-MM-dd", due at its end) or as
 * a number of days after enrolment; either may be empty. A day is read in the server's time zone
 * and shifted to the same day's end in each user's time zone.
 */
public class DueDateHelper {

    /**
     * One day is 86,400,000 ms; UPCOMING_PERIOD is three of them, 259,200,000 ms.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    /**
     * A due date this close counts as upcoming.
     */
    private static final long UPCOMING_PERIOD = 3 * DAY;

    private DateFormatterCacheManager dateFormatterCacheManager;

    public DueDateHelper(DateFormatterCacheManager dateFormatterCacheManager) {
        this.dateFormatterCacheManager = dateFormatterCacheManager;
    }

    /**
     * A null due date means no due date, and it is never overdue.
     */
    public static boolean isOverdue(Long dueDate) {
        return dueDate != null && dueDate < System.currentTimeMillis();
    }

    public static boolean isUpcoming(Long dueDate) {
        // An overdue date never counts as upcoming. A date exactly three days away still does.
        return dueDate != null && !isOverdue(dueDate) && dueDate - System.currentTimeMillis() <= UPCOMING_PERIOD;
    }

    public static Long parseDueDate(String dueDate, String dueDays) {
        return parseDueDate(dueDate, dueDays, System.currentTimeMillis());
    }

    /**
     * The day wins over the days; days count from the base date (the enrolment). Null when neither
     * is set or readable.
     */
    public static Long parseDueDate(String dueDate, String dueDays, Long baseDate) {
        // A due day that is set but cannot be read gives null, without falling back to the number
        // of days.
        if (StringUtils.isNotBlank(dueDate)) {
            try {
                return endOfDay(LocalDate.parse(dueDate.trim()), ZoneId.systemDefault());
            } catch (DateTimeParseException e) {
                return null;
            }
        }
        if (StringUtils.isNotBlank(dueDays) && baseDate != null) {
            try {
                int days = Integer.parseInt(dueDays.trim());
                // Zero or negative days mean no due date. For example, "3" with base B gives B +
                // 259,200,000. The product is long because DAY is long.
                return days > 0 ? baseDate + days * DAY : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public Long getCurrentUserDueDate(String dueDate, String dueDays) {
        return getUserDueDate(AuthenticatedUserThreadLocal.get(), dueDate, dueDays);
    }

    public Long getUserDueDate(ConfluenceUser user, String dueDate, String dueDays) {
        return getUserDueDate(user, parseDueDate(dueDate, dueDays));
    }

    /**
     * The same moment of the day in the user's time zone; external users (null) keep the server's.
     */
    public Long getUserDueDate(ConfluenceUser user, Long dueDate) {
        if (dueDate == null) {
            return null;
        }
        // withZoneSameLocal keeps the wall-clock time rather than the instant. With the server on
        // UTC and the user on UTC+2, 23:59:59.999 stays 23:59:59.999, and the moment moves 2 hours
        // earlier.
        ZoneId server = ZoneId.systemDefault();
        ZonedDateTime serverTime = new Date(dueDate).toInstant().atZone(server);
        return serverTime.withZoneSameLocal(getTimeZone(user).toZoneId()).toInstant().toEpochMilli();
    }

    public String formatDueDate(Long dueDate) {
        return formatDueDate(dueDate, AuthenticatedUserThreadLocal.get());
    }

    public String formatDueDate(Long dueDate, ConfluenceUser user) {
        if (dueDate == null) {
            return null;
        }
        return dateFormatterCacheManager.getDateFormatter(user).formatDateTime(new Date(dueDate));
    }

    private TimeZone getTimeZone(ConfluenceUser user) {
        // Users given as null get the server's default time zone.
        return user == null ? TimeZone.getDefault() : dateFormatterCacheManager.getDateFormatter(user).getTimeZone();
    }

    private static long endOfDay(LocalDate day, ZoneId zone) {
        // The start of the next day less one millisecond, so 23:59:59.999 of the given day in that
        // zone. This holds on daylight saving shift days too.
        return day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
    }
}
