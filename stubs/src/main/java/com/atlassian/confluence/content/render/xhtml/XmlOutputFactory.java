// Stand-in for Confluence: StAX writers for storage format.
package com.atlassian.confluence.content.render.xhtml;

import java.io.Writer;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public interface XmlOutputFactory {
    XMLEventWriter createXMLEventWriter(Writer writer) throws XMLStreamException;

    XMLStreamWriter createXMLStreamWriter(Writer writer) throws XMLStreamException;

    boolean isPropertySupported(String name);

    void setProperty(String name, Object value);
}
