package com.norvonex.confluence.quiz.utils;

import org.apache.commons.lang3.StringUtils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Reads the number settings of the quiz-settings macro and formats success rates.
 */
public class QuizSettingsNumberHelper {

    /**
     * A positive number of attempts; anything else (none, 0, "unlimited") means unlimited, which
     * is Integer.MAX_VALUE.
     */
    public static int getAttempts(String attempts) {
        // Numbers beyond the int range also come back as unlimited.
        int value = NumberHelper.getValueOrMaxInt(attempts);
        return value > 0 ? value : Integer.MAX_VALUE;
    }

    /**
     * The setting is in seconds; the result is in milliseconds, 0 for no limit.
     */
    public static int getTimeLimit(String timeLimit) {
        int seconds = NumberHelper.getValueOrZero(timeLimit);
        // E.g. "90" gives 90000; negative and non-numeric settings give 0.
        return seconds > 0 ? seconds * 1000 : 0;
    }

    /**
     * Days before the due date, or null when the setting is empty or not a number.
     */
    public static Integer getDueDateReminder(String reminder) {
        try {
            // Integer.valueOf(null) throws NumberFormatException, so a missing setting gives null.
            // Zero and negative numbers are returned unchanged.
            return Integer.valueOf(StringUtils.trim(reminder));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Percent of succeeded in total, 0 when the total is 0.
     */
    public static double calculateRate(int succeeded, int total) {
        // 100.0 makes the division floating point: 2 of 3 gives 66.666…, not 0.
        return total > 0 ? succeeded * 100.0 / total : 0;
    }

    /**
     * The percentage without the percent sign, with up to two decimals, e.g. "66.67".
     */
    public static String getLocalizedRate(int succeeded, int total) {
        // The English locale fixes the dot as decimal separator, whatever the server's locale is.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
        // Default half-even rounding: 2 of 3 gives "66.67", and 1 of 2 gives "50" with no trailing
        // zeros.
        format.setMaximumFractionDigits(2);
        return format.format(calculateRate(succeeded, total));
    }

    /**
     * The percentage with the counts, e.g. "66.67% (2/3)".
     */
    public static String getLocalizedRateDetails(int succeeded, int total) {
        return getLocalizedRate(succeeded, total) + "% (" + succeeded + "/" + total + ")";
    }
}
