// Stand-in for Confluence's editor format: storage to editor HTML and back, through the plugins' editor transformers.
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.FormatConverter;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.definition.RichTextMacroBody;
import com.atlassian.confluence.macro.EditorImagePlaceholder;
import com.atlassian.confluence.macro.ImagePlaceholder;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.plugin.editor.EditorManager;
import com.atlassian.confluence.xhtml.api.EditorFormatService;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.renderer.RenderContext;

import java.util.ArrayList;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * In the editor format a macro is a table of class wysiwyg-macro (or, without a body, an img of class
 * editor-inline-macro) carrying the macro's name, parameters ("name=value|...") and body type as data
 * attributes; a plain-text body stands in a pre, a rich-text body in editor format. Everything else is
 * kept as it is.
 */
public class EditorFormat implements EditorFormatService, FormatConverter, EditorManager {
    private final Host host;

    EditorFormat(Host host) {
        this.host = host;
    }

    public String getCurrentEditorVersion() {
        // Always answers the fixed version string below, where Confluence reports the version of
        // its own editor.
        return "standin-1";
    }

    public String convertStorageToEdit(String storageFormat, ConversionContext conversionContext) throws XhtmlException {
        String storage = host.renderer.transform(Renderer.STORAGE_TO_EDITOR, storageFormat, conversionContext);
        return macrosToEditor(storage, conversionContext);
    }

    public String convertEditToStorage(String editFormat) throws XhtmlException {
        return convertToStorageFormat(editFormat, null);
    }

    public String convertToStorageFormat(String wysiwygContent, RenderContext renderContext) throws XhtmlException {
        ConversionContext context = new DefaultConversionContext(renderContext);
        return host.renderer.transform(Renderer.EDITOR_TO_STORAGE, editorToMacros(wysiwygContent), context);
    }

    public String convertToViewFormat(String storageFormat, RenderContext renderContext) {
        try {
            return host.renderer.render(storageFormat, new DefaultConversionContext(renderContext));
        } catch (XhtmlException e) {
            throw new IllegalStateException(e);
        }
    }

    private String macrosToEditor(String storage, ConversionContext conversionContext) {
        Document document = Storage.parse(storage);
        Storage.Raw raw = new Storage.Raw();
        for (Element element : Storage.macros(document)) {
            if (element.parent() == null || !document.getAllElements().contains(element)) {
                continue;
            }
            MacroDefinition macro = Storage.readMacro(element);
            String attributes = " data-macro-name=\"" + Storage.escape(macro.getName()) + "\" data-macro-parameters=\""
                    + Storage.escape(encodeParameters(macro.getParameters())) + "\""
                    + (!macro.getMacroId().isDefined() ? "" : " data-macro-id=\"" + Storage.escape(macro.getMacroId().get().getId()) + "\"");
            String html;
            if (macro.getBody() == null) {
                String image = placeholder(macro, conversionContext);
                html = "<img class=\"editor-inline-macro\"" + (image == null ? "" : " src=\"" + Storage.escape(image) + "\"")
                        + attributes + " />";
            } else {
                boolean plain = macro.getBody() instanceof PlainTextMacroBody;
                String body = plain ? "<pre>" + Storage.escape(macro.getBodyText()) + "</pre>" : macrosToEditor(macro.getBodyText(), conversionContext);
                html = "<table class=\"wysiwyg-macro\"" + attributes + " data-macro-body-type=\""
                        + (plain ? Macro.BodyType.PLAIN_TEXT : Macro.BodyType.RICH_TEXT)
                        + "\"><tbody><tr><td class=\"wysiwyg-macro-body\">" + body + "</td></tr></tbody></table>";
            }
            raw.replace(element, html);
        }
        return raw.inner(document);
    }

    /** The address of the image a macro that offers one shows in the editor, or null. */
    private String placeholder(MacroDefinition macro, ConversionContext conversionContext) {
        for (Modules.MacroModule module : host.modules(Modules.MacroModule.class)) {
            if (module.name().equals(macro.getName()) && module.macro() instanceof EditorImagePlaceholder) {
                ImagePlaceholder image = module.plugin().callUnchecked(() ->
                        ((EditorImagePlaceholder) module.macro()).getImagePlaceholder(macro.getParameters(), conversionContext));
                return image == null ? null : image.getUrl();
            }
        }
        return null;
    }

    private String editorToMacros(String editor) {
        Document document = Jsoup.parseBodyFragment(editor == null ? "" : editor);
        document.outputSettings().prettyPrint(false).syntax(Document.OutputSettings.Syntax.xml)
                .escapeMode(org.jsoup.nodes.Entities.EscapeMode.xhtml).charset("UTF-8");
        Storage.Raw raw = new Storage.Raw();
        for (Element element : new ArrayList<>(document.body().select("table.wysiwyg-macro, img.editor-inline-macro"))) {
            if (!document.body().getAllElements().contains(element)) {
                continue;
            }
            MacroDefinition macro = new MacroDefinition();
            macro.setName(element.attr("data-macro-name"));
            macro.getParameters().putAll(decodeParameters(element.attr("data-macro-parameters")));
            if (element.hasAttr("data-macro-id")) {
                macro.setMacroId(element.attr("data-macro-id"));
            }
            Element body = element.selectFirst("td.wysiwyg-macro-body");
            if (body != null) {
                if ("PLAIN_TEXT".equals(element.attr("data-macro-body-type"))) {
                    Element pre = body.selectFirst("pre");
                    macro.setBody(new PlainTextMacroBody(pre == null ? body.wholeText() : pre.wholeText()));
                } else {
                    macro.setBody(RichTextMacroBody.withStorage(Streamables.from(editorToMacros(body.html()))));
                }
            }
            raw.replace(element, Storage.toStorage(macro));
        }
        return raw.inner(document.body());
    }

    static String encodeParameters(Map<String, String> parameters) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            if (out.length() > 0) {
                out.append('|');
            }
            out.append(escapeParameter(parameter.getKey())).append('=').append(escapeParameter(parameter.getValue()));
        }
        return out.toString();
    }

    private static String escapeParameter(String text) {
        return text == null ? "" : text.replace("\\", "\\\\").replace("|", "\\|").replace("=", "\\=");
    }

    static Map<String, String> decodeParameters(String encoded) {
        Map<String, String> parameters = new java.util.LinkedHashMap<>();
        StringBuilder token = new StringBuilder();
        String name = null;
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            if (c == '\\' && i + 1 < encoded.length()) {
                token.append(encoded.charAt(++i));
            } else if (c == '=' && name == null) {
                name = token.toString();
                token.setLength(0);
            } else if (c == '|') {
                if (name != null) {
                    parameters.put(name, token.toString());
                }
                name = null;
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
        if (name != null) {
            parameters.put(name, token.toString());
        }
        return parameters;
    }
}
