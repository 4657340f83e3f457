// Stand-in for the Atlassian plugin system: the modules of the installed plugins.
package com.atlassian.plugin;

import java.util.List;

public interface PluginAccessor {
    Plugin getEnabledPlugin(String pluginKey);

    /** The enabled modules of that type, the host's own first. */
    <M> List<M> getEnabledModulesByClass(Class<M> moduleClass);
}
