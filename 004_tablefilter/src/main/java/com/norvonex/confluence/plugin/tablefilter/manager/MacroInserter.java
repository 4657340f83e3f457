/*
 * Rewrites Confluence storage markup as a stream of StAX events, copying every event to a new
 * writer and wrapping one chosen target in a new macro element. addMacro builds the reader and
 * writer and picks one of three scans: the n-th table outside any macro, the n-th macro whose name
 * is in a pipe-separated list, or the rich-text body of such a macro (either its whole content or
 * the n-th table inside it). Each scan counts matches in document order and tracks element depth,
 * so that addStartMacro and addEndMacro land around one target. The result pairs the new markup
 * with the flag the chosen scan returns.
 */
package com.norvonex.confluence.plugin.tablefilter.manager;

import com.atlassian.confluence.content.render.xhtml.StaxUtils;
import com.atlassian.confluence.content.render.xhtml.XMLEventFactoryProvider;
import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.XmlOutputFactory;
import com.atlassian.confluence.content.render.xhtml.storage.macro.StorageMacroConstants;
import com.google.common.collect.Lists;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.springframework.beans.factory.annotation.Qualifier;

public class MacroInserter {
    /**
     * The helper holds only fixed element names, so all scans share one instance.
     */
    private final XmlEventHelper eventHelper = new XmlEventHelper();
    private XmlEventReaderFactory xmlEventReaderFactory;
    private XmlOutputFactory xmlOutputFactory;
    private XMLEventFactory xmlEventFactory;

    public MacroInserter(
            XmlEventReaderFactory xmlEventReaderFactory,
            @Qualifier("xmlOutputFactory") XmlOutputFactory xmlOutputFactory,
            XMLEventFactoryProvider xmlEventFactoryProvider) {

        this.xmlEventReaderFactory = xmlEventReaderFactory;
        this.xmlOutputFactory = xmlOutputFactory;
        // Used only by addStartMacro and addEndMacro to build the wrapper's own elements,
        // attributes and text.
        this.xmlEventFactory = xmlEventFactoryProvider.getXmlEventFactory();

        // The Woodstox structure check is turned off when the factory knows the property, so the
        // writer does not check the structure of the output. The writer is fed parsed events mixed
        // with the wrapper's separately built start and end events.
        if (xmlOutputFactory.isPropertySupported("com.ctc.wstx.outputValidateStructure")) {
            xmlOutputFactory.setProperty("com.ctc.wstx.outputValidateStructure", false);
        }
    }

    /**
     * number is the zero-based index of the target among the matches a scan counts. tableNumber is
     * used only by the body scan, where -1 means wrap the whole body. Both are unboxed to int, so
     * a null number throws NullPointerException in every branch, and a null tableNumber throws
     * only in the body branch.
     */
    public Map.Entry<String, Boolean> addMacro(String storageMarkup, String macroName,
            String containerType, String container, Integer number, Integer tableNumber) throws XMLStreamException {
        XMLEventReader xmlEventReader = null;
        try {

            // The reader is closed in the finally block whether the scan succeeds or throws.
            xmlEventReader = xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(storageMarkup));

            StringWriter writer = new StringWriter();
            XMLEventWriter markupWriter = xmlOutputFactory.createXMLEventWriter(writer);

            boolean added = false;

            // Any other containerType, null included, goes to the body scan.
            if ("table".equals(containerType)) {

                added = processTable(macroName, number, markupWriter, xmlEventReader);

            } else if ("macro".equals(containerType)) {

                added = processMacro(macroName, container, number, markupWriter, xmlEventReader);

            } else {

                added = processMacroBody(macroName, container, number, tableNumber, markupWriter, xmlEventReader);

            }

            // Flushing before reading the StringWriter makes sure buffered events have reached it.
            markupWriter.flush();
            StaxUtils.closeQuietly(markupWriter);

            String storage = writer.toString();

            return new AbstractMap.SimpleEntry<String, Boolean>(storage, added);
        } finally {
            StaxUtils.closeQuietly(xmlEventReader);
        }
    }

    /**
     * Copies every remaining event and wraps the number-th table that is not inside a macro. Until
     * the target is found, level is the depth inside a skipped macro; after that it is the depth
     * inside the target table. Nested tables count too: with table A holding table B, followed by
     * table C, number 1 picks B, because A is index 0.
     */
    private boolean processTable(String macroName, int number, XMLEventWriter markupWriter, XMLEventReader xmlEventReader)
            throws XMLStreamException {
        int count = 0;
        int level = 0;

        boolean found = false;
        boolean added = false;

        while(xmlEventReader.hasNext()) {
            XMLEvent event = xmlEventReader.nextEvent();

            if (!added && event.isStartElement()) {
                if (!found) {
                    // At level 0 a table is counted or chosen, and a macro start opens a skipped
                    // region. Other elements such as paragraphs leave level at 0 and are looked
                    // through.
                    if (level == 0) {
                        if (eventHelper.isStartEventTable(event)) {
                            if (number == count) {
                                found = true;
                                // The wrapper start is written before the table's own start event,
                                // so the table ends up inside the new macro's rich-text body.
                                // Level 1 stands for the table element itself.
                                addStartMacro(markupWriter, macroName);
                                level++;

                            } else {
                                count++;
                            }
                        } else if (eventHelper.isStartEventMacro(event)) {
                            level++;
                        }
                    } else {
                        // Inside a skipped macro every start deepens level, and the end element of
                        // the same element undoes it.
                        level++;
                    }
                } else {
                    level++;
                }
            }

            markupWriter.add(event);

            // End events are handled after the event is written, so the wrapper closes after the
            // table's closing tag.
            if (!added && event.isEndElement()) {
                if (!found) {
                    if (level != 0) {
                        level--;
                    } else if (eventHelper.isEndEventRichText(event)) {
                        // The enclosing body has ended, so no later table may match.
                        number = -1;
                    }
                } else if (--level == 0) {
                    addEndMacro(markupWriter);
                    added = true;
                }
            }

            // When called from processMacroBody, this loop also writes everything after the body,
            // up to the end of the document.
            markupWriter.flush();
        }

        return added;
    }

    /**
     * Wraps the number-th macro whose name is in the pipe-separated container list, counting
     * nested matches in document order. The wrapper starts before the macro's start event, and
     * level counts depth inside the macro, so the wrapper closes right after the macro's own end
     * tag. With no match, the markup is copied unchanged and false is returned.
     */
    private boolean processMacro(String macroName,
                                 String container,
                                 int number,
                                 XMLEventWriter markupWriter,
                                 XMLEventReader xmlEventReader) throws XMLStreamException {
        int count = 0;
        int level = 0;

        boolean found = false;
        boolean added = false;

        while(xmlEventReader.hasNext()) {
            XMLEvent event = xmlEventReader.nextEvent();

            if (!added && event.isStartElement()) {
                if (!found) {
                    if (eventHelper.isStartEventMacro(event, container)) {
                        if (number == count) {
                            found = true;
                            addStartMacro(markupWriter, macroName);
                            level++;
                        } else {
                            count++;
                        }
                    }
                } else {
                    level++;
                }
            }

            markupWriter.add(event);

            // The conditions are checked left to right, so level is decremented only after the
            // target was found.
            if (!added && event.isEndElement() && found && --level == 0) {
                addEndMacro(markupWriter);
                added = true;
            }
        }

        return added;
    }

    /**
     * Finds the number-th macro named in container, then the first rich-text body start after it.
     * With tableNumber -1, the wrapper starts just after the body start tag and ends just before
     * the body end tag, so it wraps all the body's content. Otherwise processTable takes over the
     * reader, which sits just inside the body. Start events here are written before they are
     * tested, unlike in the other scans.
     */
    private boolean processMacroBody(String macroName,
                                     String container,
                                     int number,
                                     int tableNumber,
                                     XMLEventWriter markupWriter,
                                     XMLEventReader xmlEventReader) throws XMLStreamException {
        int count = 0;
        int level = 0;

        boolean found = false;
        boolean foundBody = false;
        boolean added = false;

        while(xmlEventReader.hasNext()) {
            XMLEvent event = xmlEventReader.nextEvent();

            // Once the wrapper is closed, every event is copied untouched.
            if (added) {
                markupWriter.add(event);
                continue;
            }

            if (event.isStartElement()) {

                markupWriter.add(event);

                if (!found) {
                    if (eventHelper.isStartEventMacro(event, container)) {
                        if (number == count) {
                            found = true;
                        } else {
                            count++;
                        }
                    }
                } else {
                    if (foundBody) {
                        level++;
                    } else {
                        // Elements between the macro start and its body, such as parameters, are
                        // copied and passed over.
                        if (eventHelper.isStartEventRichText(event)) {
                            foundBody = true;

                            if (tableNumber != -1) {
                                // processTable reads and writes every remaining event, so the
                                // break only leaves a loop whose reader is exhausted. When the
                                // body ends at processTable's level 0, it sets its own index to
                                // -1, so a table after this macro is never picked.
                                processTable(macroName, tableNumber, markupWriter, xmlEventReader);
                                added = true;
                                break;
                            } else {
                                addStartMacro(markupWriter, macroName);
                                // Level 1 stands for the body element, and the decrement on the
                                // body's end tag brings it back to 0.
                                level++;
                            }
                        }
                    }
                }
            } else if (event.isEndElement()) {
                // The wrapper end is written before this end event, so it closes inside the body.
                // level is only touched once the body has been found.
                if (foundBody && --level == 0) {
                    addEndMacro(markupWriter);
                    added = true;
                }
                markupWriter.add(event);

            } else {
                markupWriter.add(event);
            }
        }

        return added;
    }

    /**
     * Opens the wrapper. It writes a macro element with the given name and an id parameter: the
     * current time in milliseconds, an underscore and a random int, which may be negative, for
     * instance 1234_-56. It then adds default parameters for pivot-table and table-chart and opens
     * a rich-text body. Both the macro and the body stay open, so each call must be followed by
     * addEndMacro on the same writer.
     */
    public void addStartMacro(XMLEventWriter markupWriter, String name) throws XMLStreamException {
        markupWriter.add(xmlEventFactory.createStartElement(
                StorageMacroConstants.MACRO_V2_ELEMENT,
                null,
                null)
        );

        markupWriter.add(xmlEventFactory.createAttribute(StorageMacroConstants.NAME_ATTRIBUTE, name));

        markupWriter.add(xmlEventFactory.createStartElement(
                StorageMacroConstants.MACRO_PARAMETER_ELEMENT,
                null,
                null)
        );
        markupWriter.add(xmlEventFactory.createAttribute(StorageMacroConstants.NAME_ATTRIBUTE, "id"));
        markupWriter.add(xmlEventFactory.createCharacters(System.currentTimeMillis() + "_" + (new Random()).nextInt()));
        markupWriter.add(xmlEventFactory.createEndElement(
                StorageMacroConstants.MACRO_PARAMETER_ELEMENT,
                null)
        );

        // Matching is exact and case-sensitive; any other name gets only the id parameter.
        boolean isPivot = name.equals("pivot-table");
        boolean isChart = name.equals("table-chart");
        if (isPivot || isChart) {
            markupWriter.add(xmlEventFactory.createStartElement(
                    StorageMacroConstants.MACRO_PARAMETER_ELEMENT,
                    null,
                    null)
            );

            if (isPivot) {
                markupWriter.add(xmlEventFactory.createAttribute(StorageMacroConstants.NAME_ATTRIBUTE, "showrawdata"));
                markupWriter.add(xmlEventFactory.createCharacters("true"));
            } else {
                markupWriter.add(xmlEventFactory.createAttribute(StorageMacroConstants.NAME_ATTRIBUTE, "barColoringType"));
                markupWriter.add(xmlEventFactory.createCharacters("mono"));
            }

            markupWriter.add(xmlEventFactory.createEndElement(
                    StorageMacroConstants.MACRO_PARAMETER_ELEMENT,
                    null)
            );
        }

        markupWriter.add(xmlEventFactory.createStartElement(
                StorageMacroConstants.RICH_TEXT_BODY_PARAMETER_ELEMENT,
                null,
                null)
        );
    }


    /**
     * Closes the body first and the macro second, the reverse of the order addStartMacro opened
     * them.
     */
    public void addEndMacro(XMLEventWriter markupWriter) throws XMLStreamException {
        markupWriter.add(xmlEventFactory.createEndElement(
                StorageMacroConstants.RICH_TEXT_BODY_PARAMETER_ELEMENT,
                null)
        );
        markupWriter.add(xmlEventFactory.createEndElement(
                StorageMacroConstants.MACRO_V2_ELEMENT,
                null)
        );
    }

    /**
     * Name tests used by the scans. Callers check the event kind first, because asStartElement and
     * asEndElement only work on events of that kind.
     */
    private class XmlEventHelper {
        private Set<QName> macros = new HashSet<QName>();
        /**
         * Tables match only in the XHTML namespace.
         */
        private QName table = new QName("http://www.w3.org/1999/xhtml", "table");
        private QName richText = StorageMacroConstants.RICH_TEXT_BODY_PARAMETER_ELEMENT;

        private XmlEventHelper() {
            // Both macro element names count as a macro for the depth and match tests.
            macros.add(StorageMacroConstants.MACRO_ELEMENT);
            macros.add(StorageMacroConstants.MACRO_V2_ELEMENT);
        }

        public boolean isStartEventRichText(XMLEvent event) {
            return richText.equals(event.asStartElement().getName());
        }

        public boolean isEndEventRichText(XMLEvent event) {
            return richText.equals(event.asEndElement().getName());
        }

        public boolean isStartEventTable(XMLEvent event) {
            return table.equals(event.asStartElement().getName());
        }

        public boolean isEndEventTable(XMLEvent event) {
            return table.equals(event.asEndElement().getName());
        }

        public boolean isStartEventMacro(XMLEvent event) {
            return macros.contains(event.asStartElement().getName());
        }

        public boolean isStartEventMacro(XMLEvent event, String name) {
            // The container is split on a literal bar, so "table-filter|pivot-table" matches
            // either name exactly.
            List<String> names = Lists.newArrayList(name.split("\\|"));
            return isStartEventMacro(event) && names.contains(event.asStartElement().getAttributeByName(
                    StorageMacroConstants.NAME_ATTRIBUTE).getValue());
        }

        public boolean isEndEventMacro(XMLEvent event) {
            return macros.contains(event.asEndElement().getName());
        }
    }
}
