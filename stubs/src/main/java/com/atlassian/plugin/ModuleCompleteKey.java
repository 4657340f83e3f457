// Stand-in for the Atlassian plugin system: the key of a plugin module, plugin key and module key.
package com.atlassian.plugin;

public class ModuleCompleteKey {
    private final String pluginKey;
    private final String moduleKey;

    public ModuleCompleteKey(String pluginKey, String moduleKey) {
        this.pluginKey = pluginKey;
        this.moduleKey = moduleKey;
    }

    public ModuleCompleteKey(String completeKey) {
        // A key without a colon throws StringIndexOutOfBoundsException here; the real class throws
        // IllegalArgumentException.
        this(completeKey.substring(0, completeKey.indexOf(':')), completeKey.substring(completeKey.indexOf(':') + 1));
    }

    public String getPluginKey() {
        return pluginKey;
    }

    public String getModuleKey() {
        return moduleKey;
    }

    public String getCompleteKey() {
        return pluginKey + ":" + moduleKey;
    }

    @Override
    public String toString() {
        return getCompleteKey();
    }
}
