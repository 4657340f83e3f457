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

    /** The host's services of that type (e.g. its content merger), then the plugins' modules of that type. */
    public <M> List<M> getEnabledModulesByClass(Class<M> moduleClass) {
        List<M> found = new ArrayList<>(host.context.getBeansOfType(moduleClass).values());
        found.addAll(host.modules(moduleClass));
        return found;
    }
}
