// Stand-in for Confluence's action front (XWork): the host's page view and edit actions and the plugins' actions.
package standin;

import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.pages.actions.ViewPageAction;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.opensymphony.webwork.ServletActionContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

public final class Actions {
    private static final String PROFILE = "system.profile";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private Actions() {
    }

    static void handle(Host host, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String path = request.getRequestURI();
        switch (path) {
            case "/pages/viewpage.action" -> viewPage(host, request, response);
            case "/pages/editpage.action" -> editPage(host, request, response);
            case "/pages/doeditpage.action" -> doEditPage(host, request, response);
            case "/users/viewmyprofile.action" -> viewProfile(host, response);
            default -> {
                Modules.ActionModule module = null;
                for (Plugin plugin : host.plugins) {
                    Object found = plugin.modules.get("action:" + path);
                    if (found != null) {
                        module = (Modules.ActionModule) found;
                    }
                }
                if (module == null) {
                    response.sendError(404, "No action " + path);
                } else if (path.startsWith("/admin/") && !host.permissions.isConfluenceAdministrator(AuthenticatedUserThreadLocal.get())) {
                    response.sendError(403, "Administrators only");
                } else {
                    Modules.ActionModule action = module;
                    action.plugin().call(() -> {
                        run(host, action, request, response);
                        return null;
                    });
                }
            }
        }
    }

    private static void run(Host host, Modules.ActionModule module, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        AutowireCapableBeanFactory factory = module.plugin().context.getAutowireCapableBeanFactory();
        Object action = factory.autowire(module.actionClass(), AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false);
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(action);
        autowireRestByType(module.plugin(), wrapper);
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            String name = parameter.getKey();
            if (wrapper.isWritableProperty(name)) {
                String[] values = parameter.getValue();
                try {
                    wrapper.setPropertyValue(name, values.length == 1 ? values[0] : values);
                } catch (RuntimeException ignored) {
                    // A value that does not convert is left unset, as the action front does.
                }
            }
        }
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        AbstractPage page = null;
        if (action instanceof PageAware) {
            PageAware pageAware = (PageAware) action;
            String pageId = request.getParameter("pageId");
            page = pageId != null && pageId.matches("\\d+") ? host.contents.getAbstractPage(Long.parseLong(pageId)) : null;
            if (page == null && pageAware.isPageRequired()) {
                response.sendError(404, "No page " + pageId);
                return;
            }
            if (page != null && pageAware.isViewPermissionRequired() && !host.permissions.hasPermission(user, Permission.VIEW, page)) {
                response.sendError(403, "Not permitted");
                return;
            }
            pageAware.setPage(page != null && pageAware.isLatestVersionRequired() ? (AbstractPage) page.getLatestVersion() : page);
        }
        if (action instanceof SpaceAware) {
            SpaceAware spaceAware = (SpaceAware) action;
            Space space = request.getParameter("spaceKey") != null ? host.contents.getSpace(request.getParameter("spaceKey"))
                    : page != null ? page.getSpace() : null;
            if (space == null && spaceAware.isSpaceRequired()) {
                response.sendError(404, "No space");
                return;
            }
            if (space != null && spaceAware.isViewPermissionRequired() && !host.permissions.hasPermission(user, Permission.VIEW, space)) {
                response.sendError(403, "Not permitted");
                return;
            }
            spaceAware.setSpace(space);
        }
        if (action instanceof ConfluenceActionSupport && !((ConfluenceActionSupport) action).isPermitted()) {
            response.sendError(403, "Not permitted");
            return;
        }
        Tracking tracking = new Tracking(response);
        String result;
        ServletActionContext.setResponse(tracking);
        try {
            result = (String) module.actionClass().getMethod(module.method()).invoke(action);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            ServletActionContext.setResponse(response);
        }
        Modules.Result mapped = result == null ? null : module.results().get(result);
        if (mapped == null) {
            if (!tracking.written && !response.isCommitted()) {
                response.sendError(500, "Action " + module.path() + " gave result '" + result + "', which has no view");
            }
            return;
        }
        if ("redirect".equals(mapped.type())) {
            response.sendRedirect(placeholders(mapped.location(), wrapper));
            return;
        }
        Map<String, Object> context = Velocity.defaultContext();
        context.put("action", action);
        context.put("page", page);
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(Velocity.render(mapped.location(), context));
    }

    /** Setters that no bean name matches get the one bean of their type, where there is exactly one. */
    private static void autowireRestByType(Plugin plugin, BeanWrapper action) {
        for (java.beans.PropertyDescriptor property : action.getPropertyDescriptors()) {
            Class<?> type = property.getPropertyType();
            if (property.getWriteMethod() == null || type == null || type.isPrimitive() || type.getName().startsWith("java.")
                    || plugin.context.containsBean(property.getName())) {
                continue;
            }
            String[] candidates = org.springframework.beans.factory.BeanFactoryUtils.beanNamesForTypeIncludingAncestors(plugin.context, type);
            if (candidates.length == 1) {
                action.setPropertyValue(property.getName(), plugin.context.getBean(candidates[0]));
            }
        }
    }

    /** ${property} in a result location, read from the action. */
    private static String placeholders(String location, BeanWrapper action) {
        Matcher m = PLACEHOLDER.matcher(location);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Object value = action.isReadableProperty(m.group(1)) ? action.getPropertyValue(m.group(1)) : "";
            m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(value)));
        }
        return m.appendTail(out).toString();
    }

    private static AbstractPage page(Host host, HttpServletRequest request, HttpServletResponse response, Permission permission)
            throws IOException {
        String pageId = request.getParameter("pageId");
        AbstractPage page = pageId != null && pageId.matches("\\d+") ? host.contents.getAbstractPage(Long.parseLong(pageId)) : null;
        if (page == null && request.getParameter("spaceKey") != null && request.getParameter("title") != null) {
            page = host.contents.findPage(request.getParameter("spaceKey"), request.getParameter("title"));
        }
        if (page == null || page.isDeleted() || !host.permissions.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            response.sendError(404, "No page " + pageId);
            return null;
        }
        if (!host.permissions.hasPermission(AuthenticatedUserThreadLocal.get(), permission, page)) {
            response.sendError(403, "Not permitted");
            return null;
        }
        return page;
    }

    /** A page as a user sees it: its rendered body, then the web items whose conditions pass. */
    private static void viewPage(Host host, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Writes a bare page of title, body, comments and web items in this stub, unlike
        // Confluence, which renders the page inside its full site layout.
        AbstractPage page = page(host, request, response, Permission.VIEW);
        if (page == null) {
            return;
        }
        ViewPageAction action = new ViewPageAction();
        action.setPage(page);
        action.execute();
        StringBuilder html = new StringBuilder("<html><head><title>").append(Storage.escape(page.getTitle())).append("</title>");
        for (String resource : WebResources.required(request)) {
            html.append("<meta name=\"web-resource\" content=\"").append(Storage.escape(resource)).append("\"/>");
        }
        html.append("</head><body><h1 id=\"title-text\">").append(Storage.escape(page.getTitle()))
                .append("</h1><div id=\"main-content\" class=\"wiki-content\">").append(action.getPageXHtmlContent())
                .append("</div><div id=\"comments\">");
        action.getCommentXHtmlContents().forEach((id, comment) -> html.append("<div class=\"comment\" id=\"comment-").append(id)
                .append("\">").append(comment).append("</div>"));
        html.append("</div><ul id=\"web-items\">");
        for (Modules.WebItemModule item : webItems(host, page.getSpace(), page)) {
            if (!item.section().startsWith(PROFILE)) {
                webItem(html, item, page);
            }
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(html.append("</ul></body></html>").toString());
    }

    private static void webItem(StringBuilder html, Modules.WebItemModule item, AbstractPage page) {
        html.append("<li><a id=\"").append(Storage.escape(item.key())).append("\" class=\"web-item ")
                .append(Storage.escape(item.section())).append("\" href=\"").append(Storage.escape(link(item, page)))
                .append("\">").append(Storage.escape(item.label())).append("</a></li>");
    }

    /** The logged-in user's profile: their name and the profile tabs (web items of the system.profile sections). */
    private static void viewProfile(Host host, HttpServletResponse response) throws IOException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            response.sendError(401);
            return;
        }
        StringBuilder html = new StringBuilder("<html><head><title>").append(Storage.escape(user.getFullName()))
                .append("</title></head><body><h1 id=\"title-text\">").append(Storage.escape(user.getFullName()))
                .append("</h1><ul id=\"web-items\">");
        for (Modules.WebItemModule item : webItems(host, null, null)) {
            if (item.section().startsWith(PROFILE)) {
                webItem(html, item, null);
            }
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(html.append("</ul></body></html>").toString());
    }

    /** The web items of all plugins whose conditions pass for the current user on this space and page. */
    public static List<Modules.WebItemModule> webItems(Host host, Space space, AbstractPage page) {
        Map<String, Object> context = conditionContext(space, page);
        return host.modules(Modules.WebItemModule.class).stream()
                .filter(item -> item.plugin().callUnchecked(() -> shows(item.conditions(), context)))
                .sorted((a, b) -> Integer.compare(a.weight(), b.weight())).toList();
    }

    public static Map<String, Object> conditionContext(Space space, AbstractPage page) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Map<String, Object> context = new HashMap<>();
        context.put(BaseConfluenceCondition.CONTEXT_KEY, new DefaultWebInterfaceContext(user, space, page));
        context.put("page", page);
        context.put("space", space);
        context.put("user", user);
        return context;
    }

    public static boolean shows(Modules.Conditions conditions, Map<String, Object> context) {
        for (Object entry : conditions.conditions()) {
            boolean passes = entry instanceof Modules.Conditions
                    ? shows((Modules.Conditions) entry, context)
                    : ((Modules.ConditionRef) entry).condition().shouldDisplay(context) != ((Modules.ConditionRef) entry).invert();
            if (conditions.or() && passes) {
                return true;
            }
            if (!conditions.or() && !passes) {
                return false;
            }
        }
        return !conditions.or() || conditions.conditions().isEmpty();
    }

    private static String link(Modules.WebItemModule item, AbstractPage page) {
        Map<String, Object> context = new HashMap<>();
        context.put("page", page);
        context.put("space", page == null ? null : page.getSpace());
        return item.plugin().callUnchecked(() -> Velocity.evaluate(item.link(), context));
    }

    /** The editor form of a page: its body in editor format, through the plugins' editor transformers. */
    private static void editPage(Host host, HttpServletRequest request, HttpServletResponse response) throws Exception {
        AbstractPage page = page(host, request, response, Permission.EDIT);
        if (page == null) {
            return;
        }
        // The form is a plain textarea holding the editor-format body in this stub, unlike
        // Confluence, whose edit page loads its rich editor.
        String editor = host.editorFormat.convertStorageToEdit(page.getBodyAsString(),
                new com.atlassian.confluence.content.render.xhtml.DefaultConversionContext(page.toPageContext()));
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write("<html><body><form method=\"post\" action=\"/pages/doeditpage.action\">"
                + "<input type=\"hidden\" name=\"pageId\" value=\"" + page.getId() + "\"/>"
                + "<input type=\"hidden\" name=\"originalVersion\" value=\"" + page.getVersion() + "\"/>"
                + "<input name=\"title\" value=\"" + Storage.escape(page.getTitle()) + "\"/>"
                + "<textarea id=\"wysiwygTextarea\" name=\"wysiwygContent\">" + Storage.escape(editor) + "</textarea>"
                + "<input type=\"submit\" value=\"Save\"/></form></body></html>");
    }

    /** Saves a page edited in editor format as a new version; an edit of an outdated version is refused. */
    private static void doEditPage(Host host, HttpServletRequest request, HttpServletResponse response) throws Exception {
        AbstractPage page = page(host, request, response, Permission.EDIT);
        if (page == null) {
            return;
        }
        String originalVersion = request.getParameter("originalVersion");
        if (originalVersion != null && Integer.parseInt(originalVersion) != page.getVersion()) {
            response.sendError(409, "The page has changed since version " + originalVersion);
            return;
        }
        String storage;
        try {
            storage = host.editorFormat.convertToStorageFormat(request.getParameter("wysiwygContent"), page.toPageContext());
        } catch (XhtmlException e) {
            response.sendError(400, e.getMessage());
            return;
        }
        String title = request.getParameter("title");
        host.contents.update(page, title == null || title.isBlank() ? page.getTitle() : title, storage,
                request.getParameter("versionComment"));
        response.sendRedirect(page.getUrlPath());
    }

    /** Notes whether the action wrote its own answer. */
    static final class Tracking extends HttpServletResponseWrapper {
        boolean written;

        Tracking(HttpServletResponse response) {
            super(response);
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            written = true;
            return super.getWriter();
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            written = true;
            return super.getOutputStream();
        }
    }
}
