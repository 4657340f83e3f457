/*
 * Holds one shared identifier string and two permission-denied messages; the private constructor
 * stops instantiation.
 */
package com.norvonex.confluence.handy.macros.util;

public final class Constants {
    public static final String TABLE_FILTER_EXCERPT_INCLUDE_STATIC = "tei-static";
    public static final String NO_READ_PERMISSION = "No permission to read content";
    public static final String NO_EDIT_PERMISSION = "No permission to edit content";

    private Constants() {
    }
}
