// Stand-in for Confluence's plugin system: reads a plugin's atlassian-plugin.xml and creates its components and modules.
package standin;

import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.plugin.web.Condition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.UrlResource;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class PluginLoader {
    public static final String DESCRIPTOR = "atlassian-plugin.xml";

    public interface Handler {
        void handle(Plugin plugin, Element element) throws Exception;
    }

    /** Handlers of elements that add beans to a plugin's context before it starts. */
    public static final Map<String, Handler> BEANS = new LinkedHashMap<>();
    /** Handlers of elements that become modules once the plugin's context has started. */
    public static final Map<String, Handler> MODULES = new LinkedHashMap<>();

    static {
        BEANS.put("component", PluginLoader::component);
        // A component-import element adds nothing here, whereas the Atlassian plugin framework
        // imports the named OSGi service into the plugin; any bean it would have supplied has to
        // come from the host context, which is the parent of each plugin's context.
        BEANS.put("component-import", (plugin, element) -> { });
        BEANS.put("resource", PluginLoader::resource);
        BEANS.put("ao", PluginLoader::activeObjects);
        MODULES.put("xhtml-macro", PluginLoader::macro);
        MODULES.put("transformer", PluginLoader::transformer);
        MODULES.put("xwork", PluginLoader::xwork);
        MODULES.put("web-item", PluginLoader::webItem);
        MODULES.put("servlet", PluginLoader::servlet);
        MODULES.put("servlet-filter", PluginLoader::filter);
        MODULES.put("rest", Rest::module);
        MODULES.put("plugin-info", (plugin, element) -> { });
        // A web-resource element is ignored here, while Confluence registers its JavaScript and
        // CSS so that pages can require them; nothing it lists is served.
        MODULES.put("web-resource", (plugin, element) -> { });
    }

    private PluginLoader() {
    }

    /** The roots (folders or jars) of every plugin descriptor on the class path. */
    public static List<URL> findPluginRoots(ClassLoader classLoader) throws IOException {
        List<URL> roots = new ArrayList<>();
        for (URL url : Collections.list(classLoader.getResources(DESCRIPTOR))) {
            roots.add(rootOf(url));
        }
        return roots;
    }

    static URL rootOf(URL descriptorUrl) throws IOException {
        if ("jar".equals(descriptorUrl.getProtocol())) {
            return ((JarURLConnection) descriptorUrl.openConnection()).getJarFileURL();
        }
        String external = descriptorUrl.toExternalForm();
        return new URL(external.substring(0, external.length() - DESCRIPTOR.length()));
    }

    static Plugin load(URL root, GenericApplicationContext hostContext) throws Exception {
        URL descriptorUrl = new URL(root.toExternalForm().endsWith("/") ? root + DESCRIPTOR : "jar:" + root + "!/" + DESCRIPTOR);
        Element descriptor;
        try (InputStream in = descriptorUrl.openStream()) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        String name = descriptor.getAttribute("name");
        return new Plugin(descriptor.getAttribute("key"), name.isEmpty() ? descriptor.getAttribute("key") : name,
                root, descriptor, hostContext);
    }

    /** Adds the plugin's beans, starts its context, then creates its modules, as the host does at plugin start. */
    static void start(Plugin plugin) throws Exception {
        plugin.call(() -> {
            for (Element element : children(plugin.descriptor)) {
                Handler handler = BEANS.get(element.getTagName());
                if (handler != null) {
                    handler.handle(plugin, element);
                }
            }
            List<String> springFiles = listResources(plugin.root).stream()
                    .filter(path -> path.startsWith("META-INF/spring/") && path.endsWith(".xml")).sorted().toList();
            XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(plugin.context);
            for (String path : springFiles) {
                reader.loadBeanDefinitions(new UrlResource(plugin.getResource(path)));
            }
            plugin.context.refresh();
            for (Element element : children(plugin.descriptor)) {
                Handler handler = MODULES.get(element.getTagName());
                if (handler != null) {
                    handler.handle(plugin, element);
                } else if (!BEANS.containsKey(element.getTagName())) {
                    System.err.println("standin: plugin " + plugin.key + ": <" + element.getTagName() + "> is not served");
                }
            }
            for (Runnable task : plugin.onStart) {
                task.run();
            }
            return null;
        });
    }

    private static void component(Plugin plugin, Element element) {
        // The class is loaded through the loader of the Plugin class (see Plugin.loadClass), not
        // through a separate loader for each plugin as in the OSGi-based plugin framework, so two
        // plugins cannot hold different classes of the same name.
        Class<?> type = plugin.loadClass(element.getAttribute("class"));
        RootBeanDefinition definition = new RootBeanDefinition(type);
        definition.setAutowireMode(hasOnlyDefaultConstructor(type)
                ? AutowireCapableBeanFactory.AUTOWIRE_BY_NAME : AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
        plugin.context.registerBeanDefinition(element.getAttribute("key"), definition);
        if ("true".equals(element.getAttribute("public"))) {
            Class<?>[] interfaces = children(element, "interface").stream()
                    .map(i -> plugin.loadClass(i.getTextContent().trim())).toArray(Class<?>[]::new);
            plugin.onStart.add(() -> Host.get().export(plugin.context.getBean(element.getAttribute("key")), interfaces));
        }
    }

    private static boolean hasOnlyDefaultConstructor(Class<?> type) {
        Constructor<?>[] constructors = type.getConstructors();
        return constructors.length == 1 && constructors[0].getParameterCount() == 0;
    }

    /**
     * The plugin's ActiveObjects: its entities in tables AO_{prefix}_..., where the prefix is the
     * element's prefix attribute or else taken from the plugin key; its upgrade tasks run at plugin start.
     */
    @SuppressWarnings("unchecked")
    private static void activeObjects(Plugin plugin, Element element) throws Exception {
        String prefix = element.getAttribute("prefix");
        if (prefix.isEmpty()) {
            byte[] hash = java.security.MessageDigest.getInstance("MD5").digest(plugin.key.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            prefix = String.format("%02X%02X%02X", hash[0], hash[1], hash[2]);
        }
        List<Class<? extends net.java.ao.RawEntity<?>>> entities = new ArrayList<>();
        for (Element entity : children(element, "entity")) {
            entities.add((Class<? extends net.java.ao.RawEntity<?>>) plugin.loadClass(entity.getTextContent()));
        }
        List<String> tasks = children(element, "upgradeTask").stream().map(e -> e.getTextContent().trim()).toList();
        standin.ao.Ao ao = standin.ao.Ao.create(Host.get().database, prefix, entities, () -> tasks.stream()
                .map(task -> (com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask) plugin.create(plugin.loadClass(task)))
                .toList());
        plugin.context.getBeanFactory().registerSingleton("activeObjects", ao);
        plugin.modules.put("ao", ao);
        plugin.onStart.add(ao::init);
    }

    private static void resource(Plugin plugin, Element element) {
        String type = element.getAttribute("type");
        if ("i18n".equals(type)) {
            plugin.i18nLocations.add(element.getAttribute("location"));
        } else if ("download".equals(type)) {
            String name = element.getAttribute("name");
            plugin.modules.put("resource:" + name, new Modules.DownloadResource(plugin, name, element.getAttribute("location")));
        }
    }

    private static void macro(Plugin plugin, Element element) {
        Macro macro = (Macro) plugin.create(plugin.loadClass(element.getAttribute("class")));
        String name = element.getAttribute("name");
        plugin.modules.put(element.getAttribute("key"), new Modules.MacroModule(plugin, name, macro));
    }

    private static void transformer(Plugin plugin, Element element) {
        Transformer transformer = (Transformer) plugin.create(plugin.loadClass(element.getAttribute("class")));
        plugin.modules.put(element.getAttribute("key"),
                new Modules.TransformerModule(plugin, element.getAttribute("chain"), transformer));
    }

    private static void xwork(Plugin plugin, Element element) {
        for (Element pack : children(element, "package")) {
            String namespace = pack.getAttribute("namespace");
            for (Element action : children(pack, "action")) {
                Map<String, Modules.Result> results = new HashMap<>();
                for (Element result : children(action, "result")) {
                    String type = result.getAttribute("type");
                    results.put(result.getAttribute("name"),
                            new Modules.Result(type.isEmpty() ? "velocity" : type, result.getTextContent().trim()));
                }
                String method = action.getAttribute("method");
                Modules.ActionModule module = new Modules.ActionModule(plugin, namespace, action.getAttribute("name"),
                        plugin.loadClass(action.getAttribute("class")), method.isEmpty() ? "execute" : method, results);
                plugin.modules.put("action:" + module.path(), module);
            }
        }
    }

    private static void webItem(Plugin plugin, Element element) {
        Element label = child(element, "label");
        String text = label == null ? "" : label.getTextContent().trim();
        if (label != null && text.isEmpty() && label.hasAttribute("key")) {
            text = plugin.callUnchecked(() -> I18n.of(plugin).getText(label.getAttribute("key")));
        }
        Element link = child(element, "link");
        String weight = element.getAttribute("weight");
        plugin.modules.put(element.getAttribute("key"), new Modules.WebItemModule(plugin, element.getAttribute("key"),
                element.getAttribute("section"), weight.isEmpty() ? 100 : Integer.parseInt(weight), text,
                link == null ? "" : link.getTextContent().trim(), conditions(plugin, element, false)));
    }

    /** The condition and conditions children of an element, all of which must pass (or one, with type OR). */
    public static Modules.Conditions conditions(Plugin plugin, Element element, boolean or) {
        List<Object> found = new ArrayList<>();
        for (Element child : children(element)) {
            if ("condition".equals(child.getTagName())) {
                Condition condition = (Condition) plugin.create(plugin.loadClass(child.getAttribute("class")));
                Map<String, String> params = new HashMap<>();
                for (Element param : children(child, "param")) {
                    params.put(param.getAttribute("name"),
                            param.hasAttribute("value") ? param.getAttribute("value") : param.getTextContent().trim());
                }
                condition.init(params);
                found.add(new Modules.ConditionRef(condition, "true".equals(child.getAttribute("invert"))));
            } else if ("conditions".equals(child.getTagName())) {
                found.add(conditions(plugin, child, "OR".equalsIgnoreCase(child.getAttribute("type"))));
            }
        }
        return new Modules.Conditions(or, found);
    }

    private static void servlet(Plugin plugin, Element element) {
        Servlet servlet = (Servlet) plugin.create(plugin.loadClass(element.getAttribute("class")));
        plugin.modules.put(element.getAttribute("key"),
                new Modules.ServletModule(plugin, element.getAttribute("key"), urlPatterns(element), servlet));
    }

    private static void filter(Plugin plugin, Element element) {
        Filter filter = (Filter) plugin.create(plugin.loadClass(element.getAttribute("class")));
        String weight = element.getAttribute("weight");
        plugin.modules.put(element.getAttribute("key"), new Modules.FilterModule(plugin, element.getAttribute("key"),
                urlPatterns(element), weight.isEmpty() ? 100 : Integer.parseInt(weight), filter));
    }

    private static List<String> urlPatterns(Element element) {
        List<String> patterns = new ArrayList<>();
        for (Element pattern : children(element, "url-pattern")) {
            patterns.add(pattern.getTextContent().trim());
        }
        return patterns;
    }

    /** Every resource path (classes included) under a plugin root, relative to it. */
    static List<String> listResources(URL root) throws IOException {
        List<String> paths = new ArrayList<>();
        if ("file".equals(root.getProtocol()) && root.getPath().endsWith("/")) {
            Path base;
            try {
                base = Paths.get(root.toURI());
            } catch (Exception e) {
                throw new IOException(e);
            }
            try (Stream<Path> walk = Files.walk(base)) {
                walk.filter(Files::isRegularFile).forEach(p -> paths.add(base.relativize(p).toString().replace(File.separatorChar, '/')));
            }
        } else {
            try (JarFile jar = new JarFile(new File(root.getPath()))) {
                for (Enumeration<java.util.jar.JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    java.util.jar.JarEntry entry = e.nextElement();
                    if (!entry.isDirectory()) {
                        paths.add(entry.getName());
                    }
                }
            }
        }
        return paths;
    }

    public static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    public static List<Element> children(Element parent, String tagName) {
        return children(parent).stream().filter(e -> e.getTagName().equals(tagName)).toList();
    }

    public static Element child(Element parent, String tagName) {
        List<Element> found = children(parent, tagName);
        return found.isEmpty() ? null : found.get(0);
    }
}
