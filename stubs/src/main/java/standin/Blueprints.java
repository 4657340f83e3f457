// Stand-in for Confluence's Create Content plugin: the plugins' blueprints and content templates, and pages made from them.
package standin;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.createcontent.ContentBlueprintManager;
import com.atlassian.confluence.plugins.createcontent.actions.BlueprintManager;
import com.atlassian.confluence.plugins.createcontent.api.events.BlueprintPageCreateEvent;
import com.atlassian.confluence.plugins.createcontent.impl.ContentBlueprint;
import com.atlassian.confluence.plugins.createcontent.rest.BlueprintWebItemService;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.i18n.DocumentationBean;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.plugin.ModuleCompleteKey;
import com.atlassian.plugin.web.ContextProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * The blueprints of the installed plugins. A user makes a page from one with
 * POST /rest/create-dialog/1.0/content-blueprint/create-content: the context the user gives goes through the
 * template's context provider, fills the template's {@code <at:var>}s, the page is made (labelled with the
 * blueprint's index key) and a {@link BlueprintPageCreateEvent} with that context is published.
 */
public class Blueprints implements ContentBlueprintManager, BlueprintManager, BlueprintWebItemService {
    private static final Pattern VAR = Pattern.compile("<at:var\\s+at:name=\"([^\"]*)\"([^>]*?)/>");
    private static final Pattern I18N = Pattern.compile("<at:i18n\\s+at:key=\"([^\"]*)\"\\s*/>");
    private static final Pattern DECLARATIONS = Pattern.compile("<at:declarations>.*?</at:declarations>", Pattern.DOTALL);

    /** A content-template module: the storage template and the context provider that fills it. */
    public record TemplateModule(Plugin plugin, String completeKey, String location, ContextProvider contextProvider) {
    }

    /** A blueprint module. */
    public record BlueprintModule(Plugin plugin, String name, ContentBlueprint blueprint) {
    }

    private final Host host;

    static {
        PluginLoader.MODULES.put("content-template", Blueprints::contentTemplate);
        PluginLoader.MODULES.put("blueprint", Blueprints::blueprint);
        Web.ROUTES.put("/rest/create-dialog/", Blueprints::handle);
    }

    Blueprints(Host host) {
        this.host = host;
    }

    private static void contentTemplate(Plugin plugin, Element element) {
        String location = "";
        for (Element resource : PluginLoader.children(element, "resource")) {
            location = resource.getAttribute("location");
        }
        Element provider = PluginLoader.child(element, "context-provider");
        ContextProvider contextProvider = null;
        if (provider != null) {
            contextProvider = (ContextProvider) plugin.create(plugin.loadClass(provider.getAttribute("class")));
            // The provider gets an empty map, so any param elements declared under the module are
            // ignored; Confluence passes those params to init.
            contextProvider.init(new HashMap<>());
        }
        String key = element.getAttribute("key");
        plugin.modules.put(key, new TemplateModule(plugin, plugin.key + ":" + key, location, contextProvider));
    }

    private static void blueprint(Plugin plugin, Element element) {
        String key = element.getAttribute("key");
        List<String> templates = new ArrayList<>();
        if (element.hasAttribute("content-template-key")) {
            templates.add(plugin.key + ":" + element.getAttribute("content-template-key"));
        }
        for (Element ref : PluginLoader.children(element, "content-template")) {
            templates.add(plugin.key + ":" + ref.getAttribute("ref"));
        }
        String indexTitle = element.hasAttribute("i18n-index-title-key")
                ? I18n.of(plugin).getText(element.getAttribute("i18n-index-title-key")) : key;
        String indexTemplate = element.getAttribute("index-template-key");
        String completeKey = plugin.key + ":" + key;
        ContentBlueprint blueprint = new ContentBlueprint(UUID.nameUUIDFromBytes(completeKey.getBytes(StandardCharsets.UTF_8)).toString(),
                completeKey, null, templates, element.getAttribute("index-key"), indexTitle,
                indexTemplate.isEmpty() ? null : plugin.key + ":" + indexTemplate);
        String name = element.hasAttribute("i18n-name-key") ? I18n.of(plugin).getText(element.getAttribute("i18n-name-key")) : key;
        plugin.modules.put(key, new BlueprintModule(plugin, name, blueprint));
    }

    private BlueprintModule module(String completeKeyOrId) {
        for (BlueprintModule module : host.modules(BlueprintModule.class)) {
            if (module.blueprint().getModuleCompleteKey().equals(completeKeyOrId) || module.blueprint().getId().equals(completeKeyOrId)) {
                return module;
            }
        }
        return null;
    }

    private TemplateModule template(String completeKey) {
        for (TemplateModule module : host.modules(TemplateModule.class)) {
            if (module.completeKey().equals(completeKey)) {
                return module;
            }
        }
        return null;
    }

    /** The space's blueprint is the plugin's: spaces keep no copies of their own here. */
    public ContentBlueprint getPluginBackedContentBlueprint(ModuleCompleteKey moduleCompleteKey, String spaceKey) {
        BlueprintModule module = module(moduleCompleteKey.getCompleteKey());
        return module == null ? null : module.blueprint();
    }

    public synchronized Page createAndPinIndexPage(ContentBlueprint blueprint, Space space) {
        Page index = host.contents().findPage(space.getKey(), blueprint.getIndexTitle());
        if (index != null) {
            return index;
        }
        TemplateModule template = blueprint.getIndexTemplateKey() == null ? null : template(blueprint.getIndexTemplateKey());
        String body;
        try {
            body = template == null ? "" : fill(template, new HashMap<>());
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // The index page is only found or made under the home page; unlike Confluence, nothing is
        // pinned to the space sidebar.
        return host.contents().createPage(space, blueprint.getIndexTitle(), body, space.getHomePage(), AuthenticatedUserThreadLocal.get());
    }

    /** A create-dialog item of a blueprint. */
    public static final class WebItem {
        private final String name;
        private final ContentBlueprint blueprint;

        WebItem(String name, ContentBlueprint blueprint) {
            this.name = name;
            this.blueprint = blueprint;
        }

        public String getName() {
            return name;
        }

        public String getBlueprintModuleCompleteKey() {
            return blueprint.getModuleCompleteKey();
        }

        public String getContentBlueprintId() {
            return blueprint.getId();
        }
    }

    /** Every blueprint, for users who may add pages to the space. */
    public List getCreateContentWebItems(Space space, I18NBean i18nBean, DocumentationBean documentationBean, ConfluenceUser user) {
        List<WebItem> items = new ArrayList<>();
        if (space != null && host.permissions().hasCreatePermission(user, space, Page.class)) {
            // Every installed blueprint is listed and the i18n and documentation beans go unused;
            // Confluence leaves out blueprints an administrator has disabled for the space.
            for (BlueprintModule module : host.modules(BlueprintModule.class)) {
                items.add(new WebItem(module.name(), module.blueprint()));
            }
        }
        return items;
    }

    /**
     * Makes a page from a blueprint as the current user, under the parent (or the space's home page), and
     * publishes the event with the context as the template's context provider leaves it.
     */
    public Page createPage(String completeKeyOrId, Space space, String title, Page parent, Map<String, Object> userContext)
            throws Exception {
        BlueprintModule module = module(completeKeyOrId);
        ContentBlueprint blueprint = module.blueprint();
        TemplateModule template = template(blueprint.getContentTemplateKeys().get(0));
        Map<String, Object> context = new HashMap<>(userContext);
        context.put("spaceKey", space.getKey());
        context.put("blueprintKey", blueprint.getModuleCompleteKey());
        context.put("contentTemplateKey", template.completeKey());
        Map<String, Object> filled = template.contextProvider() == null ? context
                : template.plugin().call(() -> template.contextProvider().getContextMap(context));
        String body = template.plugin().call(() -> fill(template, filled));
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Page page = host.contents().createPage(space, title, body, parent == null ? space.getHomePage() : parent, user);
        if (blueprint.getIndexKey() != null && !blueprint.getIndexKey().isEmpty()) {
            host.contents().addLabel(page, new com.atlassian.confluence.labels.Label(blueprint.getIndexKey()));
        }
        BlueprintPageCreateEvent event = new BlueprintPageCreateEvent(this, page, blueprint, user, filled);
        module.plugin().run(() -> host.events.publish(event));
        return page;
    }

    /** The template's storage with its declarations dropped, its variables and i18n texts filled in. */
    private static String fill(TemplateModule template, Map<String, Object> context) throws IOException {
        String markup;
        try (InputStream in = template.plugin().openResource(template.location())) {
            if (in == null) {
                throw new IllegalStateException("No content template " + template.location() + " in " + template.plugin());
            }
            markup = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        markup = DECLARATIONS.matcher(markup).replaceAll("");
        Matcher var = VAR.matcher(markup);
        StringBuilder out = new StringBuilder();
        while (var.find()) {
            Object value = context.get(var.group(1));
            String text = value == null ? "" : String.valueOf(value);
            var.appendReplacement(out, Matcher.quoteReplacement(var.group(2).contains("at:rawxhtml=\"true\"") ? text : Storage.escape(text)));
        }
        markup = var.appendTail(out).toString();
        Matcher i18n = I18N.matcher(markup);
        out = new StringBuilder();
        I18n texts = I18n.of(template.plugin());
        while (i18n.find()) {
            i18n.appendReplacement(out, Matcher.quoteReplacement(Storage.escape(texts.getText(i18n.group(1)))));
        }
        return i18n.appendTail(out).toString().trim();
    }

    /**
     * /rest/create-dialog/1.0/blueprints/web-items?spaceKey=: the blueprints the user may use in the space;
     * POST /rest/create-dialog/1.0/content-blueprint/create-content with JSON {spaceKey, contentBlueprintId or
     * blueprintModuleCompleteKey, title, parentPageId, context}: makes the page.
     */
    private static void handle(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Host host = Host.get();
        Blueprints blueprints = host.blueprints;
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (user == null) {
            response.sendError(401);
            return;
        }
        String path = request.getRequestURI().substring("/rest/create-dialog/1.0/".length());
        ObjectNode answer;
        if (path.equals("blueprints/web-items") && "GET".equals(request.getMethod())) {
            ArrayNode items = ContentApi.JSON.createArrayNode();
            for (Object item : blueprints.getCreateContentWebItems(host.contents().getSpace(request.getParameter("spaceKey")), null, null, user)) {
                WebItem webItem = (WebItem) item;
                items.addObject().put("name", webItem.getName()).put("blueprintModuleCompleteKey", webItem.getBlueprintModuleCompleteKey())
                        .put("contentBlueprintId", webItem.getContentBlueprintId());
            }
            response.setContentType("application/json;charset=UTF-8");
            ContentApi.JSON.writeValue(response.getWriter(), items);
            return;
        }
        if (!path.equals("content-blueprint/create-content") || !"POST".equals(request.getMethod())) {
            response.sendError(404);
            return;
        }
        JsonNode body = ContentApi.JSON.readTree(request.getInputStream());
        Space space = host.contents().getSpace(body.path("spaceKey").asText(null));
        String key = body.hasNonNull("contentBlueprintId") ? body.get("contentBlueprintId").asText()
                : body.path("blueprintModuleCompleteKey").asText("");
        String title = body.path("title").asText("").trim();
        Page parent = body.hasNonNull("parentPageId") ? host.contents().getPage(body.get("parentPageId").asLong()) : null;
        if (space == null || blueprints.module(key) == null) {
            response.sendError(404, space == null ? "No space" : "No blueprint " + key);
            return;
        }
        if (!host.permissions().hasCreatePermission(user, space, Page.class)) {
            response.sendError(403, "Not permitted to add pages to " + space.getKey());
            return;
        }
        if (title.isEmpty() || host.contents().findPage(space.getKey(), title) != null) {
            response.sendError(400, title.isEmpty() ? "A title is needed" : "A page with this title already exists");
            return;
        }
        Map<String, Object> context = new HashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> fields = body.path("context").fields(); fields.hasNext(); ) {
            Map.Entry<String, JsonNode> field = fields.next();
            context.put(field.getKey(), field.getValue().isValueNode() ? field.getValue().asText() : field.getValue().toString());
        }
        Page page = blueprints.createPage(key, space, title, parent, context);
        answer = ContentApi.JSON.createObjectNode().put("id", page.getId()).put("title", page.getTitle())
                .put("spaceKey", space.getKey()).put("url", page.getUrlPath());
        response.setContentType("application/json;charset=UTF-8");
        ContentApi.JSON.writeValue(response.getWriter(), answer);
    }
}
