/*
 * Converts Confluence storage-format XHTML into other forms: rendered view HTML through
 * XhtmlContent, a plain-text excerpt built by streaming StAX events, a simplified markup string
 * with headings and links flattened, and the URL of the first embedded image. The plain-text and
 * image methods each open their own event reader from the injected factory and close it in a
 * finally block, so no reader outlives a call. Image lookup runs from the embedded-image
 * unmarshaller, through the link resolver and content manager, to the global base URL. Errors are
 * logged rather than thrown: view conversion and image lookup then give null, and plain-text
 * conversion gives an empty string.
 */
package com.norvonex.confluence.handy.macros.storage;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.link.LinkType;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.StaxUtils;
import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.migration.UrlResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.AttachmentContainerResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.AttachmentResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.model.resource.identifiers.ResourceIdentifier;
import com.atlassian.confluence.content.render.xhtml.storage.embed.StorageEmbeddedImageUnmarshaller;
import com.atlassian.confluence.content.render.xhtml.storage.macro.StorageMacroConstants;
import com.atlassian.confluence.content.render.xhtml.storage.resource.identifiers.StorageResourceIdentifierUnmarshaller;
import com.atlassian.confluence.content.render.xhtml.transformers.FragmentTransformer;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.xhtml.api.EmbeddedImage;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.norvonex.confluence.handy.macros.manager.ConfluenceContentManager;
import com.norvonex.confluence.handy.macros.manager.HandyLinkResolver;

import java.io.StringReader;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EntityReference;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class StorageConverter {
    /**
     * Captures the digit after "<h", so "<h3 id=\"x\">" yields group 1 = "3"; only opening heading
     * tags match, because a digit must follow the h.
     */
    private static final Pattern HEADER_START = Pattern.compile("<h(\\d)");
    private static final Pattern HEADER_END = Pattern.compile("</h\\d>");

    private final HandyLinkResolver handyLinkResolver;
    private final XmlEventReaderFactory xmlEventReaderFactory;
    /**
     * Built in the constructor rather than injected, and reads through the same event reader
     * factory used by the other methods.
     */
    private final StorageEmbeddedImageUnmarshaller embeddedImageUnmarshaller;
    private final FragmentTransformer fragmentTransformer;
    private final ConfluenceContentManager contentManager;
    private final GlobalSettingsManager settingsManager;
    private final XhtmlContent xhtmlContent;

    public StorageConverter(HandyLinkResolver handyLinkResolver,
                            XmlEventReaderFactory xmlEventReaderFactory,
                            FragmentTransformer fragmentTransformer,
                            ConfluenceContentManager contentManager,
                            GlobalSettingsManager settingsManager,
                            XhtmlContent xhtmlContent) {
        this.handyLinkResolver = handyLinkResolver;
        this.xmlEventReaderFactory = xmlEventReaderFactory;
        this.fragmentTransformer = fragmentTransformer;
        this.contentManager = contentManager;
        this.settingsManager = settingsManager;
        this.xhtmlContent = xhtmlContent;
        this.embeddedImageUnmarshaller = new StorageEmbeddedImageUnmarshaller(
                new StorageResourceIdentifierUnmarshaller(),
                xmlEventReaderFactory
        );
    }

    /**
     * Static and independent of the injected services. The matcher keeps scanning the original
     * string while String.replace rewrites every copy of the matched text in body, so a repeated
     * match such as a second "<h2" finds nothing left to replace. Example: "<h2>Title</h2>"
     * becomes "<p class=\"h2\">Title</p>".
     */
    public static String sanitize(String body) {
        // render headings as paragraphs carrying the heading level as a class
        Matcher matcher = HEADER_START.matcher(body);
        while (matcher.find())
            body = body.replace(matcher.group(0), "<p class=\"h" + matcher.group(1) + "\"");
        matcher = HEADER_END.matcher(body);
        while (matcher.find())
            body = body.replace(matcher.group(0), "</p>");

        // turn links into plain spans
        return body
                .replace("<a ", "<span ")
                .replace("</a>", "</span>");
    }

    /**
     * Delegates the whole storage-to-view rendering to XhtmlContent; any exception, checked or
     * not, is logged and null is returned, so callers must handle null.
     */
    public String convertToView(String xhtml, ConversionContext context) {
        try {
            return xhtmlContent.convertStorageToView(xhtml, context);
        } catch (Exception e) {
            log.error("Failed to convert content to view", e);
        }
        return null;
    }

    /**
     * Walks the storage XML as events and keeps only visible text. Text counts only when
     * macroDepth equals richTextDepth, that is outside every macro or inside as many rich-text
     * bodies as open macros. Example: in a structured macro with a parameter "x" and a rich-text
     * body "<p>hi</p>", "x" is read at depths 1/0 and dropped, while "hi" is read at 1/1 and kept.
     */
    public String convertToPlainText(String storageFormat, int limit) {
        XMLEventReader xmlEventReader = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            xmlEventReader = xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(storageFormat), true);
            int macroDepth = 0;
            int richTextDepth = 0;
            // The limit is checked only between events, so one long character event can push the
            // builder past the limit; the final substring cuts it back. With a limit of 0 the loop
            // never runs and "" is returned.
            while (xmlEventReader.hasNext() && stringBuilder.length() < limit) {
                XMLEvent event = xmlEventReader.nextEvent();
                if (event.isStartElement()) {
                    if (StorageMacroConstants.MACRO_V2_ELEMENT.equals(event.asStartElement().getName())) {
                        macroDepth++;
                    } else if (StorageMacroConstants.RICH_TEXT_BODY_PARAMETER_ELEMENT.equals(event.asStartElement().getName())) {
                        richTextDepth++;
                    }
                    // A p or br start adds a single space as a separator, but not before any text
                    // exists, so the output never begins with one.
                    if (isNewLine((StartElement) event) && stringBuilder.length() > 0) {
                        stringBuilder.append(" ");
                    }
                } else if (event.isCharacters()) {
                    // only append to the output if the characters are rich text body, not macro parameters
                    if (macroDepth == richTextDepth) {
                        stringBuilder.append(event.asCharacters().getData());
                    }
                } else if (event.isEntityReference()) {
                    if (macroDepth == richTextDepth) {
                        // the entity's replacement text takes the place of the last appended character
                        if (stringBuilder.length() > 0)
                            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                        stringBuilder.append(((EntityReference) event).getDeclaration().getReplacementText());
                    }
                } else if (event.isEndElement()) {
                    if (StorageMacroConstants.MACRO_V2_ELEMENT.equals(event.asEndElement().getName())) {
                        macroDepth--;
                    } else if (StorageMacroConstants.RICH_TEXT_BODY_PARAMETER_ELEMENT.equals(event.asEndElement().getName())) {
                        richTextDepth--;
                    }
                }
            }
            String text = stringBuilder.toString().trim();
            // Runs of two or more spaces, including those from adjacent separators, collapse to
            // one. Example: with limit 5, "Hello  world" becomes "Hello world" and is then cut to
            // "Hello".
            text = text.trim().replaceAll("  +", " ");
            if (text.length() > limit) text = text.substring(0, limit);
            return text;
        } catch (XMLStreamException e) {
            log.error("Failed to convert storage to plain text", e);
            return "";
        } finally {
            StaxUtils.closeQuietly(xmlEventReader);
        }
    }

    /**
     * Only the first "<ac:image" and the first "</ac:image>" are used, found by plain string
     * search before any XML parsing.
     */
    public String getFirstImageUrl(String storageFormat, ConversionContext context, ContentEntityObject page) {
        int startIndex = storageFormat.indexOf("<ac:image");
        // 11 is the length of "</ac:image>", so the substring ends just after the closing tag.
        int endIndex = storageFormat.indexOf("</ac:image>") + 11;
        String firstImageTag;
        if (startIndex >= 0 && endIndex > startIndex) {
            firstImageTag = storageFormat.substring(startIndex, endIndex);
            XMLEventReader xmlEventReader = null;
            try {
                xmlEventReader = xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(firstImageTag), false);
                EmbeddedImage embeddedImage = embeddedImageUnmarshaller.unmarshal(xmlEventReader, fragmentTransformer, context);
                ResourceIdentifier ri = embeddedImage.getResourceIdentifier();
                // Attachment images resolve first through their container content and the content
                // manager, then fall back to the given page's own attachment with that name;
                // either way the result is the global base URL with a relative download path
                // appended.
                if (ri instanceof AttachmentResourceIdentifier) {
                    AttachmentResourceIdentifier attachmentResourceIdentifier = (AttachmentResourceIdentifier) ri;
                    AttachmentContainerResourceIdentifier acri = attachmentResourceIdentifier.getAttachmentContainerResourceIdentifier();
                    Content content = handyLinkResolver.getContent(context, acri);
                    String filename = attachmentResourceIdentifier.getResourceName();
                    if (Objects.nonNull(content)) {
                        Optional<Content> attachmentContentOptional = contentManager.getAttachmentContent(content, filename);
                        if (attachmentContentOptional.isPresent()) {
                            Content attachmentContent = attachmentContentOptional.get();
                            return settingsManager.getGlobalSettings().getBaseUrl() + attachmentContent.getLinks().get(LinkType.DOWNLOAD).getPath();
                        }
                    } else if (Objects.nonNull(page)) {
                        Attachment attachment = page.getAttachmentNamed(filename);
                        if (attachment != null)
                            return settingsManager.getGlobalSettings().getBaseUrl() + attachment.getLatestVersion().getDownloadPath();
                    }
                } else if (ri instanceof UrlResourceIdentifier) {
                    // External image URLs are returned unchanged, without the base URL prefix; any
                    // other resource kind falls through to null.
                    return ((UrlResourceIdentifier) ri).getUrl();
                }
            } catch (Exception e) {
                log.error("Failed to convert storage to plain text", e);
            } finally {
                StaxUtils.closeQuietly(xmlEventReader);
            }
        }
        return null;
    }

    /**
     * Compares local names only, so the element's namespace prefix does not matter.
     */
    private boolean isNewLine(StartElement event) {
        String startElementLocalPart = event.getName().getLocalPart();
        return "p".equals(startElementLocalPart) || "br".equals(startElementLocalPart);
    }

}
