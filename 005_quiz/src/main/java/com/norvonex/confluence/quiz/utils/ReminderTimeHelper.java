package com.norvonex.confluence.quiz.utils;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * When reminders are due: a number of days after enrolment, or a number of days before the due
 * date.
 */
public class ReminderTimeHelper {

    /**
     * 86400000 ms.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * Empty when no positive day count is set, or when the reminder would come at or after the
     * due date.
     */
    public static Optional<Long> tryComputeDAEReminderTime(Integer daysAfterEnrollment, Long enrolledDate, Long dueDate) {
        if (daysAfterEnrollment == null || daysAfterEnrollment <= 0 || enrolledDate == null) {
            return Optional.empty();
        }
        // The int count times the long DAY is computed in long, e.g. 3 days add 259200000 ms.
        long time = enrolledDate + daysAfterEnrollment * DAY;
        if (dueDate != null && time >= dueDate) {
            return Optional.empty();
        }
        return Optional.of(time);
    }

    public static Optional<Long> tryComputeDueDateReminderTime(Integer daysBeforeDueDate, Long dueDate) {
        if (daysBeforeDueDate == null || dueDate == null) {
            return Optional.empty();
        }
        // No sign check: 0 gives the due date itself, and a negative count gives a time after it.
        return Optional.of(dueDate - daysBeforeDueDate * DAY);
    }
}
