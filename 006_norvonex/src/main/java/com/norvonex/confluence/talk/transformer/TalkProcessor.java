/*
 * Adds talk anchors to Confluence storage-format XHTML and places talk macros back into it,
 * streaming the markup event by event with StAX readers and writers and classifying each event
 * through ElementsSet. When the license is active, process hands page markup to addTalkMarkers,
 * which numbers accepted elements, lists and macros with talk-marker attributes, wraps macros in
 * spans and numbers line breaks with talk-br. addTalkMacro walks raw storage markup and recounts
 * markers by similar rules. It uses elementId, lineBreakId and the surrounding client text to find
 * the spot the client points at, then inserts a talk macro there. Both walks share the
 * inline-macro, report-pocket and list-depth tracking.
 */
package com.norvonex.confluence.talk.transformer;

import com.atlassian.confluence.content.render.xhtml.StaxUtils;
import com.atlassian.confluence.content.render.xhtml.XMLEventFactoryProvider;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.XmlOutputFactory;
import com.atlassian.confluence.content.render.xhtml.storage.macro.StorageMacroConstants;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.norvonex.confluence.talk.license.TalkLicenseManager;
import com.norvonex.confluence.talk.macro.MacroIdGenerator;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class TalkProcessor {
    private static final Logger log = LoggerFactory.getLogger(TalkProcessor.class);
    /**
     * Captures the MultiExcerptName parameter value; the lazy group stops at the first closing
     * parameter tag, so only the nearest following parameter is read.
     */
    private static final Pattern multiExcerptParam = Pattern.compile("<ac:parameter ac:name=\"MultiExcerptName\">(.+?)</ac:parameter>");

    /**
     * Attribute names written onto output elements: talk-marker values are sequential numbers, or
     * X for markers dropped afterwards, and talk-br numbers line breaks on a separate counter.
     */
    private static final String TALK_MARKER_ATTRIBUTE = "talk-marker";
    private static final String TALK_PAGE_ID_ATTRIBUTE = "talk-page-id";
    private static final String TALK_PAGE_VERSION_ATTRIBUTE = "talk-page-version";
    private static final String TALK_BR_ATTRIBUTE = "talk-br";
    private static final String TALK_IMAGE_CLASS = "talk-image";
    /**
     * Both names are in the XHTML namespace, matching the span wrappers and the leading paragraph
     * that the writer emits.
     */
    private static final QName SPAN = new QName("http://www.w3.org/1999/xhtml", "span");
    private static final QName PARAGRAPH = new QName("http://www.w3.org/1999/xhtml", "p");
    private XmlEventReaderFactory xmlEventReaderFactory;
    private XmlOutputFactory xmlOutputFactory;
    private XMLEventFactory xmlEventFactory;
    private TalkLicenseManager licenseManager;
    private XhtmlContent xhtmlContent;
    private MacroIdGenerator macroIdGenerator;
    private ElementsSet elementsSet;

    public TalkProcessor(XmlEventReaderFactory xmlEventReaderFactory,
                         @Qualifier("xmlOutputFactory") XmlOutputFactory xmlOutputFactory,
                         XMLEventFactoryProvider xmlEventFactoryProvider,
                         TalkLicenseManager licenseManager,
                         XhtmlContent xhtmlContent,
                         MacroIdGenerator macroIdGenerator,
                         ElementsSet elementsSet) {
        this.xmlEventReaderFactory = xmlEventReaderFactory;
        this.xmlOutputFactory = xmlOutputFactory;
        // The event factory is fetched once and reused for every element, attribute and character
        // event built in this class.
        this.xmlEventFactory = xmlEventFactoryProvider.getXmlEventFactory();
        this.licenseManager = licenseManager;
        this.xhtmlContent = xhtmlContent;
        this.macroIdGenerator = macroIdGenerator;
        // Turns off Woodstox's structural validation of written output when the factory supports
        // that property, otherwise leaves it as configured; the change is made on the injected
        // factory, so it affects every writer that factory creates afterwards.
        if (xmlOutputFactory.isPropertySupported("com.ctc.wstx.outputValidateStructure")) {
            xmlOutputFactory.setProperty("com.ctc.wstx.outputValidateStructure", false);
        }
        this.elementsSet = elementsSet;
    }

    /**
     * Without an active license the markup is returned unchanged. include must be non-null; when
     * it is non-empty the stored body of ceo is passed as originalBody so excerpt offsets can be
     * computed, otherwise an empty string is passed.
     */
    public String process(String storageMarkup, ContentEntityObject ceo, String include) throws XhtmlException, XMLStreamException {
        if (licenseManager.isActive()) {
            return addTalkMarkers(storageMarkup,
                    ceo.getIdAsString(),
                    String.valueOf(ceo.getVersion()),
                    !include.isEmpty() ? ceo.getBodyAsString() : "",
                    include
            );
        } else {
            return storageMarkup;
        }
    }

    /**
     * Streams storageMarkup once, copying every event and adding talk attributes, and returns the
     * rewritten markup. With pageId and version both empty it runs in counting mode and returns,
     * as a decimal string, the marker number reached at the first excerpt macro start. With only
     * pageId empty it returns the number reached at the version-th multi-excerpt macro start. If
     * neither stop is reached, the full markup comes back instead.
     */
    public String addTalkMarkers(String storageMarkup, String pageId, String version, String originalBody, String include) throws XMLStreamException, XhtmlException {
        XMLEventReader xmlEventReader = null;
        try {
            xmlEventReader = xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(storageMarkup));
            StringWriter writer = new StringWriter();
            XMLEventWriter markupWriter = xmlOutputFactory.createXMLEventWriter(writer);
            // When the page body starts with a paragraph but the rendered markup does not, an
            // empty paragraph carrying a marker is emitted first and consumes one number; for
            // includes this check is redone against the included macro body.
            boolean startsWithP = originalBody.startsWith("<p") && !storageMarkup.startsWith("<p");
            // Numbering starts at 0 unless an include branch below offsets it by the count of
            // markers that precede the excerpt in the source page.
            Integer markerId = 0;
            int multiExcerptId = 0;

            if ("ExcerptIncludeMacro".equals(include) || "MultiExcerptIncludeMacro".equals(include)) {
                if ("ExcerptIncludeMacro".equals(include)) {
                    try {
                        // Counting-mode recursion over the source body, whose result is the marker
                        // number at the first excerpt macro; if none is found the call returns
                        // markup, Integer.valueOf fails, the error is logged and numbering starts
                        // at 0.
                        markerId = Integer.valueOf(addTalkMarkers(originalBody, "", "", "", ""));
                    } catch (Exception e) {
                        log.error("Unable to add talk markers", e);
                    }
                    // Finds the body of the first excerpt macro so the leading-paragraph check
                    // looks at the excerpt rather than at the whole page.
                    MacroBodyHandler handler = new MacroBodyHandler("excerpt");
                    xhtmlContent.handleMacroDefinitions(originalBody, null, handler);
                    startsWithP = handler.getBody().startsWith("<p") && !storageMarkup.startsWith("<p");
                } else {
                    // Macro ids are removed from both strings so locating the rendered fragment
                    // inside the source body ignores them.
                    String processedOB = originalBody.replaceAll("ac:macro-id=\"[a-fA-F0-9-]+\"", "");
                    String processedSM = storageMarkup.replaceAll("ac:macro-id=\"[a-fA-F0-9-]+\"", "");
                    // Only the source text before the included fragment is kept; if the fragment
                    // is not found, the whole body is searched, so the last multiexcerpt in the
                    // page is used.
                    int insertIndex = processedOB.indexOf(processedSM);
                    if (insertIndex >= 0) {
                        processedOB = processedOB.substring(0, insertIndex);
                    }
                    // The last multiexcerpt macro before the fragment is taken as the included
                    // one; its MultiExcerptName, from the first pattern match after that point,
                    // selects the handler's target.
                    int multiexcerptIndex = processedOB.lastIndexOf("ac:name=\"multiexcerpt\"");

                    MacroBodyHandler handler;
                    String paramName = null;
                    String paramValue = null;
                    if (multiexcerptIndex >= 0) {
                        Matcher matcher = multiExcerptParam.matcher(processedOB.substring(multiexcerptIndex));
                        if (matcher.find()) {
                            paramName = "MultiExcerptName";
                            paramValue = matcher.group(1);
                        }
                    }
                    // With no name found, paramName stays null and the handler takes the first
                    // multiexcerpt macro.
                    handler = new MacroBodyHandler("multiexcerpt", paramName, paramValue);
                    xhtmlContent.handleMacroDefinitions(originalBody, null, handler);
                    startsWithP = handler.getBody().startsWith("<p") && !storageMarkup.startsWith("<p");
                    // getCount is the 1-based position of the chosen multiexcerpt among
                    // multiexcerpt macros, passed as version so the counting-mode call stops at
                    // that occurrence; for example a count of 2 returns the marker number reached
                    // at the second multiexcerpt start.
                    markerId = Integer.valueOf(addTalkMarkers(originalBody, "", String.valueOf(handler.getCount()), "", ""));
                }
            }

            // Line breaks are numbered from 0, independently of markers.
            Integer lineBreakId = 0;
            // Marker numbers of paragraphs that open directly with an include macro; they are
            // rewritten to X after serialization.
            List<Integer> markersToRemove = new ArrayList<>();
            // A skip-element start held back for one event, so that if a macro follows it can be
            // written inside the macro's span.
            XMLEvent prevEvent = null;
            // Nesting depth inside an element ElementsSet marks as not allowing macros; while it
            // is above 0, events are copied untouched.
            int reportDepth = 0;
            // One entry per open list that got a wrapping span; each entry is the element depth
            // relative to that list, and the span closes when it returns to 0.
            Stack<Integer> listDepthStack = new Stack<>();
            // True right after a paragraph start, so an include macro opening a paragraph can be
            // detected.
            boolean isPrevP = false;

            if (startsWithP) {
                markupWriter.add(xmlEventFactory.createStartElement(PARAGRAPH, null, null));
                markupWriter.add(xmlEventFactory.createAttribute(TALK_MARKER_ATTRIBUTE, markerId.toString()));
                markupWriter.add(xmlEventFactory.createAttribute(TALK_PAGE_ID_ATTRIBUTE, pageId));
                markupWriter.add(xmlEventFactory.createAttribute(TALK_PAGE_VERSION_ATTRIBUTE, version));
                markupWriter.add(xmlEventFactory.createEndElement(PARAGRAPH, null));
                markerId++;
            }
            boolean isSingleCite = false;
            boolean inlineMacroAppeared = false;
            // Marker number of the last paragraph that received a fresh number, or -1 before any
            // paragraph.
            Integer prevPMarkerId = -1;

            while (xmlEventReader.hasNext()) {
                XMLEvent event = xmlEventReader.nextEvent();
                // A non-null result means isInlineMacro already wrote this event and possibly
                // several more; the flag records whether the output type was INLINE, and the loop
                // moves on without any other tracking.
                Boolean isInlineMacro = isInlineMacro(xmlEventReader, event, markupWriter);
                if (isInlineMacro != null ) {
                    inlineMacroAppeared = isInlineMacro;
                    continue;
                }
                // Once set, the flag stays until the first non-end event that gets past the
                // report-pocket check, which may be this same start event.
                if (!isSingleCite && event.isStartElement()) {
                    isSingleCite = elementsSet.isStartEventSingleCiteMacro(event);
                }
                // For example, a disallowed element start sets depth 1 and is copied, a child
                // start and end go to 2 and back to 1, and the element's own end drops depth to 0,
                // so that end is not copied here but handled by the rest of the loop.
                reportDepth = checkReportPocket(event, reportDepth, elementsSet);
                if (reportDepth > 0) {
                    markupWriter.add(event);
                    continue;
                }
                // A paragraph right after a single-cite macro reuses the previous marker,
                // markerId-1, does not advance numbering and skips all other handling.
                if (isSingleCite && ! event.isEndElement()) {
                    isSingleCite = false;
                    if (elementsSet.isStartEventPElement(event)) {
                        markupWriter.add(event);
                        markupWriter.add(xmlEventFactory.createAttribute(TALK_MARKER_ATTRIBUTE, String.valueOf(markerId-1)));
                        markupWriter.add(xmlEventFactory.createAttribute(TALK_PAGE_ID_ATTRIBUTE, pageId));
                        markupWriter.add(xmlEventFactory.createAttribute(TALK_PAGE_VERSION_ATTRIBUTE, version));
                        continue;
                    }
                }



                // A held skip element is flushed before any event other than a macro start; before
                // a macro start it stays held until the span has been opened below.
                if (prevEvent != null && (!event.isStartElement() || !elementsSet.isStartEventMacro(event))) {
                    markupWriter.add(prevEvent);
                    prevEvent = null;
                }

                // Every start raises and every end lowers each open list's relative depth,
                // including the list's own end; for example <ul> pushes 1, <li> makes 2, </li>
                // makes 1 and </ul> makes 0.
                if (!listDepthStack.isEmpty()) {
                    if (event.isStartElement()) {
                        for (int i = 0; i < listDepthStack.size(); i++) {
                            listDepthStack.set(i, listDepthStack.get(i) + 1);
                        }
                    } else if (event.isEndElement()) {
                        for (int i = 0; i < listDepthStack.size(); i++) {
                            listDepthStack.set(i, listDepthStack.get(i) - 1);
                        }
                    }
                }

                // At depth 0 on the list's end, or on a list-terminator start, the span opened
                // just inside the list is closed before the current event is written.
                if (!listDepthStack.isEmpty() && listDepthStack.peek() == 0 && (elementsSet.isEndEventList(event) || elementsSet.isStartEventListTerminators(event))) {
                    listDepthStack.pop();
                    markupWriter.add(xmlEventFactory.createEndElement(SPAN, null));
                } else if (event.isStartElement()) {
                    // Each macro gets an opening span carrying a fresh marker and the talk-image
                    // class, closed at the macro's end event; a held skip element goes inside the
                    // span, ahead of the macro start.
                    if (elementsSet.isStartEventMacro(event)) {
                        markupWriter.add(xmlEventFactory.createStartElement(SPAN, null, null));
                        markupWriter.add(xmlEventFactory.createAttribute(TALK_MARKER_ATTRIBUTE, markerId.toString()));
                        markupWriter.add(xmlEventFactory.createAttribute(TALK_PAGE_ID_ATTRIBUTE, pageId));
                        markupWriter.add(xmlEventFactory.createAttribute(TALK_PAGE_VERSION_ATTRIBUTE, version));
                        markupWriter.add(xmlEventFactory.createAttribute("class", TALK_IMAGE_CLASS));
                        markerId++;
                        if (prevEvent != null) {
                            markupWriter.add(prevEvent);
                            prevEvent = null;
                        }
                    } else if (elementsSet.isStartEventIncludeMacro(event) && isPrevP) {
                        markersToRemove.add(markerId-1);
                    } else if (elementsSet.isStartEventSkipElement(event)) {
                        prevEvent = event;
                        continue;
                    } else if (pageId.isEmpty() && version.isEmpty()) {
                        if (elementsSet.isStartEventExcerptMacro(event)) {
                            return markerId.toString();
                        }
                    } else if (pageId.isEmpty() && elementsSet.isStartEventMultiExcerptMacro(event)) {
                        multiExcerptId++;
                        if (Integer.valueOf(version) == multiExcerptId) {
                            return markerId.toString();
                        }
                    }
                }
                markupWriter.add(event);

                if (event.isStartElement()) {
                    if (elementsSet.isStartEventElement(event) || elementsSet.isStartEventList(event)) {
                        boolean skipMarker = false;
                        // A list whose first child is a paragraph gets no marker, leaving
                        // numbering to its paragraphs; any other list gets a span opened just
                        // inside it and a depth entry.
                        if (elementsSet.isStartEventList(event)) {
                            XMLEvent nextEvent = xmlEventReader.peek();
                            if (!elementsSet.isStartEventPElement(nextEvent)) {
                                listDepthStack.push(1);
                                markupWriter.add(xmlEventFactory.createStartElement(SPAN, null, null));
                            } else {
                                skipMarker = true;
                            }
                        }
                        if (!skipMarker) {
                            //A <p> started after an inline macro reuses the marker of the preceding <p>,
                            //for example <p><ac:macro>Code</ac:macro></p><p>Text</p> gets only one marker
                            String markerIdStr = markerId.toString();
                            if (elementsSet.isStartEventPElement(event)) {
                                if (inlineMacroAppeared && prevPMarkerId != -1) {
                                    markerIdStr = prevPMarkerId.toString();
                                } else {
                                    prevPMarkerId = markerId;
                                }
                                inlineMacroAppeared = false;
                            }
                            // Attributes attach to the most recent start element written, so for a
                            // list that just opened a span they land on the span, not on the list
                            // element.
                            markupWriter.add(xmlEventFactory.createAttribute(TALK_MARKER_ATTRIBUTE, markerIdStr));
                            markupWriter.add(xmlEventFactory.createAttribute(TALK_PAGE_ID_ATTRIBUTE, pageId));
                            markupWriter.add(xmlEventFactory.createAttribute(TALK_PAGE_VERSION_ATTRIBUTE, version));
                            // Numbering advances even when a paragraph reuses an earlier marker,
                            // so later elements keep the numbers they would otherwise have;
                            // addTalkMacro advances its counter the same way.
                            markerId++;
                        }
                    } else if (elementsSet.isLineBreak(event)) {
                        // talk-br numbers every line break in document order, starting at 0.
                        markupWriter.add(xmlEventFactory.createAttribute(TALK_BR_ATTRIBUTE, lineBreakId.toString()));
                        lineBreakId++;
                    }
                    isPrevP = elementsSet.isStartEventPElement(event);
                } else if (event.isEndElement()) {
                    if (elementsSet.isEndEventMacro(event)) {
                        if (prevEvent != null) {
                            markupWriter.add(xmlEventReader.nextEvent());
                            prevEvent = null;
                        }
                        markupWriter.add(xmlEventFactory.createEndElement(SPAN, null));
                    }
                    isPrevP = !elementsSet.isEndEventPElement(event);
                }
            }

            markupWriter.flush();
            StaxUtils.closeQuietly(markupWriter);
            String transformedMarkup = writer.toString();

            // The replacement includes the closing quote, so removing marker 1 leaves marker 12
            // alone; every element carrying a removed number, reused ones included, becomes X.
            for (Integer marker : markersToRemove) {
                transformedMarkup = transformedMarkup.replace("talk-marker=\"" + marker + "\"", "talk-marker=\"X\"");
            }
            return transformedMarkup;
        } finally {
            // The reader is closed on every exit, including the early counting-mode returns.
            StaxUtils.closeQuietly(xmlEventReader);
        }
    }

    /**
     * Copies storageMarkup while inserting one talk macro and reports whether an insertion
     * happened. The target is the element numbered elementId. With prevText null, the macro goes
     * just before that element's closing tag, or before the line break whose document-wide index
     * is lineBreakId if it comes first inside the element. With prevText given, it is placed in
     * the element's text between prevText and nextText. A macro whose end is numbered elementId
     * gets the talk macro right after it.
     */
    public InsertTalkResult addTalkMacro(String storageMarkup, String talkId, int elementId, int lineBreakId, String prevText, String nextText) throws XMLStreamException, XhtmlException {
        XMLEventReader xmlEventReader = null;
        try {
            xmlEventReader = xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(storageMarkup));
            StringWriter writer = new StringWriter();
            XMLEventWriter markupWriter = xmlOutputFactory.createXMLEventWriter(writer);
            int markerId = 0;
            int brCount = 0;
            // Element depth counted from the target element, which sets it to 1; reaching 0 on an
            // element or list end marks the target's closing tag.
            int level = 0;
            // Set when the target is found with prevText null and cleared once the macro is
            // placed.
            boolean found = false;
            // Set when the target is found with prevText given; text events are then matched
            // against the client text.
            boolean isInside = false;
            boolean isSingleCite = false;
            boolean added = false;
            // When set, extra copies of the talk macro are removed after serialization.
            boolean checkForDuplicate = false;
            int reportDepth = 0;
            boolean inlineMacroAppeared = false;
            // True within a paragraph that reused an earlier marker after an inline macro, or
            // after CDATA in a plain-text macro body; it enables the suffix match below.
            boolean isAfterInlineMacroAppeared = false;
            boolean isInsidePlainTextMacro = false;
            boolean wasCDATA = false;
            Integer prevPMarkerId = -1;
            Stack<Integer> listDepthStack = new Stack<>();
            while (xmlEventReader.hasNext()) {
                XMLEvent event = xmlEventReader.nextEvent();
                Boolean isInlineMacro = isInlineMacro(xmlEventReader, event, markupWriter);
                if (isInlineMacro != null ) {
                    inlineMacroAppeared = isInlineMacro;
                    continue;
                }
                if (!isSingleCite && event.isStartElement()) {
                    isSingleCite =  elementsSet.isStartEventSingleCiteMacro(event);
                }
                reportDepth = checkReportPocket(event, reportDepth, elementsSet);
                if (reportDepth > 0) {
                    markupWriter.add(event);
                    continue;
                }
                // Mirrors the single-cite reuse in addTalkMarkers: for example markerId 5 drops to
                // 4, the paragraph is matched as 4, and the increment when it is numbered restores
                // 5.
                if (isSingleCite && ! event.isEndElement()) {
                    isSingleCite = false;
                    if (elementsSet.isStartEventPElement(event)) {
                        markerId--;
                        checkForDuplicate = true;
                    }
                }
                if (!listDepthStack.isEmpty()) {
                    if (event.isStartElement()) {
                        for (int i = 0; i < listDepthStack.size(); i++) {
                            listDepthStack.set(i, listDepthStack.get(i) + 1);
                        }
                    } else if (event.isEndElement()) {
                        for (int i = 0; i < listDepthStack.size(); i++) {
                            listDepthStack.set(i, listDepthStack.get(i) - 1);
                        }
                    }
                }
                if (event.isStartElement()) {
                    // brCount counts line breaks across the whole document, as talk-br numbers do;
                    // the macro goes before break lineBreakId only while the target is found.
                    if (elementsSet.isLineBreak(event)) {
                        if (found && brCount == lineBreakId) {
                            found = false;
                            markupWriter.add(getTalkMacro(talkId));
                            added = true;
                        }
                        brCount++;
                    } else if (!listDepthStack.isEmpty() && listDepthStack.peek() == 0 && found && elementsSet.isStartEventListTerminators(event)) {
                        listDepthStack.pop();
                        found = false;
                        markupWriter.add(getTalkMacro(talkId));
                        added = true;
                    } else if (elementsSet.isStartEventElement(event) || elementsSet.isStartEventList(event)) {
                        boolean skipMarker = false;
                        if (elementsSet.isStartEventList(event)) {
                            // Lists whose first child is a paragraph are not numbered, as in
                            // addTalkMarkers.
                            XMLEvent nextEvent = xmlEventReader.peek();
                            skipMarker = elementsSet.isStartEventPElement(nextEvent);
                        }
                        if (!skipMarker) {
                            int thisMarkerId = markerId;
                            // Paragraph marker reuse after an inline macro is reproduced here; a
                            // reused number also turns on duplicate removal and the suffix match.
                            if (elementsSet.isStartEventPElement(event)){
                                if (inlineMacroAppeared && prevPMarkerId != -1) {
                                    thisMarkerId = prevPMarkerId;
                                    checkForDuplicate = true;
                                    isAfterInlineMacroAppeared = true;
                                } else {
                                    prevPMarkerId = markerId;
                                }
                                inlineMacroAppeared = false;
                            }

                            // level is reset so the target counts as level 1 after the increment
                            // below; a list target with prevText null also pushes a depth entry so
                            // a list terminator inside it can place the macro.
                            if (thisMarkerId == elementId) {
                                if (prevText == null) {
                                    if (elementsSet.isStartEventList(event)) {
                                        listDepthStack.push(1);
                                    }
                                    found = true;
                                } else {
                                    isInside = true;
                                }
                                level = 0;
                            }
                            level++;
                            markerId++;
                        }
                    } else if (elementsSet.isStartPlainTextBodyEvent(event)) {
                        isInsidePlainTextMacro = true;
                    }
                } else if (event.isEndElement()) {
                    // Leaving a plain-text body whose text was CDATA turns on the suffix match for
                    // the rest of the paragraph.
                    if (isInsidePlainTextMacro) {
                        isInsidePlainTextMacro = false;
                        if (wasCDATA) {
                            isAfterInlineMacroAppeared = true;
                            wasCDATA = false;
                        }
                    }
                    // When depth returns to 0, the macro is written before the target's end tag,
                    // which is copied afterwards.
                    if (elementsSet.isEndEventElement(event) || elementsSet.isEndEventList(event)) {
                        level--;
                        if (found && level == 0) {
                            found = false;
                            markupWriter.add(getTalkMacro(talkId));
                            added = true;
                        }
                    }
                    if (elementsSet.isEndEventPElement(event)) {
                        isAfterInlineMacroAppeared = false;
                    }
                } else if (event.isCharacters()) {
                    // After an inline macro, text under the reused paragraph number is matched
                    // even without a fresh target element start.
                    if (inlineMacroAppeared && prevPMarkerId == elementId && prevText != null) {
                        isInside = true;
                    }
                    if (isInside && !added) {
                        // clearString drops newlines and trims, so matching ignores line breaks
                        // and outer whitespace; prevText is non-null here because isInside is only
                        // set when it is given.
                        String clientStartText = clearString(prevText);
                        String clientEndText = clearString(StringUtils.defaultString(nextText));
                        String clientText = clearString(prevText + StringUtils.defaultString(nextText));
                        String serverText = clearString(event.asCharacters().getData());
                        if ( isInsidePlainTextMacro && event.asCharacters().isCData() ) {
                            wasCDATA = true;
                        }
                        // Exact match: the server text is replaced by the client's own pieces
                        // around the macro; for example server "Hello world" with prevText "Hello
                        // " and nextText "world" gives "Hello ", the macro, then "world".
                        if (serverText.equals(clientText)) {
                            // Inside a plain-text macro body the text is kept as is, and the talk
                            // macro is placed after the whole macro.
                            if (isInsidePlainTextMacro) {
                                addTalkAfterPainTextMacro(xmlEventReader, event, markupWriter, talkId, inlineMacroAppeared);
                            } else {
                                markupWriter.add(xmlEventFactory.createCharacters(prevText));
                                markupWriter.add(getTalkMacro(talkId));
                                markupWriter.add(xmlEventFactory.createCharacters(StringUtils.defaultString(nextText)));
                            }
                            isInside = false;
                            added = true;
                            continue;
                        } else  if (!clientStartText.isEmpty() && serverText.startsWith(clientStartText)) {
                            checkForDuplicate = true;
                            if (isInsidePlainTextMacro) {
                                addTalkAfterPainTextMacro(xmlEventReader, event, markupWriter, talkId, inlineMacroAppeared);
                            } else {
                                markupWriter.add(xmlEventFactory.createCharacters(prevText));
                                markupWriter.add(getTalkMacro(talkId));
                                markupWriter.add(xmlEventFactory.createCharacters(textAfterPrefix(event.asCharacters().getData(), clientStartText)));
                            }
                            isInside = false;
                            added = true;
                            continue;
                        } else if (inlineMacroAppeared && clientText.contains(serverText)) {
                            String[] parts = clientText.split(Pattern.quote(serverText));
                            if (parts.length == 2 && clientStartText.startsWith(parts[0]) && clientEndText.endsWith(parts[1])) {
                                if (isInsidePlainTextMacro) {
                                    addTalkAfterPainTextMacro(xmlEventReader, event, markupWriter, talkId, inlineMacroAppeared);
                                } else {
                                    markupWriter.add(xmlEventFactory.createCharacters(clientStartText.replace(parts[0], "")));
                                    markupWriter.add(getTalkMacro(talkId));
                                    String endText = clientText.replace(clientStartText, "");
                                    endText = endText.substring(0, endText.length() - parts[1].length());
                                    markupWriter.add(xmlEventFactory.createCharacters(endText));
                                }
                                isInside = false;
                                added = true;
                                continue;
                            }
                        }
                        // Suffix match: the cleared server text up to the client's nextText is
                        // written, then the macro and nextText, so the server text's outer
                        // whitespace and newlines are dropped.
                        if (!added && isAfterInlineMacroAppeared && !clientEndText.isEmpty() && serverText.endsWith(clientEndText)) {
                            if (isInsidePlainTextMacro) {
                                addTalkAfterPainTextMacro(xmlEventReader, event, markupWriter, talkId, inlineMacroAppeared);
                            } else {
                                markupWriter.add(xmlEventFactory.createCharacters(serverText.substring(0, serverText.length() - clientEndText.length())));
                                markupWriter.add(getTalkMacro(talkId));
                                markupWriter.add(xmlEventFactory.createCharacters(StringUtils.defaultString(nextText)));
                            }
                            isInside = false;
                            added = true;
                            continue;
                        }
                    }
                }
                markupWriter.add(event);
                // Macros are numbered at their end event here, and a matching number puts the talk
                // macro right after the macro.
                if (elementsSet.isEndEventMacro(event)) {
                    if (markerId == elementId) {
                        markupWriter.add(getTalkMacro(talkId));
                        added = true;
                    }
                    markerId++;
                }
            }
            markupWriter.flush();
            StaxUtils.closeQuietly(markupWriter);
            String storage = writer.toString();
            // Copies are counted and removed from the front until one remains, so the last copy in
            // the document is kept; with 3 copies, two replaceFirst calls drop the first two.
            if (checkForDuplicate) {
                String talkMacroString = getTalkMacroString(talkId);
                // Each inserted copy has its own macro id, so the id value is matched loosely.
                String idRegex = "ac:macro-id=\"[^\"]*\"";
                // The template is split around its id attribute, each literal piece is quoted, and
                // the pieces are rejoined with the id pattern; limit -1 keeps empty edge pieces so
                // the join covers the full template.
                Pattern talkMacroPattern = Pattern.compile(Arrays.stream(talkMacroString.split(idRegex, -1))
                        .map(Pattern::quote).collect(Collectors.joining(idRegex)));
                int copies = 0;
                Matcher copyMatcher = talkMacroPattern.matcher(storage);
                while (copyMatcher.find()) {
                    copies++;
                }
                while (copies > 1) {
                    storage = talkMacroPattern.matcher(storage).replaceFirst("");
                    copies--;
                }
            }
            // added is false when no rule placed the macro, and the storage is then a
            // re-serialized copy of the input.
            return new InsertTalkResult(storage, added);
        } finally {
            StaxUtils.closeQuietly(xmlEventReader);
        }
    }

    /**
     * A fresh reader is built per insertion; adding a reader to the writer copies all of its
     * events, and each call carries a newly generated macro id.
     */
    private XMLEventReader getTalkMacro(String talkId) throws XMLStreamException {
        return xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(getTalkMacroString(talkId)));
    }

    /**
     * Serializes the talk macro element with name talk, schema version 1, a newly generated macro
     * id and an id parameter holding talkId.
     */
    private String getTalkMacroString(String talkId) throws XMLStreamException {
        StringWriter writer = new StringWriter();
        XMLEventWriter markupWriter = xmlOutputFactory.createXMLEventWriter(writer);
        markupWriter.add(xmlEventFactory.createStartElement(StorageMacroConstants.MACRO_V2_ELEMENT, null, null));
        markupWriter.add(xmlEventFactory.createAttribute(StorageMacroConstants.NAME_ATTRIBUTE, "talk"));
        markupWriter.add(xmlEventFactory.createAttribute(StorageMacroConstants.MACRO_SCHEMA_VERSION_ATTRIBUTE, "1"));
        markupWriter.add(xmlEventFactory.createAttribute(StorageMacroConstants.MACRO_ID_ATTRIBUTE, macroIdGenerator.generateId()));
        markupWriter.add(xmlEventFactory.createStartElement(StorageMacroConstants.MACRO_PARAMETER_ELEMENT, null, null));
        markupWriter.add(xmlEventFactory.createAttribute(StorageMacroConstants.NAME_ATTRIBUTE, "id"));
        markupWriter.add(xmlEventFactory.createCharacters(talkId));
        markupWriter.add(xmlEventFactory.createEndElement(StorageMacroConstants.MACRO_PARAMETER_ELEMENT, null));
        markupWriter.add(xmlEventFactory.createEndElement(StorageMacroConstants.MACRO_V2_ELEMENT, null));
        markupWriter.flush();
        return writer.toString();
    }

    /**
     * Returns the updated depth: 0 outside a disallowed element, 1 at its start, then one more per
     * nested start and one less per end while inside.
     */
    private int checkReportPocket(XMLEvent event, int reportDepth, ElementsSet elementsSet) {
        if (event.isStartElement()) {
            if (reportDepth == 0 && elementsSet.isStartEventMacroNotAllowedElement(event)) {
                reportDepth = 1;
            } else if (reportDepth > 0) {
                reportDepth++;
            }
        } else if (reportDepth > 0 && event.isEndElement()) {
            reportDepth--;
        }
        return reportDepth;
    }

    /**
     * Returns null unless the event starts a macro parameter named atlassian-macro-output-type. In
     * that case it writes that start and the next event. If that next event is the text INLINE, it
     * keeps copying until it peeks a plain-text body start, which is left unread, or copies a
     * paragraph start, a macro end or a macro body end, and then returns true. Any other value
     * returns false, and the rest of the parameter goes through the caller's loop.
     */
    private Boolean isInlineMacro(XMLEventReader xmlEventReader, XMLEvent event, XMLEventWriter markupWriter) throws XMLStreamException {
        if (event.isStartElement()) {
            StartElement startElement = event.asStartElement();
            if (StorageMacroConstants.MACRO_PARAMETER_ELEMENT.equals(startElement.getName())) {
                Attribute name = startElement.getAttributeByName(StorageMacroConstants.NAME_ATTRIBUTE);
                if (name != null && "atlassian-macro-output-type".equals(name.getValue()) ) {
                    markupWriter.add(event);
                    event = xmlEventReader.nextEvent();
                    markupWriter.add(event);
                    if ( event.isCharacters() && Macro.OutputType.INLINE.name().equals(event.asCharacters().getData()) ) {
                        while (xmlEventReader.hasNext()) {
                            event = xmlEventReader.peek();
                            if (elementsSet.isStartPlainTextBodyEvent(event)) {
                                break;
                            } else {
                                xmlEventReader.nextEvent();
                                markupWriter.add(event);
                                // Events copied here bypass the caller, so a paragraph start
                                // consumed here gets no talk attributes and uses no marker number.
                                if (elementsSet.isStartEventPElement(event) || elementsSet.isEndEventCommonMacro(event) || elementsSet.isEndEventMacroBody(event)) {
                                    break;
                                }
                            }
                        }
                        return true;
                    }
                    return false;
                }
            }
        }
        return null;
    }

    /**
     * Writes the matched text and copies events up to and including the first one ElementsSet
     * reports as a common macro end. When an inline macro was seen, it also copies a following
     * paragraph start. It then writes the talk macro.
     */
    private void addTalkAfterPainTextMacro(XMLEventReader xmlEventReader, XMLEvent event, XMLEventWriter markupWriter, String talkId, boolean inlineMacroAppeared) throws XMLStreamException {
        markupWriter.add(event);
        while (xmlEventReader.hasNext()) {
            event = xmlEventReader.nextEvent();
            markupWriter.add(event);
            if (elementsSet.isEndEventCommonMacro(event)) {
                if (inlineMacroAppeared) {
                    event = xmlEventReader.peek();
                    if (elementsSet.isStartEventPElement(event)) {
                        markupWriter.add(xmlEventReader.nextEvent());
                    }
                }
                markupWriter.add(getTalkMacro(talkId));
                break;
            }
        }
    }

    /**
     * Removes every newline and trims the ends; inner spaces and tabs remain.
     */
    private String clearString(String str) {
        return str.replaceAll("\n", "").trim();
    }

    /**
     * Returns the raw text left after the part that clears to clearedPrefix.
     */
    private String textAfterPrefix(String rawText, String clearedPrefix) {
        int i = 0;
        // Skips the leading characters that trim would drop, since the cleared prefix was trimmed.
        while (i < rawText.length() && rawText.charAt(i) <= ' ') {
            i++;
        }
        int matched = 0;
        // Steps over as many non-newline characters as the prefix has, passing newlines for free
        // because clearString removed them; for example a space, "Hel", a newline and "lo world"
        // against prefix "Hello" leaves " world".
        while (i < rawText.length() && matched < clearedPrefix.length()) {
            if (rawText.charAt(i) != '\n') {
                matched++;
            }
            i++;
        }
        return rawText.substring(i);
    }

    /**
     * Collects, from the macros XhtmlContent reports, the body of the first one with the given
     * name whose paramName parameter equals paramValue, or of the first one with that name when no
     * parameter is given.
     */
    private class MacroBodyHandler implements MacroDefinitionHandler {
        private String macroName;
        private String paramName;
        private String paramValue;
        private String body;
        /**
         * The number of same-named macros seen up to and including the chosen one, or all of them
         * if none matched.
         */
        private int count;

        public MacroBodyHandler(String macroName) {
            this.macroName = macroName;
            this.count = 0;
        }

        public  MacroBodyHandler(String macroName, String paramName, String paramValue) {
            this(macroName);
            this.paramName = paramName;
            this.paramValue = paramValue;
        }

        /**
         * Once a body is chosen, later macros are ignored, so count stops growing.
         */
        public void handle(MacroDefinition macroDefinition) {
            if (macroName.equals(macroDefinition.getName())) {
                if (body == null) {
                    if (paramName == null || paramValue.equals(macroDefinition.getParameter(paramName))) {
                        this.body = macroDefinition.getBodyText();
                    }
                    this.count++;
                }
            }
        }

        /**
         * An empty string stands for no match, so callers can apply startsWith directly.
         */
        public String getBody() {
            return StringUtils.defaultString(body);
        }

        public int getCount() {
            return this.count;
        }
    }

}
