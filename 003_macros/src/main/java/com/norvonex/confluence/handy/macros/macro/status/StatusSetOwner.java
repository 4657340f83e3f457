/*
 * Builds the owner strings that tag status sets: the fixed global value, or a space or user prefix
 * joined to that key.
 */
package com.norvonex.confluence.handy.macros.macro.status;

public interface StatusSetOwner {

    String GLOBAL_SET_OWNER = "global";
    String SPACE_SET_PREFIX_OWNER = "space:";
    String PERSONAL_SET_PREFIX_OWNER = "user:";

    static String getSpaceOwner(final String spaceKey) {
        return SPACE_SET_PREFIX_OWNER + spaceKey;
    }

    static String getPersonalOwner(final String userKey) {
        return PERSONAL_SET_PREFIX_OWNER + userKey;
    }
}
