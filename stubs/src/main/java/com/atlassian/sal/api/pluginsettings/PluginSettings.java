// Stand-in for the SAL API: a plugin's stored settings under one key.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {
    Object get(String key);

    Object put(String key, Object value);
}
