// Stand-in for the Atlassian web resources: the plugins' web-resource modules, the ones the page being served needs, and their tags.
package standin;

import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.webresource.api.WebResourceManager;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

import com.opensymphony.webwork.ServletActionContext;

public class WebResources implements WebResourceManager, com.atlassian.plugin.webresource.WebResourceManager,
        com.atlassian.plugin.webresource.WebResourceUrlProvider {
    private static final String REQUIRED = "standin.requiredWebResources";

    static {
        PluginLoader.MODULES.put("web-resource", WebResources::module);
    }

    /** A web-resource module: known by its complete key pluginKey:moduleKey, with its resources by name. */
    private static void module(Plugin plugin, Element element) {
        Map<String, String> resources = new LinkedHashMap<>();
        for (Element resource : PluginLoader.children(element, "resource")) {
            resources.put(resource.getAttribute("name"), resource.getAttribute("location"));
        }
        plugin.modules.put("web-resource:" + element.getAttribute("key"), new Module(plugin.key + ":" + element.getAttribute("key"), resources));
    }

    public record Module(String completeKey, Map<String, String> resources) {
    }

    /** Where in the plugin the resource of that name of its web-resource module is. */
    static Optional<String> location(Plugin plugin, String moduleKey, String resourceName) {
        return plugin.modules(Module.class).stream().filter(m -> m.completeKey().equals(plugin.key + ":" + moduleKey))
                .map(m -> m.resources().get(resourceName)).filter(java.util.Objects::nonNull).findFirst();
    }

    /** Notes a web resource the page of the current request needs; an unknown key is refused. */
    public void requireResource(String moduleCompleteKey) {
        if (Host.get().modules(Module.class).stream().noneMatch(m -> m.completeKey().equals(moduleCompleteKey))) {
            throw new IllegalArgumentException("No web resource " + moduleCompleteKey);
        }
        HttpServletRequest request = ServletActionContext.getRequest();
        if (request != null) {
            required(request).add(moduleCompleteKey);
        }
    }

    /** The web resources the page of a request needs, in the order asked for. */
    @SuppressWarnings("unchecked")
    public static Set<String> required(HttpServletRequest request) {
        Set<String> required = (Set<String>) request.getAttribute(REQUIRED);
        if (required == null) {
            required = new LinkedHashSet<>();
            request.setAttribute(REQUIRED, required);
        }
        return required;
    }

    /** A script tag for each .js and a link tag for each .css resource of the module, one to a line; "" for an unknown key. */
    public String getResourceTags(String moduleCompleteKey, UrlMode urlMode) {
        StringBuilder tags = new StringBuilder();
        for (Module module : Host.get().modules(Module.class)) {
            if (module.completeKey().equals(moduleCompleteKey)) {
                for (String name : module.resources().keySet()) {
                    String url = getStaticPluginResourceUrl(moduleCompleteKey, name, urlMode);
                    if (name.endsWith(".js")) {
                        tags.append("<script type=\"text/javascript\" src=\"").append(url).append("\"></script>\n");
                    } else if (name.endsWith(".css")) {
                        tags.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"").append(url).append("\" media=\"all\">\n");
                    }
                }
            }
        }
        return tags.toString();
    }

    public String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode) {
        // This stub returns the plain /download/resources/ path. The Atlassian web resource
        // manager puts a caching prefix before it.
        return (urlMode == UrlMode.ABSOLUTE ? Host.get().baseUrl() : "") + "/download/resources/" + moduleCompleteKey + "/" + resourceName;
    }
}
