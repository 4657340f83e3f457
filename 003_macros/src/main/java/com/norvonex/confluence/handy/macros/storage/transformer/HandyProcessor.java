/*
 * Rewrites Confluence storage-format XHTML as StAX event streams so that time elements can be
 * numbered and later given new dates. addDateMarkers wraps each unmarked time element in a span
 * carrying a running marker number plus page id and version. For excerpt includes it first runs
 * itself over the source page body as a counting pass, so numbering continues from where the
 * excerpt sits in that page. updateDate, updatePPRDate and updateTaskDate find a time element by
 * an ordinal: over the whole markup, by table column, or inside one task's body. They replace its
 * start tag with one carrying only the new datetime. createTask builds a fresh inline task
 * element, and all methods share only the injected factories.
 */
package com.norvonex.confluence.handy.macros.storage.transformer;

import static com.atlassian.confluence.content.render.xhtml.StaxUtils.closeQuietly;

import com.atlassian.confluence.content.render.xhtml.XMLEventFactoryProvider;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.XmlOutputFactory;
import com.atlassian.confluence.content.render.xhtml.storage.inlinetask.StorageInlineTaskConstants;
import com.atlassian.confluence.content.render.xhtml.storage.macro.StorageMacroConstants;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class HandyProcessor {

    /**
     * Non-greedy capture of the first MultiExcerptName parameter value; the search runs on text
     * that starts at a multiexcerpt macro name, so the first hit belongs to that macro or a later
     * one.
     */
    private static final Pattern multiExcerptParam = Pattern.compile("<ac:parameter ac:name=\"MultiExcerptName\">(.+?)</ac:parameter>");
    private static final QName thTag = new QName("http://www.w3.org/1999/xhtml", "th");
    private static final QName tdTag = new QName("http://www.w3.org/1999/xhtml", "td");
    private static final QName timeTag = new QName("http://www.w3.org/1999/xhtml", "time");
    private static final QName timeDateAttr = new QName("http://www.w3.org/1999/xhtml", "datetime");
    /**
     * Unqualified attribute with no namespace; a time element already carrying it is left
     * unwrapped by addDateMarkers.
     */
    private static final QName timeIdAttr = new QName(null, "hd-id");
    private static final QName span = new QName("http://www.w3.org/1999/xhtml", "span");

    private final XmlEventReaderFactory xmlEventReaderFactory;
    private final XmlOutputFactory xmlOutputFactory;
    private final XMLEventFactory xmlEventFactory;
    private final XhtmlContent xhtmlContent;
    /**
     * Element names accepted as a macro start: the platform's macro element constant plus the
     * structured-macro name in the content namespace. The excerpt checks below test membership
     * here before reading the name attribute.
     */
    private final Set<QName> macros;

    public HandyProcessor(XmlEventReaderFactory xmlEventReaderFactory,
                          @Qualifier("xmlOutputFactory") XmlOutputFactory xmlOutputFactory,
                          XMLEventFactoryProvider xmlEventFactoryProvider,
                          XhtmlContent xhtmlContent) {
        this.xmlEventReaderFactory = xmlEventReaderFactory;
        this.xmlOutputFactory = xmlOutputFactory;
        this.xmlEventFactory = xmlEventFactoryProvider.getXmlEventFactory();
        this.xhtmlContent = xhtmlContent;
        // Woodstox-specific switch, set only when the factory supports it, so the writer does not
        // enforce element nesting or root structure on what these methods emit.
        if (xmlOutputFactory.isPropertySupported("com.ctc.wstx.outputValidateStructure")) {
            xmlOutputFactory.setProperty("com.ctc.wstx.outputValidateStructure", Boolean.FALSE);
        }
        macros = new HashSet<QName>();
        macros.add(StorageMacroConstants.MACRO_ELEMENT);
        macros.add(new QName("http://atlassian.com/content", "structured-macro"));
    }

    /**
     * Passes the page body only when include is non-empty, because only the excerpt modes of
     * addDateMarkers read it; a null include throws here.
     */
    public String process(String storageMarkup, ContentEntityObject ceo, String include) throws XhtmlException, XMLStreamException {
        return addDateMarkers(storageMarkup,
                ceo.getIdAsString(),
                String.valueOf(ceo.getVersion()),
                !include.isEmpty() ? ceo.getBodyAsString() : "",
                include);
    }

    /**
     * Two modes share this method. With a non-empty pageId it returns the rewritten markup. With
     * an empty pageId it is a counting pass: it returns the number of markers seen before a target
     * macro, or the whole markup if that macro never appears.
     */
    public String addDateMarkers(String storageMarkup, String pageId, String version, String originalBody, String include) throws XMLStreamException, XhtmlException {
        XMLEventReader xmlEventReader = null;
        try {
            xmlEventReader = xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(storageMarkup), false);
            StringWriter writer = new StringWriter();
            XMLEventWriter markupWriter = xmlOutputFactory.createXMLEventWriter(writer);
            // Starting number for hd-id; the excerpt branches below may raise it so ids match the
            // positions the same dates have in the source page.
            Integer markerId = 0;
            int multiExcerptId = 0;

            if ("ExcerptIncludeMacro".equals(include)) {
                // Counting pass with empty version: stops at the first excerpt macro, e.g. three
                // unmarked time elements before it yield "3". If no excerpt exists the full markup
                // comes back, fails the digit check, and numbering stays at 0.
                String excerptMarkerId = addDateMarkers(originalBody, "", "", "", "");
                if (excerptMarkerId.matches("\\d+"))
                    markerId = Integer.valueOf(excerptMarkerId);
                MacroBodyHandler handler = new MacroBodyHandler("excerpt");
                xhtmlContent.handleMacroDefinitions(originalBody, null, handler);
            } else if ("MultiExcerptIncludeMacro".equals(include)) {
                // Macro ids are removed from both strings so that the included fragment can be
                // found as plain text inside the source body.
                String processedOB = originalBody.replaceAll("ac:macro-id=\"[a-fA-F0-9-]+\"", "");
                // Non-breaking space characters become the entity text so the fragment matches a
                // raw body that writes them as the entity.
                String processedSM = storageMarkup.replaceAll("ac:macro-id=\"[a-fA-F0-9-]+\"", "").replaceAll("\u00a0", "&nbsp;");
                // Only the body text before the included fragment is kept; if the fragment is not
                // found the whole body is searched instead.
                int insertIndex = processedOB.indexOf(processedSM);
                if (insertIndex >= 0)
                    processedOB = processedOB.substring(0, insertIndex);

                // The last multiexcerpt name before the fragment is taken as the macro that
                // encloses it, and its MultiExcerptName selects which macro to count to.
                int multiexcerptIndex = processedOB.lastIndexOf("ac:name=\"multiexcerpt\"");
                String paramName = null;
                String paramValue = null;
                if (multiexcerptIndex >= 0) {
                    Matcher matcher = multiExcerptParam.matcher(processedOB.substring(multiexcerptIndex));
                    if (matcher.find()) {
                        paramName = "MultiExcerptName";
                        paramValue = matcher.group(1);
                    }
                }
                // With paramName left null the handler stops at the first multiexcerpt of any
                // name.
                MacroBodyHandler handler = new MacroBodyHandler("multiexcerpt", paramName, paramValue);
                xhtmlContent.handleMacroDefinitions(originalBody, null, handler);
                // The handler's count is the 1-based ordinal of the chosen multiexcerpt. It is
                // passed as version so the counting pass stops at that macro's start, e.g. names
                // A, B, C with B wanted give count 2.
                String excerptMarkerId = addDateMarkers(originalBody, "", String.valueOf(handler.getCount()), "", "");
                if (excerptMarkerId.matches("\\d+"))
                    markerId = Integer.valueOf(excerptMarkerId);
            }

            boolean isTimeTag = false;
            boolean isTaskList = false;

            // Events are copied through one by one; only time starts outside task lists are
            // wrapped.
            while (xmlEventReader.hasNext()) {
                XMLEvent event = xmlEventReader.nextEvent();
                if (event.isStartElement()) {
                    // Task-list contents are never marked; the flag stays set until the next
                    // task-list end, whatever the nesting.
                    if (StorageInlineTaskConstants.TASK_LIST_ELEMENT.equals(event.asStartElement().getName())) {
                        isTaskList = true;
                    } else if (!isTaskList) {
                        if (timeTag.equals(event.asStartElement().getName())
                                && null == event.asStartElement().getAttributeByName(timeIdAttr)) {
                            // The span start is written before the time event itself, which is
                            // added after this branch, so the span encloses the time element.
                            markupWriter.add(xmlEventFactory.createStartElement(span, null, null));
                            markupWriter.add(xmlEventFactory.createAttribute("hd-id", markerId.toString()));
                            markupWriter.add(xmlEventFactory.createAttribute("hd-pid", pageId));
                            markupWriter.add(xmlEventFactory.createAttribute("hd-pv", version));
                            // Numbers increase in document order, so the n-th unmarked time
                            // element outside task lists gets id n plus the starting offset.
                            markerId++;
                            isTimeTag = true;
                        } else if (pageId.isEmpty()) {
                            if (version.isEmpty()) {
                                if (isStartEventExcerptMacro(event)) {
                                    // ExcerptMacro has no multiExcerptId
                                    return markerId.toString();
                                }

                            } else { // MultiExcerptMacro
                                // Counts multiexcerpt starts and returns once the version-th one
                                // is reached, so the result counts only the markers before that
                                // macro.
                                if (isStartEventMultiExcerptMacro(event)) {
                                    multiExcerptId++;
                                    if (Integer.valueOf(version) == multiExcerptId) {
                                        return markerId.toString();
                                    }
                                }
                            }
                        }
                    }
                }
                markupWriter.add(event);
                // The span is closed at the first end element after a wrapped time start, which is
                // the time's own end when it has no child elements.
                if (event.isEndElement()) {
                    if (StorageInlineTaskConstants.TASK_LIST_ELEMENT.equals(event.asEndElement().getName())) {
                        isTaskList = false;
                    } else if (isTimeTag) {
                        isTimeTag = false;
                        markupWriter.add(xmlEventFactory.createEndElement(span, null));
                    }
                }
            }
            markupWriter.flush();
            closeQuietly(markupWriter);
            return writer.toString();
        } finally {
            closeQuietly(xmlEventReader);
        }
    }

    /**
     * Replaces the elementId-th time element outside task lists, counted from 0 in document order
     * and including elements that already carry hd-id. The boolean reports whether that index
     * existed.
     */
    public Map.Entry<String, Boolean> updateDate(String storageMarkup, int elementId, String date) throws XMLStreamException {
        XMLEventReader xmlEventReader = null;
        try {
            xmlEventReader = xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(storageMarkup));
            StringWriter writer = new StringWriter();
            XMLEventWriter markupWriter = xmlOutputFactory.createXMLEventWriter(writer);

            int markerId = 0;
            boolean updated = false;
            boolean isTaskList = false;

            while (xmlEventReader.hasNext()) {
                XMLEvent event = xmlEventReader.nextEvent();
                if (event.isStartElement()) {
                    if (StorageInlineTaskConstants.TASK_LIST_ELEMENT.equals(event.asStartElement().getName())) {
                        isTaskList = true;
                        markupWriter.add(event);
                    } else if (!isTaskList) {
                        if (timeTag.equals(event.asStartElement().getName())) {
                            if (markerId == elementId) {
                                // The new start tag carries only datetime; all other attributes of
                                // the original time element are dropped, while its content and end
                                // tag pass through unchanged.
                                markupWriter.add(xmlEventFactory.createStartElement(timeTag, null, null));
                                markupWriter.add(xmlEventFactory.createAttribute(timeDateAttr, date));
                                updated = true;
                            } else
                                markupWriter.add(event);
                            // Incremented for every counted time element, matched or not, so later
                            // elements keep their indexes.
                            markerId++;
                        } else {
                            markupWriter.add(event);
                        }
                    } else {
                        markupWriter.add(event);
                    }
                } else {
                    markupWriter.add(event);
                    if (event.isEndElement())
                        if (StorageInlineTaskConstants.TASK_LIST_ELEMENT.equals(event.asEndElement().getName())) {
                            isTaskList = false;
                        }
                }
            }
            markupWriter.flush();
            closeQuietly(markupWriter);
            return new AbstractMap.SimpleEntry<String, Boolean>(writer.toString(), updated);
        } finally {
            closeQuietly(xmlEventReader);
        }
    }

    /**
     * Looks for the time element in the first cell under the header whose text equals colName. If
     * none is found, it falls back to counting time elements over the whole markup by elementId.
     */
    public String updatePPRDate(String storageMarkup, int elementId, String date, String colName) throws XMLStreamException {
        XMLEventReader xmlEventReader = null;
        try {
            xmlEventReader = xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(storageMarkup));
            StringWriter writer = new StringWriter();
            XMLEventWriter markupWriter = xmlOutputFactory.createXMLEventWriter(writer);

            // All counters start at -1, meaning "none yet". A depth of -1 means outside any th or
            // td, 0 means directly inside one, and nested starts raise it.
            int thCount = -1;
            int thDepth = -1;
            int tdCount = -1;
            int tdDepth = -1;
            int cellPosition = -1;
            boolean found = false;

            while (xmlEventReader.hasNext()) {
                XMLEvent event = xmlEventReader.nextEvent();
                if (!found) {
                    if (event.isStartElement()) {
                        // Only th and td starts found outside any open cell begin a new cell, so
                        // nested tables inside a cell are treated as cell content.
                        if (thDepth < 0 && tdDepth < 0) {
                            if (thTag.equals(event.asStartElement().getName())) {
                                thCount++;
                                thDepth++;
                            } else if (tdTag.equals(event.asStartElement().getName())) {
                                // tdCount advances with each td but never past the last header
                                // index. With headers Name, Due and Owner, the first data row's
                                // cells get 0, 1 and 2, and every later td stays at 2.
                                if (tdCount < thCount)
                                    tdCount++;
                                tdDepth++;
                            }
                        } else if (thDepth >= 0) {
                            thDepth++;
                        } else if (tdDepth >= 0) {
                            tdDepth++;
                            // tdDepth was already raised for this time start, and its end event
                            // lowers it again, keeping the depth balanced.
                            if (timeTag.equals(event.asStartElement().getName())) {
                                // Needs a header match (cellPosition set) and the current cell
                                // index equal to it, e.g. colName "Due" gives cellPosition 1, so
                                // the time in the second td is replaced.
                                if (!found && cellPosition >= 0 && tdCount == cellPosition) {
                                    markupWriter.add(xmlEventFactory.createStartElement(timeTag, null, null));
                                    markupWriter.add(xmlEventFactory.createAttribute(timeDateAttr, date));
                                    found = true;
                                    // Skips writing the original start element; its end tag still
                                    // follows, and after found is set every remaining event passes
                                    // through untouched.
                                    continue;
                                } else {
                                    markupWriter.add(event);
                                    continue;
                                }
                            }
                        }
                    } else if (event.isEndElement()) {
                        if (thDepth >= 0) {
                            thDepth--;
                        } else if (tdDepth >= 0) {
                            tdDepth--;
                        }
                    } else if (event.isCharacters()) {
                        // Compares each trimmed text node inside a header, including text inside
                        // nested inline elements. Header text split across several nodes does not
                        // match as a whole.
                        if (thDepth >= 0 && colName.equals(event.asCharacters().getData().trim())) {
                            cellPosition = thCount;
                        }
                    }
                }
                markupWriter.add(event);
            }
            // The partly written output of this pass is discarded and the markup is parsed again
            // from the start.
            if (!found)
                return updatePPRDateByPosition(storageMarkup, elementId, date);

            markupWriter.flush();
            closeQuietly(markupWriter);
            return writer.toString();
        } finally {
            closeQuietly(xmlEventReader);
        }
    }

    /**
     * Replaces the elementId-th time element anywhere in the markup, counted from 0, with no
     * task-list exclusion.
     */
    private String updatePPRDateByPosition(String storageMarkup, int elementId, String date) throws XMLStreamException {
        XMLEventReader xmlEventReader = null;
        try {
            xmlEventReader = xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(storageMarkup));
            StringWriter writer = new StringWriter();
            XMLEventWriter markupWriter = xmlOutputFactory.createXMLEventWriter(writer);
            int markerId = 0;

            while (xmlEventReader.hasNext()) {
                XMLEvent event = xmlEventReader.nextEvent();
                if (event.isStartElement()) {
                    if (timeTag.equals(event.asStartElement().getName())) {
                        if (markerId == elementId) {
                            markupWriter.add(xmlEventFactory.createStartElement(timeTag, null, null));
                            markupWriter.add(xmlEventFactory.createAttribute(timeDateAttr, date));
                        } else
                            markupWriter.add(event);
                        markerId++;
                        // Skips the shared write below so the original start element is not
                        // written twice.
                        continue;
                    }
                }
                markupWriter.add(event);
            }
            markupWriter.flush();
            closeQuietly(markupWriter);
            return writer.toString();
        } finally {
            closeQuietly(xmlEventReader);
        }
    }

    /**
     * Finds the task whose id text equals taskId, then replaces the elementId-th time element
     * (from 0) inside that task's body only.
     */
    public String updateTaskDate(String storageMarkup, int taskId, int elementId, String date) throws XMLStreamException {
        XMLEventReader xmlEventReader = null;
        try {
            xmlEventReader = xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(storageMarkup));
            StringWriter writer = new StringWriter();
            XMLEventWriter markupWriter = xmlOutputFactory.createXMLEventWriter(writer);

            int markerId = 0;
            boolean isTheTask = false;
            boolean isTaskBody = false;
            boolean completed = false;
            XMLEvent event;

            while (xmlEventReader.hasNext()) {
                event = xmlEventReader.nextEvent();
                if (!completed) {
                    if (isTaskBody) {
                        if (event.isStartElement()) {
                            if (timeTag.equals(event.asStartElement().getName())) {
                                // markerId only advances inside the matching task's body, so
                                // elementId is relative to that body.
                                if (markerId == elementId) {
                                    markupWriter.add(xmlEventFactory.createStartElement(timeTag, null, null));
                                    markupWriter.add(xmlEventFactory.createAttribute(timeDateAttr, date));
                                    completed = true;
                                    // Replaces the pending original time start with the following
                                    // event, so the write at the end of the loop emits that event
                                    // and drops the original start.
                                    event = xmlEventReader.nextEvent();
                                }
                                markerId++;
                            }
                        }
                        if (event.isEndElement()) {
                            // Leaving the body also clears isTheTask, so the search resumes with
                            // the next task id.
                            if (StorageInlineTaskConstants.TASK_BODY_ELEMENT.equals(event.asEndElement().getName())) {
                                isTaskBody = false;
                                isTheTask = false;
                            }
                        }
                    } else if (isTheTask) {
                        if (event.isStartElement()) {
                            if (StorageInlineTaskConstants.TASK_BODY_ELEMENT.equals(event.asStartElement().getName())) {
                                isTaskBody = true;
                            }
                        }
                    } else if (event.isStartElement()) {
                        // Only task ids are inspected outside the matching task; everything else
                        // is copied by the shared write below.
                        if (StorageInlineTaskConstants.TASK_ID_ELEMENT.equals(event.asStartElement().getName())) {
                            markupWriter.add(event);
                            // The id start element is written here because the event variable is
                            // moved on to the id's text, which the shared write then emits.
                            event = xmlEventReader.nextEvent();
                            // Expects the id element to hold only numeric text. An empty id or
                            // non-numeric text makes this line throw.
                            Integer thisTaskId = Integer.valueOf(event.asCharacters().getData().trim());
                            if (thisTaskId.intValue() == taskId) {
                                isTheTask = true;
                            }
                        }
                    }
                }
                markupWriter.add(event);
            }
            markupWriter.flush();
            closeQuietly(markupWriter);
            return writer.toString();
        } finally {
            closeQuietly(xmlEventReader);
        }
    }

    /**
     * Emits a task element with id, an incomplete status and a body, nested in that order.
     */
    public String createTask(Integer id, String summary) throws XMLStreamException {
        StringWriter writer = new StringWriter();
        XMLEventWriter markupWriter = xmlOutputFactory.createXMLEventWriter(writer);

        markupWriter.add(xmlEventFactory.createStartElement(StorageInlineTaskConstants.TASK_ELEMENT, null, null));

        markupWriter.add(xmlEventFactory.createStartElement(StorageInlineTaskConstants.TASK_ID_ELEMENT, null, null));
        markupWriter.add(xmlEventFactory.createCharacters(id.toString()));
        markupWriter.add(xmlEventFactory.createEndElement(StorageInlineTaskConstants.TASK_ID_ELEMENT, null));

        markupWriter.add(xmlEventFactory.createStartElement(StorageInlineTaskConstants.TASK_STATUS_ELEMENT, null, null));
        markupWriter.add(xmlEventFactory.createCharacters(StorageInlineTaskConstants.TASK_STATUS_INCOMPLETE));
        markupWriter.add(xmlEventFactory.createEndElement(StorageInlineTaskConstants.TASK_STATUS_ELEMENT, null));

        markupWriter.add(xmlEventFactory.createStartElement(StorageInlineTaskConstants.TASK_BODY_ELEMENT, null, null));
        // The summary is parsed as storage markup and all its events are copied into the body, so
        // it must be parseable as such.
        markupWriter.add(xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(summary)));
        markupWriter.add(xmlEventFactory.createEndElement(StorageInlineTaskConstants.TASK_BODY_ELEMENT, null));

        markupWriter.add(xmlEventFactory.createEndElement(StorageInlineTaskConstants.TASK_ELEMENT, null));

        markupWriter.flush();
        closeQuietly(markupWriter);
        return writer.toString();
    }

    /**
     * Membership is checked first, so the name attribute is only read on macro elements; a macro
     * element without that attribute throws here.
     */
    private boolean isStartEventExcerptMacro(XMLEvent event) {
        return macros.contains(event.asStartElement().getName()) &&
                "excerpt".equals(event.asStartElement().getAttributeByName(StorageMacroConstants.NAME_ATTRIBUTE).getValue());
    }

    private boolean isStartEventMultiExcerptMacro(XMLEvent event) {
        return macros.contains(event.asStartElement().getName()) &&
                "multiexcerpt".equals(event.asStartElement().getAttributeByName(StorageMacroConstants.NAME_ATTRIBUTE).getValue());
    }

    /**
     * Collects the body of the first macro with the given name whose parameter matches, if one is
     * set. It counts same-named macros seen up to and including that match, in the order
     * handleMacroDefinitions delivers them.
     */
    private class MacroBodyHandler implements MacroDefinitionHandler {
        private String macroName;
        private String paramName;
        private String paramValue;
        private String body;
        private int count;

        public MacroBodyHandler(String macroName) {
            this.macroName = macroName;
            this.count = 0;
        }

        public MacroBodyHandler(String macroName, String paramName, String paramValue) {
            this(macroName);
            this.paramName = paramName;
            this.paramValue = paramValue;
        }

        public void handle(MacroDefinition macroDefinition) {
            // Once a body is found, later macros are ignored, so the count freezes at the matching
            // macro's ordinal. If none matches, the count equals the number of same-named macros.
            if (macroName.equals(macroDefinition.getName()) && body == null) {
                // paramValue is only read when paramName is set, and the constructors set the two
                // together.
                if (paramName == null || paramValue.equals(macroDefinition.getParameter(paramName)))
                    body = macroDefinition.getBodyText();
                count++;
            }
        }

        public String getBody() {
            // Returns an empty string when no macro matched.
            return StringUtils.defaultString(body);
        }

        public int getCount() {
            return count;
        }
    }
}
