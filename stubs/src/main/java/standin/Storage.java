// Stand-in for Confluence's storage format handling: parses storage markup and reads and writes its macros.
package standin;

import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.definition.MacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.CDataNode;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

public final class Storage {
    private Storage() {
    }

    /** Parses storage markup (a fragment of several top-level nodes) into a document to work on. */
    public static Document parse(String storage) {
        Document document = Jsoup.parse(storage == null ? "" : storage, "", Parser.xmlParser());
        document.outputSettings().prettyPrint(false).syntax(Document.OutputSettings.Syntax.xml)
                .escapeMode(Entities.EscapeMode.xhtml).charset(StandardCharsets.UTF_8);
        return document;
    }

    /**
     * Markup put in place of elements as it is, without the escaping of a text node: the element is
     * replaced by a placeholder that the markup takes the place of when the document is written out.
     */
    public static final class Raw {
        private final List<String> markup = new ArrayList<>();

        public void replace(Element element, String html) {
            element.replaceWith(new TextNode("\uE000" + markup.size() + "\uE001"));
            markup.add(html);
        }

        /** The markup of a node's children, with the replacements in place. */
        public String inner(Node node) {
            String out = Storage.inner(node);
            for (int i = markup.size() - 1; i >= 0; i--) {
                out = out.replace("\uE000" + i + "\uE001", markup.get(i));
            }
            return out;
        }
    }

    /** The markup of a node's children. */
    public static String inner(Node node) {
        StringBuilder markup = new StringBuilder();
        for (Node child : node.childNodes()) {
            markup.append(child.outerHtml());
        }
        return markup.toString();
    }

    public static boolean isMacro(Element element) {
        return element.tagName().equals("ac:structured-macro") || element.tagName().equals("ac:macro");
    }

    public static List<Element> macros(Document document) {
        List<Element> found = new ArrayList<>();
        for (Element element : document.getAllElements()) {
            if (isMacro(element)) {
                found.add(element);
            }
        }
        return found;
    }

    /** The definition of a storage macro element: name, parameters, body and macro id. */
    public static MacroDefinition readMacro(Element element) {
        MacroDefinition macro = new MacroDefinition();
        macro.setName(element.attr("ac:name"));
        if (element.hasAttr("ac:macro-id")) {
            macro.setMacroId(element.attr("ac:macro-id"));
        }
        for (Element child : element.children()) {
            switch (child.tagName()) {
                case "ac:parameter" -> macro.getParameters().put(child.attr("ac:name"), parameterValue(child));
                case "ac:default-parameter" -> macro.getParameters().put("", child.text());
                case "ac:plain-text-body" -> macro.setBody(new PlainTextMacroBody(text(child)));
                case "ac:rich-text-body" -> macro.setBody(RichTextMacroBody.withStorage(Streamables.from(inner(child))));
                default -> { }
            }
        }
        return macro;
    }

    /** A parameter's value: its text, or for resource identifiers the titles, keys or names they point at. */
    static String parameterValue(Element parameter) {
        List<String> values = new ArrayList<>();
        for (Element resource : parameter.getAllElements()) {
            String value = switch (resource.tagName()) {
                case "ri:page", "ri:blog-post" -> (resource.hasAttr("ri:space-key") ? resource.attr("ri:space-key") + ":" : "")
                        + resource.attr("ri:content-title");
                case "ri:user" -> resource.hasAttr("ri:userkey") ? resource.attr("ri:userkey") : resource.attr("ri:username");
                case "ri:space" -> resource.attr("ri:space-key");
                case "ri:attachment" -> resource.attr("ri:filename");
                case "ri:url" -> resource.attr("ri:value");
                default -> null;
            };
            if (value != null) {
                values.add(value);
            }
        }
        return values.isEmpty() ? text(parameter) : String.join(",", values);
    }

    /** Text of an element, CDATA included. */
    public static String text(Element element) {
        StringBuilder text = new StringBuilder();
        for (Node node : element.childNodes()) {
            if (node instanceof CDataNode) {
                text.append(((CDataNode) node).text());
            } else if (node instanceof TextNode) {
                text.append(((TextNode) node).getWholeText());
            } else if (node instanceof Element) {
                text.append(text((Element) node));
            }
        }
        return text.toString();
    }

    /** Writes a macro definition as storage format. */
    public static String toStorage(MacroDefinition macro) {
        StringBuilder out = new StringBuilder("<ac:structured-macro ac:name=\"").append(escape(macro.getName())).append('"');
        if (macro.getMacroId().isDefined()) {
            out.append(" ac:macro-id=\"").append(escape(macro.getMacroId().get().getId())).append('"');
        }
        out.append('>');
        for (Map.Entry<String, String> parameter : macro.getParameters().entrySet()) {
            if (parameter.getValue() != null) {
                // Every parameter is written as escaped text, so a value read from a resource
                // identifier goes back as plain text, such as a space key and title joined by a
                // colon, not as the ri: element Confluence writes.
                out.append("<ac:parameter ac:name=\"").append(escape(parameter.getKey())).append("\">")
                        .append(escape(parameter.getValue())).append("</ac:parameter>");
            }
        }
        MacroBody body = macro.getBody();
        if (body instanceof RichTextMacroBody) {
            out.append("<ac:rich-text-body>").append(Streamables.writeToString(body.getStorageBodyStream())).append("</ac:rich-text-body>");
        } else if (body != null) {
            out.append("<ac:plain-text-body>").append(cdata(Streamables.writeToString(body.getStorageBodyStream())))
                    .append("</ac:plain-text-body>");
        }
        return out.append("</ac:structured-macro>").toString();
    }

    public static String cdata(String text) {
        return "<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>";
    }

    public static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
