// Stand-in for Confluence: writes storage format through a StAX stream writer.
package com.atlassian.confluence.content.render.xhtml;

import java.io.Writer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public interface XmlStreamWriterTemplate {
    interface Callback {
        void withStreamWriter(XMLStreamWriter writer) throws XMLStreamException;
    }

    void execute(Writer writer, Callback callback) throws XMLStreamException;
}
