// Stand-in for the UPM licence store: no plugin has a licence; only a test's own call can give one.
package standin;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Licences implements PluginLicenseManager {
    private final Map<String, PluginLicense> licences = new ConcurrentHashMap<>();

    /** The licence of the plugin whose code calls. */
    public Option<PluginLicense> getLicense() {
        Plugin plugin = Plugin.current();
        return plugin == null ? Option.none() : Option.option(licences.get(plugin.key));
    }

    /** Gives a plugin a licence, or takes it away with null; for tests. */
    public void set(String pluginKey, PluginLicense licence) {
        if (licence == null) {
            licences.remove(pluginKey);
        } else {
            licences.put(pluginKey, licence);
        }
    }
}
