// Stand-in for Confluence: the non-repairing StAX writer factory.
package com.atlassian.confluence.content.render.xhtml;

import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;

public class ConfluenceXmlOutputFactory implements XmlOutputFactory {
    private static final XMLEventFactory EVENTS = XMLEventFactory.newInstance();
    private final XMLOutputFactory factory;

    public ConfluenceXmlOutputFactory(XMLOutputFactory factory) {
        this.factory = factory;
    }

    /** Like Confluence's writer, an attribute named with a namespace but no prefix is written by its local name. */
    public XMLEventWriter createXMLEventWriter(Writer writer) throws XMLStreamException {
        XMLEventWriter events = factory.createXMLEventWriter(writer);
        return (XMLEventWriter) Proxy.newProxyInstance(XMLEventWriter.class.getClassLoader(), new Class<?>[] {XMLEventWriter.class}, (proxy, method, args) -> {
            if (method.getName().equals("add") && args[0] instanceof Attribute attribute && attribute.getName().getPrefix().isEmpty()
                    && !attribute.getName().getNamespaceURI().isEmpty()) {
                args = new Object[] {EVENTS.createAttribute(attribute.getName().getLocalPart(), attribute.getValue())};
            }
            try {
                return method.invoke(events, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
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
