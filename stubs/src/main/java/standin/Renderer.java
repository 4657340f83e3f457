// Stand-in for Confluence's renderer: storage format to view HTML, through the plugins' transformers and macros.
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.io.StringReader;
import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class Renderer {
    public static final String STORAGE_TO_VIEW = "storageToView";
    public static final String STORAGE_TO_EDITOR = "storageToEditor";
    public static final String EDITOR_TO_STORAGE = "editorToStorage";

    private final Host host;

    Renderer(Host host) {
        this.host = host;
    }

    /** Storage to view: the view transformers of all plugins, then macros and the other storage elements. */
    public String render(String storage, ConversionContext context) throws XhtmlException {
        return renderMacros(transform(STORAGE_TO_VIEW, storage, context), context);
    }

    /** Runs markup through the transformers of one chain, in plugin order. */
    public String transform(String chain, String markup, ConversionContext context) throws XhtmlException {
        for (Modules.TransformerModule module : host.modules(Modules.TransformerModule.class)) {
            if (module.chain().equals(chain)) {
                String input = markup;
                try {
                    markup = module.plugin().call(() -> module.transformer().transform(new StringReader(input), context));
                } catch (XhtmlException | RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new XhtmlException(e);
                }
            }
        }
        return markup;
    }

    /** Renders macros, links, images and tasks of storage markup to HTML; no transformers run. */
    public String renderMacros(String storage, ConversionContext context) {
        Document document = Storage.parse(storage);
        Storage.Raw raw = new Storage.Raw();
        for (Node child : new ArrayList<>(document.childNodes())) {
            renderNode(child, context, raw);
        }
        return raw.inner(document);
    }

    private void renderNode(Node node, ConversionContext context, Storage.Raw raw) {
        if (!(node instanceof Element)) {
            return;
        }
        Element element = (Element) node;
        String tag = element.tagName();
        if (Storage.isMacro(element)) {
            raw.replace(element, executeMacro(Storage.readMacro(element), context));
            return;
        }
        switch (tag) {
            case "ac:link" -> {
                raw.replace(element, link(element, context));
                return;
            }
            case "ac:image" -> {
                Element resource = element.children().isEmpty() ? null : element.child(0);
                // Only the first child of ac:image is read, and the element's own attributes such
                // as ac:width and ac:height are dropped, whereas Confluence carries them onto the
                // rendered image.
                raw.replace(element, "<img class=\"confluence-embedded-image\" src=\""
                        + Storage.escape(resource == null ? "" : target(resource, context)) + "\" />");
                return;
            }
            case "ac:placeholder", "ac:parameter" -> {
                element.remove();
                return;
            }
            case "ac:emoticon" -> {
                raw.replace(element, "<span class=\"emoticon emoticon-" + Storage.escape(element.attr("ac:name")) + "\"></span>");
                return;
            }
            case "ac:task-list" -> {
                StringBuilder list = new StringBuilder("<ul class=\"inline-task-list\">");
                for (Element task : element.children()) {
                    Element body = task.selectFirst("ac|task-body");
                    Element id = task.selectFirst("ac|task-id");
                    Element status = task.selectFirst("ac|task-status");
                    list.append("<li data-inline-task-id=\"").append(id == null ? "" : Storage.escape(id.text())).append('"')
                            .append(status != null && "complete".equals(status.text()) ? " class=\"checked\"" : "").append('>')
                            .append(body == null ? "" : renderMacros(Storage.inner(body), context)).append("</li>");
                }
                raw.replace(element, list.append("</ul>").toString());
                return;
            }
            default -> { }
        }
        for (Node child : new ArrayList<>(element.childNodes())) {
            renderNode(child, context, raw);
        }
        if (tag.startsWith("ac:") || tag.startsWith("ri:")) {
            element.unwrap();
        }
    }

    /** Runs one macro of a plugin; a failing or unknown macro shows an error in its place, as Confluence does. */
    public String executeMacro(MacroDefinition definition, ConversionContext context) {
        Modules.MacroModule module = host.modules(Modules.MacroModule.class).stream()
                .filter(m -> m.name().equals(definition.getName())).findFirst().orElse(null);
        if (module == null) {
            return "<div class=\"error\"><span class=\"error\">Unknown macro: '" + Storage.escape(definition.getName()) + "'</span></div>";
        }
        try {
            return module.plugin().call(() -> {
                Macro macro = module.macro();
                if (context != null) {
                    context.setProperty("macroDefinition", definition);
                }
                String body = definition.getBodyText();
                if (body != null && macro.getBodyType() == Macro.BodyType.RICH_TEXT) {
                    body = renderMacros(body, context);
                }
                return macro.execute(definition.getParameters(), body, context);
            });
        } catch (MacroExecutionException e) {
            return macroError(definition, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            return macroError(definition, e.toString());
        }
    }

    private static String macroError(MacroDefinition definition, String message) {
        return "<div class=\"error\"><span class=\"error\">Error rendering macro '" + Storage.escape(definition.getName())
                + "' : " + Storage.escape(message) + "</span></div>";
    }

    private String link(Element link, ConversionContext context) {
        Element resource = null;
        String text = null;
        for (Element child : link.children()) {
            if (child.tagName().startsWith("ri:")) {
                resource = child;
            } else if (child.tagName().equals("ac:plain-text-link-body")) {
                text = Storage.escape(Storage.text(child));
            } else if (child.tagName().equals("ac:link-body")) {
                text = renderMacros(Storage.inner(child), context);
            }
        }
        if (resource == null) {
            return text == null ? "" : text;
        }
        String href = target(resource, context);
        if (text == null) {
            text = Storage.escape(switch (resource.tagName()) {
                case "ri:user" -> {
                    ConfluenceUser user = user(resource);
                    yield user == null ? resource.attr("ri:username") : user.getFullName();
                }
                case "ri:attachment" -> resource.attr("ri:filename");
                case "ri:url" -> resource.attr("ri:value");
                case "ri:space" -> resource.attr("ri:space-key");
                default -> resource.attr("ri:content-title");
            });
        }
        return "<a href=\"" + Storage.escape(href) + "\">" + text + "</a>";
    }

    /** The address a resource identifier points at. */
    String target(Element resource, ConversionContext context) {
        String spaceKey = resource.hasAttr("ri:space-key") ? resource.attr("ri:space-key") : context.getSpaceKey();
        switch (resource.tagName()) {
            case "ri:page", "ri:blog-post": {
                Page page = spaceKey == null ? null : host.contents.findPage(spaceKey, resource.attr("ri:content-title"));
                // A page that is not found links to "#" here, while Confluence renders a link that
                // offers to create the page.
                return page == null ? "#" : page.getUrlPath();
            }
            case "ri:user": {
                ConfluenceUser user = user(resource);
                return user == null ? "#" : "/display/~" + user.getName();
            }
            case "ri:attachment": {
                ContentEntityObject container = context.getEntity();
                Element page = resource.selectFirst("ri|page");
                if (page != null) {
                    container = host.contents.findPage(page.hasAttr("ri:space-key") ? page.attr("ri:space-key") : spaceKey,
                            page.attr("ri:content-title"));
                }
                Attachment attachment = container == null ? null : container.getLatestVersion().getAttachmentNamed(resource.attr("ri:filename"));
                return attachment == null ? "#" : attachment.getDownloadPath();
            }
            case "ri:url":
                return resource.attr("ri:value");
            case "ri:space":
                return "/display/" + resource.attr("ri:space-key");
            default:
                return "#";
        }
    }

    private ConfluenceUser user(Element resource) {
        if (resource.hasAttr("ri:username")) {
            return host.users.getUserByName(resource.attr("ri:username"));
        }
        return host.users.getUserByKey(new com.atlassian.sal.api.user.UserKey(resource.attr("ri:userkey")));
    }
}
