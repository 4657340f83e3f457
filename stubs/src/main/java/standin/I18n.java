// Stand-in for Confluence's i18n: texts from the current plugin's i18n resources, then the host's.
package standin;

import com.atlassian.confluence.util.i18n.I18NBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class I18n implements I18NBean {
    private static I18n hostI18n;
    private final Properties texts = new Properties();

    private I18n(Plugin plugin) {
        load(Velocity.class.getClassLoader().getResourceAsStream("standin/confluence-i18n.properties"));
        if (plugin != null) {
            for (String location : plugin.i18nLocations) {
                load(plugin.openResource(location.replace('.', '/') + ".properties"));
            }
        }
    }

    private void load(InputStream in) {
        if (in == null) {
            return;
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            texts.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The texts of the current plugin (or of the host when no plugin runs). */
    public static synchronized I18n current() {
        return of(Plugin.current());
    }

    static synchronized I18n of(Plugin plugin) {
        if (plugin == null) {
            if (hostI18n == null) {
                hostI18n = new I18n(null);
            }
            return hostI18n;
        }
        if (plugin.i18n == null) {
            plugin.i18n = new I18n(plugin);
        }
        return plugin.i18n;
    }

    /** The text of a key, or the key itself when there is none. */
    public String getText(String key) {
        return texts.getProperty(key, key);
    }

    public String getText(String key, Object[] args) {
        return args == null || args.length == 0 ? getText(key) : new MessageFormat(getText(key)).format(args);
    }
}
