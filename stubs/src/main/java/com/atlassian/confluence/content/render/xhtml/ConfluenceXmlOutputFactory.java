// Stand-in for Confluence: the non-repairing StAX writer factory.
package com.atlassian.confluence.content.render.xhtml;

import java.io.Writer;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class ConfluenceXmlOutputFactory implements XmlOutputFactory {
    private final XMLOutputFactory factory;

    public ConfluenceXmlOutputFactory(XMLOutputFactory factory) {
        this.factory = factory;
    }

    public XMLEventWriter createXMLEventWriter(Writer writer) throws XMLStreamException {
        return factory.createXMLEventWriter(writer);
    }

    public XMLStreamWriter createXMLStreamWriter(Writer writer) throws XMLStreamException {
        return factory.createXMLStreamWriter(writer);
    }

    public boolean isPropertySupported(String name) {
        return factory.isPropertySupported(name);
    }

    public void setProperty(String name, Object value) {
        factory.setProperty(name, value);
    }
}
