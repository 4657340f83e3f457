// Stand-in for Atlassian REST: serves a plugin's REST module through Jersey 1, with JSON from JAXB annotations.
package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import com.sun.jersey.api.container.MappableContainerException;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.model.AbstractMethod;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCInstantiatedComponentProvider;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.w3c.dom.Element;

public final class Rest {
    /**
     * Access is granted by an annotation's simple name alone, from whatever package it comes, and
     * all three names count alike as allowing anonymous calls.
     */
    private static final Set<String> ANONYMOUS = Set.of("AnonymousAllowed", "UnrestrictedAccess", "AnonymousSiteAccess");
    /**
     * SystemAdminOnly asks only for a Confluence administrator here, the same as AdminOnly,
     * whereas Atlassian REST asks for a system administrator.
     */
    private static final Set<String> ADMIN = Set.of("AdminOnly", "SystemAdminOnly");

    private Rest() {
    }

    /** A REST module: its resources answer under /rest/{path}/{version} (or /rest/{path}/latest). */
    public static final class Module {
        final Plugin plugin;
        final String path;
        final String version;
        final ServletContainer container;
        private boolean initialised;

        Module(Plugin plugin, String path, String version, ServletContainer container) {
            this.plugin = plugin;
            this.path = path.startsWith("/") ? path : "/" + path;
            this.version = version;
            this.container = container;
        }
    }

    static void module(Plugin plugin, Element element) throws Exception {
        List<String> packages = new ArrayList<>();
        for (Element pack : PluginLoader.children(element, "package")) {
            packages.add(pack.getTextContent().trim());
        }
        Set<Class<?>> classes = new HashSet<>();
        for (String resource : PluginLoader.listResources(plugin.root)) {
            if (!resource.endsWith(".class")) {
                continue;
            }
            String className = resource.substring(0, resource.length() - 6).replace('/', '.');
            if (!packages.isEmpty() && packages.stream().noneMatch(className::startsWith)) {
                continue;
            }
            try {
                Class<?> type = Class.forName(className, false, Plugin.class.getClassLoader());
                if (type.isAnnotationPresent(Path.class) || type.isAnnotationPresent(Provider.class)) {
                    classes.add(type);
                }
            } catch (Throwable ignored) {
                // A class that does not load is no resource.
            }
        }
        DefaultResourceConfig config = new DefaultResourceConfig(classes);
        config.getSingletons().add(new JacksonJaxbJsonProvider());
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        config.getProperties().put(ResourceConfig.PROPERTY_RESOURCE_FILTER_FACTORIES, List.of(new Security()));
        ServletContainer container = new ServletContainer(config) {
            @Override
            protected void initiate(ResourceConfig resourceConfig, WebApplication application) {
                application.initiate(resourceConfig, new Components(plugin, classes));
            }
        };
        plugin.modules.put(element.getAttribute("key"),
                new Module(plugin, element.getAttribute("path"), element.getAttribute("version"), container));
    }

    static void dispatch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String uri = request.getRequestURI();
        Host host = Host.get();
        for (Module module : host.modules(Module.class)) {
            // Each module also answers under latest; where several modules share a path, the first
            // one listed takes latest here, not the highest version as in Atlassian REST.
            for (String version : List.of(module.version, "latest")) {
                String prefix = "/rest" + module.path + "/" + version;
                if (uri.equals(prefix) || uri.startsWith(prefix + "/")) {
                    module.plugin.call(() -> {
                        synchronized (module) {
                            if (!module.initialised) {
                                module.container.init(host.web().servletConfig(module.path));
                                module.initialised = true;
                            }
                        }
                        module.container.service(Web.withPath(request, prefix, uri.substring(prefix.length())), response);
                        return null;
                    });
                    return;
                }
            }
        }
        response.sendError(404, "No REST resource at " + uri);
    }

    /** Creates resources through the plugin's context, with their constructor arguments autowired. */
    private static final class Components implements IoCComponentProviderFactory {
        private final Plugin plugin;
        private final Set<Class<?>> resources;

        Components(Plugin plugin, Set<Class<?>> resources) {
            this.plugin = plugin;
            this.resources = resources;
        }

        public IoCComponentProvider getComponentProvider(Class<?> type) {
            return getComponentProvider(null, type);
        }

        public IoCComponentProvider getComponentProvider(ComponentContext context, Class<?> type) {
            if (!resources.contains(type) || !type.isAnnotationPresent(Path.class)) {
                return null;
            }
            return new IoCInstantiatedComponentProvider() {
                public Object getInstance() {
                    return plugin.create(type);
                }

                public Object getInjectableInstance(Object instance) {
                    return instance;
                }
            };
        }
    }

    /** Resources need a logged-in user unless anonymous access is allowed; admin-only ones need an administrator. */
    private static final class Security implements ResourceFilterFactory {
        public List<ResourceFilter> create(AbstractMethod method) {
            List<Annotation> annotations = new ArrayList<>(Arrays.asList(method.getAnnotations()));
            annotations.addAll(Arrays.asList(method.getResource().getResourceClass().getAnnotations()));
            boolean anonymous = annotations.stream().anyMatch(a -> ANONYMOUS.contains(a.annotationType().getSimpleName()));
            boolean admin = annotations.stream().anyMatch(a -> ADMIN.contains(a.annotationType().getSimpleName()));
            ContainerRequestFilter check = request -> {
                if (!anonymous && AuthenticatedUserThreadLocal.get() == null) {
                    throw new WebApplicationException(401);
                }
                if (admin && !Host.get().permissions.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
                    throw new WebApplicationException(403);
                }
                return request;
            };
            return List.of(new ResourceFilter() {
                public ContainerRequestFilter getRequestFilter() {
                    return check;
                }

                public ContainerResponseFilter getResponseFilter() {
                    return null;
                }
            });
        }
    }
}
