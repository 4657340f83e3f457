// Stand-in for Confluence's XHTML content service: reads, rewrites and renders the macros of storage format, and renders wiki markup.
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;

import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Xhtml implements XhtmlContent, WikiStyleRenderer {
    private final Host host;

    Xhtml(Host host) {
        this.host = host;
    }

    /** Calls the handler with every macro of the markup, outer macros before those in their bodies. */
    public void handleMacroDefinitions(String storage, ConversionContext context, MacroDefinitionHandler handler) {
        for (Element element : Storage.macros(Storage.parse(storage))) {
            handler.handle(Storage.readMacro(element));
        }
    }

    /** Puts what the replacer gives in place of each outermost macro. */
    public String replaceMacroDefinitionsWithString(String storage, ConversionContext context, MacroDefinitionReplacer replacer)
            throws XhtmlException {
        Document document = Storage.parse(storage);
        Storage.Raw raw = new Storage.Raw();
        for (Element element : Storage.macros(document)) {
            if (element.parents().stream().noneMatch(Storage::isMacro)) {
                raw.replace(element, replacer.replace(Storage.readMacro(element)));
            }
        }
        return raw.inner(document);
    }

    public String convertMacroDefinitionToStorage(MacroDefinition macroDefinition, ConversionContext context) {
        return Storage.toStorage(macroDefinition);
    }

    public String convertMacroDefinitionToView(MacroDefinition macroDefinition, ConversionContext context) {
        return host.renderer.executeMacro(macroDefinition, context);
    }

    public String convertStorageToView(String storage, ConversionContext context) throws XhtmlException {
        return host.renderer.render(storage, context);
    }

    public String convertWikiToStorage(String wiki, ConversionContext context, List<RuntimeException> migrationErrors) {
        return wikiToHtml(wiki);
    }

    public String convertWikiToView(String wiki, ConversionContext context, List<RuntimeException> migrationErrors)
            throws XhtmlException {
        return host.renderer.render(wikiToHtml(wiki), context);
    }

    public String convertWikiToXHtml(RenderContext context, String wiki) {
        return wikiToHtml(wiki);
    }

    /** Wiki markup as HTML: its text escaped, a paragraph per block of lines, line breaks kept. */
    static String wikiToHtml(String wiki) {
        if (wiki == null || wiki.isBlank()) {
            return "";
        }
        StringBuilder html = new StringBuilder();
        for (String paragraph : wiki.trim().split("\\r?\\n\\s*\\r?\\n")) {
            html.append("<p>").append(Storage.escape(paragraph.trim()).replaceAll("\\r?\\n", "<br/>")).append("</p>");
        }
        return html.toString();
    }
}
