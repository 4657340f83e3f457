/*
 * Answers whether the page diff feature is on globally, for a space or for a user.
 */
package com.norvonex.confluence.handy.macros.diff;

public interface PageDiffSettingsManager {

    boolean isEnabledGlobally();

    boolean isEnabledForSpace(String spaceKey);

    boolean isEnabledForUser(String userKey);

    void setEnabled(String owner, boolean enabled);
}
