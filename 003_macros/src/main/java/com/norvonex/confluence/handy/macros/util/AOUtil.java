/*
 * Builds bind placeholders with one question mark per collection element, joined by a comma and a
 * space.
 */
package com.norvonex.confluence.handy.macros.util;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class AOUtil {
    private AOUtil() {throw new IllegalAccessError("Utility class");}

    public static String getPlaceholderWithQuestionMarks(final Collection<?> list) {
        // Three elements give "?, ?, ?", and an empty collection gives an empty string.
        return StringUtils.repeat("?", ", ", list.size());
    }
}
