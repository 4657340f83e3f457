/*
 * Rewrites Confluence storage markup so that each run of top-level content is followed by an
 * inplace-data-section macro holding a plain-text copy of that run, then appends an inplace-editor
 * macro at the end. A run starts at the beginning of the markup or at a top-level heading of level
 * 1 up to the configured limit. Events are read once and copied to two writers: one collects the
 * whole output, and one collects the current section. The section writer is turned into a macro
 * whenever a new top-level heading starts, and once more at the end. Section ids count up from 0,
 * and each top-level heading carries the id of the section it opens.
 */
package com.norvonex.confluence.extra.cipe.transformer;

import com.atlassian.confluence.content.render.xhtml.ConfluenceXmlOutputFactory;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Marshaller;
import com.atlassian.confluence.content.render.xhtml.StaxUtils;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.XmlOutputFactory;
import com.atlassian.confluence.content.render.xhtml.definition.PlainTextMacroBody;
import com.atlassian.confluence.content.render.xhtml.storage.macro.StorageMacroMarshaller;
import com.atlassian.confluence.xhtml.api.MacroDefinition;

import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * Splits storage markup into in-place data sections at top-level headings and appends the inplace-editor macro.
 */
public class InPlaceProcessor {

    private XmlEventReaderFactory xmlEventReaderFactory;
    private XmlOutputFactory xmlOutputFactory;
    private Marshaller<MacroDefinition> storageMacroMarshaller;
    private XMLEventFactory xmlEventFactory;
    private Set<QName> headingsSet;

    public InPlaceProcessor(XmlEventReaderFactory xmlEventReaderFactory) {
        this.xmlEventReaderFactory = xmlEventReaderFactory;
        this.xmlOutputFactory = new ConfluenceXmlOutputFactory(XMLOutputFactory.newInstance());
        this.storageMacroMarshaller = new StorageMacroMarshaller(new ConfluenceXmlOutputFactory(XMLOutputFactory.newInstance()));
        this.xmlEventFactory = XMLEventFactory.newInstance();
    }

    /**
     * Any exception from either step is printed and the unchanged input is returned, so a failure
     * yields neither section macros nor the editor macro.
     */
    public String process(String storageMarkup, int minHeadingsLevel) {
        try {
            String markup = addInPlaceDataSectionMacro(storageMarkup, minHeadingsLevel);
            markup = addInPlaceEditorMacro(markup);
            return markup;
        } catch (Exception e) {
            e.printStackTrace();
            return storageMarkup;
        }
    }

    public String addInPlaceEditorMacro(String storageMarkup) {
        // Appended as a plain string without parsing, so the editor macro always lands after the
        // last section macro.
        return storageMarkup + "<p><ac:macro ac:name=\"inplace-editor\" /></p>";
    }

    public String addInPlaceDataSectionMacro(String storageMarkup, int minHeadingsLevel)
            throws XMLStreamException, XhtmlException {
        XMLEventReader xmlEventReader = null;
        try {
            // With minHeadingsLevel 2 the set holds h1 and h2; with 0 or less it is empty, no
            // heading matches, and the whole markup becomes a single section with id 0.
            HeadingsSet headingsSet = new HeadingsSet(minHeadingsLevel);
            xmlEventReader = xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(storageMarkup));
            XMLEventWriterAdapter markupWriter = new XMLEventWriterAdapter(xmlOutputFactory, xmlEventFactory);
            XMLEventWriterAdapter sectionWriter = new XMLEventWriterAdapter(xmlOutputFactory, xmlEventFactory);

            // xmlLevel is the current element depth, and 0 means the next start element is
            // top-level, so a heading nested inside another element never splits a section.
            int xmlLevel = 0;
            int sectionId = 0;
            while (xmlEventReader.hasNext()) {
                XMLEvent event = xmlEventReader.nextEvent();
                if (event.isStartElement()) {
                    if (headingsSet.isEventHeader(event) && xmlLevel == 0) {
                        // Flushing closes the finished section's writer; it is replaced just
                        // below, so the old writer is never written again.
                        sectionWriter.flush();
                        // A leading heading finds the section still empty, so no macro is emitted
                        // and sectionId stays 0; for <p>a</p><h1>X</h1><p>b</p> a macro with id 0
                        // follows the paragraph, then the heading opens section 1.
                        if (!sectionWriter.isEmpty()) {
                            markupWriter.add(getInPlaceDataSectionMacro(sectionWriter, sectionId));
                            ++sectionId;
                        }
                        sectionWriter = new XMLEventWriterAdapter(xmlOutputFactory, xmlEventFactory);
                    }
                    sectionWriter.add(event);
                    markupWriter.add(event);
                    // The attribute event right after the start element attaches to that element
                    // in the output only, giving the heading the id of the section it opens; the
                    // section copy keeps the heading without it.
                    if (headingsSet.isEventHeader(event) && xmlLevel == 0) {
                        markupWriter.add(xmlEventFactory.createAttribute("inplace-header-id", Integer.toString(sectionId)));
                    }
                    ++xmlLevel;
                } else {
                    if (event.isEndElement()) {
                        --xmlLevel;
                    }
                    // Text, end elements and other events go to both writers, so the output keeps
                    // all original content and each section holds the same events.
                    sectionWriter.add(event);
                    markupWriter.add(event);
                }
            }
            // The last section, from the final top-level heading or the start to the end, gets its
            // macro after all content.
            sectionWriter.flush();
            if (!sectionWriter.isEmpty()) {
                markupWriter.add(getInPlaceDataSectionMacro(sectionWriter, sectionId));
            }
            markupWriter.flush();
            return markupWriter.getContent();
        } finally {
            StaxUtils.closeQuietly(xmlEventReader);
        }
    }

    /**
     * Marshals the macro to a storage string and parses it back into events, because the output
     * writer takes events; the body comes from the section's content, so the section must be
     * flushed first.
     */
    public XMLEventReader getInPlaceDataSectionMacro(XMLEventWriterAdapter section, int sectionId)
            throws XhtmlException, XMLStreamException {
        MacroDefinition macroDef = getDataSectionMacroDef(section.getContent(), sectionId);
        String macro = com.atlassian.confluence.content.render.xhtml.Streamables.writeToString(storageMacroMarshaller.marshal(macroDef, new DefaultConversionContext(null)));

        return xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(macro));
    }


    /**
     * The body is wrapped as a plain-text macro body, and the id is the only parameter, stored as
     * its decimal string.
     */
    public MacroDefinition getDataSectionMacroDef(String body, Integer sectionId) {
        Map<String, String> params = new  HashMap<String, String>();

        params.put("id", sectionId.toString());
        return new MacroDefinition("inplace-data-section", new PlainTextMacroBody(body), null, params);
    }

    private class HeadingsSet {
        private Set<QName> headingElements = new HashSet<QName>();

        private HeadingsSet(int minHeadingsLevel) {
            for (Integer i = 1; i <= minHeadingsLevel; i++) {
                // QName equality compares namespace URI and local part, so only headings in the
                // XHTML namespace match, whatever prefix they use.
                headingElements.add(new QName("http://www.w3.org/1999/xhtml", "h" + i.toString()));
            }
        }

        /**
         * Only called on start elements, which asStartElement requires; the caller checks
         * isStartElement first.
         */
        public boolean isEventHeader(XMLEvent event) {
            return headingElements.contains(event.asStartElement().getName());
        }
    }
}
