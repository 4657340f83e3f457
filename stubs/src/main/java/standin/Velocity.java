// Stand-in for Confluence's velocity rendering: Apache Velocity 1.7, templates from the current plugin, then the host.
package standin;

import com.opensymphony.webwork.ServletActionContext;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.ExtendedProperties;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.Resource;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

/**
 * Keeps one lazily built Velocity engine per plugin and one for the host, chosen under a lock by
 * the current plugin, and renders named or inline templates from a map context. Each engine's
 * loader looks in the plugin's resources first and then on the host class path.
 */
public class Velocity {
    private static Velocity hostVelocity;
    private final VelocityEngine engine = new VelocityEngine();

    private Velocity(Plugin plugin) {
        engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "standin");
        engine.setProperty("standin.resource.loader.instance", new Loader(plugin));
        engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
        engine.setProperty(RuntimeConstants.VM_LIBRARY, "");
        engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        engine.init();
    }

    /** The engine of the current plugin (or of the host when no plugin runs). */
    static synchronized Velocity current() {
        Plugin plugin = Plugin.current();
        if (plugin == null) {
            if (hostVelocity == null) {
                hostVelocity = new Velocity(null);
            }
            return hostVelocity;
        }
        if (plugin.velocity == null) {
            plugin.velocity = new Velocity(plugin);
        }
        return plugin.velocity;
    }

    /** A new mutable context with what Confluence puts in every velocity context. */
    public static Map<String, Object> defaultContext() {
        Map<String, Object> context = new HashMap<>();
        context.put("req", ServletActionContext.getRequest());
        context.put("i18n", I18n.current());
        context.put("contextPath", "");
        return context;
    }

    public static String render(String templateName, Map<?, ?> context) {
        return current().renderTemplate(templateName, context);
    }

    /** Renders a template given as text, e.g. a web item's link. */
    public static String evaluate(String template, Map<?, ?> context) {
        StringWriter out = new StringWriter();
        current().engine.evaluate(velocityContext(context), out, "inline", template);
        return out.toString();
    }

    private String renderTemplate(String templateName, Map<?, ?> context) {
        try {
            Template template = engine.getTemplate(strip(templateName), "UTF-8");
            StringWriter out = new StringWriter();
            template.merge(velocityContext(context), out);
            return out.toString();
        } catch (ResourceNotFoundException e) {
            throw new IllegalArgumentException("Template not found: " + templateName, e);
        }
    }

    private static VelocityContext velocityContext(Map<?, ?> context) {
        VelocityContext velocityContext = new VelocityContext();
        for (Map.Entry<?, ?> entry : context.entrySet()) {
            velocityContext.put(String.valueOf(entry.getKey()), entry.getValue());
        }
        return velocityContext;
    }

    private static String strip(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /** Finds a template in the plugin's own resources, then in the host's. */
    static final class Loader extends ResourceLoader {
        private final Plugin plugin;

        Loader(Plugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public void init(ExtendedProperties configuration) {
        }

        @Override
        public InputStream getResourceStream(String source) throws ResourceNotFoundException {
            String path = strip(source);
            InputStream in = plugin == null ? null : plugin.openResource(path);
            if (in == null) {
                in = Velocity.class.getClassLoader().getResourceAsStream(path);
            }
            if (in == null) {
                throw new ResourceNotFoundException("Template not found: " + source);
            }
            return in;
        }

        @Override
        public boolean isSourceModified(Resource resource) {
            return false;
        }

        @Override
        public long getLastModified(Resource resource) {
            return 0;
        }
    }
}
