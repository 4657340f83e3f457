// Stand-in for Confluence: StAX readers over storage format fragments.
package com.atlassian.confluence.content.render.xhtml;

import java.io.Reader;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

public interface XmlEventReaderFactory {
    /** Reads a fragment of several top-level nodes: no document or wrapper events, XHTML as the default namespace. */
    XMLEventReader createStorageXmlEventReader(Reader reader) throws XMLStreamException;

    /** Reads a well-formed XML document. */
    XMLEventReader createXmlEventReader(Reader reader) throws XMLStreamException;

    /** Reads the content of the element the reader is at, without its start and end tags; the reader is then after it. */
    XMLEventReader createXmlFragmentBodyEventReader(XMLEventReader reader) throws XMLStreamException;

    /** As above; a fragment is read the same way as a single element. */
    XMLEventReader createStorageXmlEventReader(Reader reader, boolean fragment) throws XMLStreamException;
}
