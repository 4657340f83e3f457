/*
 * Helpers that split strings and parse integers, returning defaults or empty Optionals instead of
 * throwing for bad text.
 */
package com.norvonex.confluence.handy.macros.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class StringUtil {
    private StringUtil() {throw new IllegalAccessError("Utility class");}

    /**
     * splitter is a regular expression; null or empty input gives an empty list, and any other
     * input gives a fixed-size list backed by the split array.
     */
    public static List<String> splitString(final String value, final String splitter) {
        return Optional.ofNullable(value)
                .filter(users -> !users.isEmpty())
                .map(users -> Arrays.asList(users.split(splitter)))
                .orElseGet(Collections::emptyList);
    }

    /**
     * Accepts only plain digit strings, so "-5", "+5" and null give defaultValue, and "500" with
     * maxValue 100 gives 100. A digit string beyond int range still throws NumberFormatException.
     */
    public static int parsePositiveInt(final String value, final int defaultValue, final int maxValue) {
        return StringUtils.defaultString(value).matches("\\d+")
                ? Math.min(Integer.parseInt(value), maxValue)
                : defaultValue;
    }

    /**
     * Unlike parsePositiveInt, this accepts a leading sign, and it returns empty for null or
     * non-numeric text.
     */
    public static Optional<Integer> parseInteger(final String value) {
        try {
            final Integer number = Integer.valueOf(value);
            return Optional.of(number);
        }
        catch (NumberFormatException ex) {
            return Optional.empty();
        }
    }
}
