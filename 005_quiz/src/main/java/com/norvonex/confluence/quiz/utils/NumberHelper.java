package com.norvonex.confluence.quiz.utils;

import org.apache.commons.lang3.StringUtils;

import java.util.List;
import java.util.stream.Collectors;

public class NumberHelper {

    /**
     * A missing or non-numeric value means no limit.
     */
    public static int getValueOrMaxInt(String value) {
        try {
            // Null trims to null, which parseInt rejects, so a missing value also ends in the
            // catch. So does a number outside the int range. Zero and negative numbers are
            // returned as they are.
            return Integer.parseInt(StringUtils.trim(value));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    public static Integer getValueOrZero(String value) {
        try {
            // Same parsing as getValueOrMaxInt, with 0 for null, non-numeric and out-of-range
            // input.
            return Integer.parseInt(StringUtils.trim(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * For an SQL IN list, e.g. [1, 2, 3] gives "1,2,3"; numbers only, so nothing needs quoting.
     */
    public static String joinNumbersByComma(List<? extends Number> numbers) {
        // An empty list gives an empty string.
        return numbers.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
