// Stand-in for Confluence: StAX helpers.
package com.atlassian.confluence.content.render.xhtml;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;

public class StaxUtils {
    public static void closeQuietly(XMLEventReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (XMLStreamException ignored) {
            }
        }
    }

    public static void closeQuietly(XMLEventWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (XMLStreamException ignored) {
            }
        }
    }

    public static void closeQuietly(XMLStreamWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (XMLStreamException ignored) {
            }
        }
    }

    /** The value of the element's attribute of that name in no namespace, or null. */
    public static String getAttributeValue(StartElement element, String localName) {
        return getAttributeValue(element, new QName(localName));
    }

    public static String getAttributeValue(StartElement element, QName name) {
        Attribute attribute = element.getAttributeByName(name);
        return attribute == null ? null : attribute.getValue();
    }

    /** Whether the element's class attribute lists the class. */
    public static boolean hasClass(StartElement element, String cssClass) {
        String classes = getAttributeValue(element, "class");
        return classes != null && Arrays.asList(classes.trim().split("\\s+")).contains(cssClass);
    }

    public static void writeStartElement(XMLStreamWriter writer, QName name) throws XMLStreamException {
        writer.writeStartElement(name.getPrefix(), name.getLocalPart(), name.getNamespaceURI());
    }

    public static void writeAttribute(XMLStreamWriter writer, QName name, String value) throws XMLStreamException {
        if (name.getPrefix().isEmpty()) {
            writer.writeAttribute(name.getLocalPart(), value);
        } else {
            writer.writeAttribute(name.getPrefix(), name.getNamespaceURI(), name.getLocalPart(), value);
        }
    }

    /** Writes markup as it is, after closing the writer's pending start tag. */
    public static void writeRawXML(XMLStreamWriter writer, Writer out, Streamable markup) throws XMLStreamException, IOException {
        writer.writeCharacters("");
        writer.flush();
        markup.writeTo(out);
    }
}
