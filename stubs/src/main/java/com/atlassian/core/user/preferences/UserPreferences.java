// Stand-in for Atlassian core: a user's preferences over their property set.
package com.atlassian.core.user.preferences;

import com.opensymphony.module.propertyset.PropertySet;

public class UserPreferences {
    private final PropertySet propertySet;

    public UserPreferences(PropertySet propertySet) {
        this.propertySet = propertySet;
    }

    /** The preference, false when it was never set. */
    public boolean getBoolean(String key) {
        return propertySet != null && propertySet.exists(key) && propertySet.getBoolean(key);
    }
}
