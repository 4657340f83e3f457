// Stand-in for the Atlassian plugin system's accessor: the modules of the installed plugins, and the host's own.
package standin;

import com.atlassian.plugin.PluginAccessor;

import java.util.ArrayList;
import java.util.List;

public class PluginModules implements PluginAccessor {
    private final Host host;

    PluginModules(Host host) {
        this.host = host;
    }

    /** An installed plugin, with the version its descriptor gives. */
    public com.atlassian.plugin.Plugin getEnabledPlugin(String pluginKey) {
        Plugin plugin = host.plugin(pluginKey);
        if (plugin == null) {
            return null;
        }
        org.w3c.dom.Element info = PluginLoader.child(plugin.descriptor, "plugin-info");
        org.w3c.dom.Element version = info == null ? null : PluginLoader.child(info, "version");
        com.atlassian.plugin.PluginInformation information =
                new com.atlassian.plugin.PluginInformation(version == null ? null : version.getTextContent().trim());
        // Only the key and version are given here; Atlassian's Plugin also carries its name, state
        // and module descriptors.
        return new com.atlassian.plugin.Plugin() {
            public String getKey() {
                return pluginKey;
            }

            public com.atlassian.plugin.PluginInformation getPluginInformation() {
                return information;
            }
        };
    }

    /** The host's services of that type (e.g. its content merger), then the plugins' modules of that type. */
    public <M> List<M> getEnabledModulesByClass(Class<M> moduleClass) {
        List<M> found = new ArrayList<>(host.context.getBeansOfType(moduleClass).values());
        found.addAll(host.modules(moduleClass));
        return found;
    }
}
