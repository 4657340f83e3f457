// Stand-in for Confluence's XHTML content service: reads, rewrites and renders the macros of storage format and links, renders wiki markup; StAX factories, editor format to storage.
package standin;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.RenderedContentCleaner;
import com.atlassian.confluence.content.render.xhtml.XMLEventFactoryProvider;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XmlStreamWriterTemplate;
import com.atlassian.confluence.content.render.xhtml.editor.EditorConverter;
import com.atlassian.confluence.xhtml.api.Link;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.MacroDefinitionReplacer;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.confluence.xhtml.api.XhtmlVisitor;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;

import java.io.Writer;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class Xhtml implements XhtmlContent, WikiStyleRenderer, XMLEventFactoryProvider, XmlStreamWriterTemplate,
        RenderedContentCleaner, EditorConverter {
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

    public String convertLinkToView(Link link, ConversionContext context) {
        return Links.toView(link, context);
    }

    /** Writes back the macros the updater changed, inner ones first; if none changed, the markup comes back as it was. */
    public String updateMacroDefinitions(String storage, ConversionContext context, MacroDefinitionUpdater updater) {
        Document document = Storage.parse(storage);
        List<Element> macros = Storage.macros(document);
        boolean changed = false;
        for (int i = macros.size() - 1; i >= 0; i--) {
            Element element = macros.get(i);
            String before = Storage.toStorage(Storage.readMacro(element));
            String after = Storage.toStorage(updater.update(Storage.readMacro(element)));
            if (!after.equals(before)) {
                element.before(after);
                element.remove();
                changed = true;
            }
        }
        return changed ? Storage.inner(document) : storage;
    }

    public void handleXhtmlElements(String storage, ConversionContext context, List<? extends XhtmlVisitor> visitors)
            throws XhtmlException {
        List<XhtmlVisitor> listening = new java.util.ArrayList<>(visitors);
        try {
            javax.xml.stream.XMLEventReader reader = new XmlReaders().createStorageXmlEventReader(new java.io.StringReader(storage));
            while (reader.hasNext() && !listening.isEmpty()) {
                javax.xml.stream.events.XMLEvent event = reader.nextEvent();
                listening.removeIf(visitor -> !visitor.handle(event, context));
            }
        } catch (javax.xml.stream.XMLStreamException e) {
            throw new XhtmlException(e);
        }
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

    /**
     * In this stub, wiki markup such as *bold* or h1. comes back only as escaped text in
     * paragraphs, and the migration error list is never added to; Confluence renders that markup
     * instead.
     */
    public String convertWikiToStorage(String wiki, ConversionContext context, List<RuntimeException> migrationErrors) {
        return wikiToHtml(wiki);
    }

    public String convertWikiToView(String wiki, ConversionContext context, List<RuntimeException> migrationErrors)
            throws XhtmlException {
        return host.renderer.render(wikiToHtml(wiki), context);
    }

    /**
     * The render context is ignored, and markup is only escaped and split into paragraphs with
     * line breaks, unlike the atlassian-renderer, which turns wiki syntax such as *bold* into
     * formatted HTML.
     */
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

    public XMLEventFactory getXmlEventFactory() {
        return XMLEventFactory.newInstance();
    }

    public void execute(Writer writer, Callback callback) throws XMLStreamException {
        XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
        callback.withStreamWriter(streamWriter);
        streamWriter.flush();
    }

    /** URLs that run script are not clean; the others are. */
    public boolean isCleanUrlAttribute(String url) {
        String scheme = url == null ? "" : url.trim().toLowerCase(Locale.ROOT).replaceAll("\\s", "");
        return !(scheme.startsWith("javascript:") || scheme.startsWith("vbscript:") || scheme.startsWith("data:text"));
    }

    /** Editor format to storage format, through the plugins' editor transformers. */
    public String convert(String editorFormat, ConversionContext context) throws XhtmlException {
        return host.editorFormat.convertToStorageFormat(editorFormat, context == null ? null : context.getPageContext());
    }
}
