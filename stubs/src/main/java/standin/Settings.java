// Stand-in for SAL plugin settings: kept in the host's Bandana, global or by space key.
package standin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

public class Settings implements PluginSettingsFactory {
    private final BandanaManager bandana;

    public Settings(BandanaManager bandana) {
        this.bandana = bandana;
    }

    public PluginSettings createSettingsForKey(String key) {
        ConfluenceBandanaContext context = key == null ? ConfluenceBandanaContext.GLOBAL_CONTEXT : new ConfluenceBandanaContext(key);
        return new PluginSettings() {
            public Object get(String name) {
                return bandana.getValue(context, name);
            }

            // Any value is stored as given here, whereas SAL's PluginSettings accepts only a
            // String, List, Map or Properties.
            public Object put(String name, Object value) {
                Object previous = bandana.getValue(context, name);
                bandana.setValue(context, name, value);
                return previous;
            }
        };
    }
}
