/*
 * Names the three settings scopes and builds owner strings by prefixing a space key or a user key
 * with its scope.
 */
package com.norvonex.confluence.handy.macros.util;

public interface ConfigLevels {
    String GLOBAL_SETTINGS = "global";
    String SPACE_SETTINGS = "space:";
    String PERSONAL_SETTINGS = "user:";

    static String getSpaceSettingsKey(String spaceKey) {
        return SPACE_SETTINGS + spaceKey;
    }

    static String getPersonalSettingsKey(String confluenceUserKey) {
        return PERSONAL_SETTINGS + confluenceUserKey;
    }

    /**
     * Returns the text between the first and second colon, so "space:ABC" gives "ABC"; "global"
     * has no colon and throws ArrayIndexOutOfBoundsException.
     */
    static String splitOwnerAndGetKey(String owner) {
        return owner.split(":")[1];
    }
}
