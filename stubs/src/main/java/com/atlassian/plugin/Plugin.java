// Stand-in for the Atlassian plugin system: an installed plugin.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();

    PluginInformation getPluginInformation();
}
