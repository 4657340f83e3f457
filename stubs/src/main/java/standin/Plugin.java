// Stand-in for Confluence's plugin system: one installed plugin, its Spring context and its modules.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Element;

public class Plugin {
    /** Inherited: a thread that plugin code starts runs that plugin's code, as in Confluence. */
    private static final ThreadLocal<Plugin> CURRENT = new InheritableThreadLocal<>();

    final String key;
    final String name;
    /** The folder or jar that holds the descriptor, the plugin's classes and its resources. */
    final URL root;
    final Element descriptor;
    final ClassLoader resources;
    final GenericApplicationContext context;
    final List<String> i18nLocations = new ArrayList<>();
    final List<Runnable> onStart = new ArrayList<>();
    final Map<String, Object> modules = new LinkedHashMap<>();
    Velocity velocity;
    I18n i18n;

    Plugin(String key, String name, URL root, Element descriptor, GenericApplicationContext parent) {
        this.key = key;
        this.name = name;
        this.root = root;
        this.descriptor = descriptor;
        this.resources = new URLClassLoader(new URL[] {root}, null);
        this.context = new GenericApplicationContext(parent);
        this.context.setClassLoader(Plugin.class.getClassLoader());
        this.context.setDisplayName(key);
    }

    public String getKey() {
        return key;
    }

    public GenericApplicationContext getContext() {
        return context;
    }

    /** The plugin whose code the current thread runs, or null for the host's own. */
    public static Plugin current() {
        return CURRENT.get();
    }

    /** Marks the current thread as running the host's own code (a pooled thread may have inherited a plugin). */
    static void none() {
        CURRENT.remove();
    }

    /** Runs plugin code with this plugin as the current one, as the host does for each call into a plugin. */
    public <T> T call(Callable<T> work) throws Exception {
        Plugin previous = CURRENT.get();
        CURRENT.set(this);
        try {
            return work.call();
        } finally {
            CURRENT.set(previous);
        }
    }

    /** As call, for work that throws no checked exception. */
    public <T> T callUnchecked(Callable<T> work) {
        try {
            return call(work);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void run(Runnable work) {
        try {
            call(() -> {
                work.run();
                return null;
            });
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates a module object of this plugin with its constructor arguments autowired, as the host does. */
    public <T> T create(Class<T> type) {
        AutowireCapableBeanFactory factory = context.getAutowireCapableBeanFactory();
        @SuppressWarnings("unchecked")
        T bean = (T) factory.createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        return bean;
    }

    public Class<?> loadClass(String className) {
        try {
            // Every plugin's classes load through the host's class loader, so all plugins share
            // one class space. Confluence gives each OSGi plugin its own bundle class loader.
            return Class.forName(className.trim(), true, Plugin.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Plugin " + key + ": class not found: " + className, e);
        }
    }

    public URL getResource(String path) {
        return resources.getResource(path.startsWith("/") ? path.substring(1) : path);
    }

    public InputStream openResource(String path) {
        URL url = getResource(path);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> modules(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object module : modules.values()) {
            if (type.isInstance(module)) {
                found.add((T) module);
            }
        }
        return found;
    }

    @Override
    public String toString() {
        return key;
    }
}
