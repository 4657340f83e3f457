// Stand-in for Confluence's web front: serves the host and its plugins over HTTP on localhost, with HTTP Basic login.
package standin;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Runs Jetty on localhost with one front servlet that takes the user from HTTP Basic credentials
 * or a trusted-request header and sets it and the request on the thread. It then runs the plugin
 * filters matching the path, ordered by weight, and finally dispatches by the longest route prefix
 * or to actions. Plugin filters and servlets are initialised on first use and run inside their
 * plugin's call context, and the thread state is cleared after every request.
 */
public class Web {
    public interface Route {
        void handle(HttpServletRequest request, HttpServletResponse response) throws Exception;
    }

    /** Handlers of the host's own addresses, by path prefix; the longest matching prefix serves a request. */
    public static final Map<String, Route> ROUTES = new LinkedHashMap<>();

    static {
        ROUTES.put("/rest/api/", ContentApi::handle);
        ROUTES.put("/rest/", Rest::dispatch);
        ROUTES.put("/plugins/servlet/", Web::pluginServlet);
        ROUTES.put("/download/resources/", Web::resource);
        ROUTES.put("/download/attachments/", Web::attachment);
    }

    private final Host host;
    private final Server server;
    private final Set<Object> initialised = ConcurrentHashMap.newKeySet();
    private ServletContext servletContext;

    Web(Host host, int port) {
        this.host = host;
        this.server = new Server(new InetSocketAddress("localhost", port));
    }

    void start() throws Exception {
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/");
        ServletHolder holder = new ServletHolder(new Front());
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        handler.addServlet(holder, "/");
        server.setHandler(handler);
        server.start();
        servletContext = handler.getServletContext();
    }

    void stop() throws Exception {
        server.stop();
    }

    int port() {
        return ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    private final class Front extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            request.setCharacterEncoding("UTF-8");
            Plugin.none();
            ConfluenceUser user = null;
            String authorization = request.getHeader("Authorization");
            if (authorization != null && authorization.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                user = host.users.authenticate(credentials[0], credentials.length > 1 ? credentials[1] : null);
                if (user == null) {
                    response.setHeader("WWW-Authenticate", "Basic realm=\"Confluence\"");
                    response.sendError(401, "Bad user name or password");
                    return;
                }
            } else if (TrustedRequests.username(request) != null) {
                user = host.users.getUserByName(TrustedRequests.username(request));
            }
            AuthenticatedUserThreadLocal.set(user);
            ServletActionContext.setRequest(request);
            ServletActionContext.setResponse(response);
            try {
                String path = request.getRequestURI();
                List<Modules.FilterModule> filters = new ArrayList<>();
                for (Modules.FilterModule filter : host.modules(Modules.FilterModule.class)) {
                    if (filter.urlPatterns().stream().anyMatch(p -> matches(p, path))) {
                        filters.add(filter);
                    }
                }
                filters.sort(Comparator.comparingInt(Modules.FilterModule::weight));
                chain(filters, 0).doFilter(request, response);
            } catch (IOException | ServletException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new ServletException(e);
            } finally {
                AuthenticatedUserThreadLocal.reset();
                ServletActionContext.setRequest(null);
                ServletActionContext.setResponse(null);
            }
        }
    }

    private FilterChain chain(List<Modules.FilterModule> filters, int index) {
        return (request, response) -> {
            if (index < filters.size()) {
                Modules.FilterModule module = filters.get(index);
                Filter filter = module.filter();
                try {
                    module.plugin().call(() -> {
                        if (initialised.add(filter)) {
                            filter.init(filterConfig(module.key()));
                        }
                        filter.doFilter(request, response, chain(filters, index + 1));
                        return null;
                    });
                } catch (IOException | ServletException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new ServletException(e);
                }
            } else {
                try {
                    route((HttpServletRequest) request, (HttpServletResponse) response);
                } catch (IOException | ServletException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new ServletException(e);
                }
            }
        };
    }

    private void route(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String path = request.getRequestURI();
        String best = null;
        for (String prefix : ROUTES.keySet()) {
            if ((path.startsWith(prefix) || path.equals(prefix)) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        if (best != null) {
            ROUTES.get(best).handle(request, response);
        } else if (path.endsWith(".action")) {
            Actions.handle(host, request, response);
        } else {
            response.sendError(404);
        }
    }

    /** Servlet url patterns: exact, "/prefix/*" or "*.suffix". */
    static boolean matches(String pattern, String path) {
        if (pattern.endsWith("/*")) {
            String prefix = pattern.substring(0, pattern.length() - 2);
            return path.equals(prefix) || path.startsWith(prefix + "/");
        }
        if (pattern.startsWith("*.")) {
            return path.endsWith(pattern.substring(1));
        }
        return pattern.equals(path) || (pattern.endsWith("*") && path.startsWith(pattern.substring(0, pattern.length() - 1)));
    }

    private static void pluginServlet(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Web web = Host.get().web();
        String rest = request.getRequestURI().substring("/plugins/servlet".length());
        for (Modules.ServletModule module : Host.get().modules(Modules.ServletModule.class)) {
            if (module.urlPatterns().stream().anyMatch(p -> matches(p, rest))) {
                Servlet servlet = module.servlet();
                module.plugin().call(() -> {
                    if (web.initialised.add(servlet)) {
                        servlet.init(web.servletConfig(module.key()));
                    }
                    servlet.service(withPath(request, "/plugins/servlet", rest), response);
                    return null;
                });
                return;
            }
        }
        response.sendError(404);
    }

    /** The request as a servlet mounted at servletPath sees it. */
    static HttpServletRequest withPath(HttpServletRequest request, String servletPath, String pathInfo) {
        return new HttpServletRequestWrapper(request) {
            @Override
            public String getServletPath() {
                return servletPath;
            }

            @Override
            public String getPathInfo() {
                return pathInfo == null || pathInfo.isEmpty() ? null : pathInfo;
            }
        };
    }

    /** /download/resources/{pluginKey}[:{moduleKey}]/{name}: a plugin's download resources. */
    private static void resource(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String rest = request.getRequestURI().substring("/download/resources/".length());
        int slash = rest.indexOf('/');
        if (slash < 0) {
            response.sendError(404);
            return;
        }
        String pluginKey = rest.substring(0, slash).split(":")[0];
        String name = rest.substring(slash + 1);
        Plugin plugin = Host.get().plugin(pluginKey);
        if (plugin == null) {
            response.sendError(404);
            return;
        }
        String location = name;
        for (Modules.DownloadResource resource : plugin.modules(Modules.DownloadResource.class)) {
            if (name.equals(resource.name()) || (resource.name().endsWith("/") && name.startsWith(resource.name()))) {
                location = resource.location() + name.substring(resource.name().endsWith("/") ? resource.name().length() : name.length());
                break;
            }
        }
        try (InputStream in = plugin.openResource(location)) {
            if (in == null) {
                response.sendError(404);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(location);
            response.setContentType(type == null ? "application/octet-stream" : type);
            in.transferTo(response.getOutputStream());
        }
    }

    /** /download/attachments/{contentId}/{fileName}: the file, for those who may view its content. */
    private static void attachment(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String[] parts = request.getRequestURI().substring("/download/attachments/".length()).split("/", 2);
        ContentEntityObject container = parts.length < 2 || !parts[0].matches("\\d+") ? null
                : Host.get().contents.getById(Long.parseLong(parts[0]));
        Attachment attachment = container == null ? null
                : container.getAttachmentNamed(java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        if (attachment == null) {
            response.sendError(404);
        } else if (!Host.get().permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, attachment)) {
            response.sendError(403);
        } else {
            response.setContentType(attachment.getMediaType());
            response.getOutputStream().write(Host.get().contents.getAttachmentData(attachment));
        }
    }

    ServletConfig servletConfig(String name) {
        return new ServletConfig() {
            public String getServletName() {
                return name;
            }

            public ServletContext getServletContext() {
                return servletContext;
            }

            // Always null in this stub, unlike Confluence, which passes a servlet module's
            // init-param values from its plugin descriptor.
            public String getInitParameter(String key) {
                return null;
            }

            public Enumeration<String> getInitParameterNames() {
                return Collections.emptyEnumeration();
            }
        };
    }

    FilterConfig filterConfig(String name) {
        return new FilterConfig() {
            public String getFilterName() {
                return name;
            }

            public ServletContext getServletContext() {
                return servletContext;
            }

            // Always null in this stub, unlike Confluence, which passes a filter module's
            // init-param values from its plugin descriptor.
            public String getInitParameter(String key) {
                return null;
            }

            public Enumeration<String> getInitParameterNames() {
                return Collections.emptyEnumeration();
            }
        };
    }
}
