/*
 * Declares reading and writing of an on/off flag kept per owner string.
 */
package com.norvonex.confluence.handy.macros.settings;

public interface HandyHeaderSettingsService {
    boolean isEnabled(String owner);

    void setEnabled(String owner, boolean enabled);
}
