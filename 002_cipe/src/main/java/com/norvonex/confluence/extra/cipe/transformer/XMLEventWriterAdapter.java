/*
 * Buffers a stream of StAX events into a string, wrapping them in a synthetic
 * cipe:section-debug-root element so several sibling top-level elements can be written as one
 * document. Callers add events, call flush once, then read isEmpty and getContent. flush closes
 * the underlying writer and strips the wrapper from the text.
 */
package com.norvonex.confluence.extra.cipe.transformer;

import com.atlassian.confluence.content.render.xhtml.StaxUtils;
import com.atlassian.confluence.content.render.xhtml.XmlOutputFactory;

import java.io.StringWriter;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class XMLEventWriterAdapter {
    /**
     * Greedy with DOTALL, so it captures everything between the first opening and the last closing
     * wrapper tag, across line breaks.
     */
    private static final Pattern wrapper = Pattern.compile("<cipe:section-debug-root>(.*)</cipe:section-debug-root>", Pattern.DOTALL);
    private XMLEventWriter xmlEventWriter;
    private StringWriter writer;
    private String content;
    /**
     * Set only by the add methods; the wrapper start written in the constructor does not count.
     */
    private boolean isEmpty;
    private XMLEventFactory xmlEventFactory;

    public XMLEventWriterAdapter(XmlOutputFactory xmlOutputFactory, XMLEventFactory xmlEventFactory) throws XMLStreamException {
        writer = new StringWriter();
        xmlEventWriter = xmlOutputFactory.createXMLEventWriter(writer);
        this.xmlEventFactory = xmlEventFactory;
        content = null;
        isEmpty = true;
        xmlEventWriter.add(xmlEventFactory.createStartElement("cipe", "http://cipe.example/", "section-debug-root"));
    }

    public void add(XMLEvent xmlEvent) throws XMLStreamException {
        xmlEventWriter.add(xmlEvent);
        isEmpty = false;
    }

    public void add(XMLEventReader xmlEventReader) throws XMLStreamException {
        xmlEventWriter.add(xmlEventReader);
        isEmpty = false;
    }

    public void flush() throws XMLStreamException {
        xmlEventWriter.add(xmlEventFactory.createEndElement("cipe", "http://cipe.example/", "section-debug-root"));
        StaxUtils.closeQuietly(xmlEventWriter);
        setContent();
    }

    public boolean isEmpty() {
        // content is set only by flush, so flush must run before this when anything was added.
        return isEmpty || content.isEmpty();
    }

    public String getContent() {
        // A null content before flush is reported as an empty string.
        return content == null ? "" : content;
    }

    private void setContent() {
        content = wrapper.matcher(writer.toString()).replaceAll("$1");
        // Removes the wrapper when the writer emitted it as a self-closing tag, which the pattern
        // above does not match.
        content = content.replaceAll("<cipe:section-debug-root />", "");
    }
}
