// Stand-in for Confluence's StAX reader factory over storage format fragments.
package standin;

import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

import org.apache.commons.io.IOUtils;
import org.jsoup.nodes.Entities;

public class XmlReaders implements XmlEventReaderFactory {
    private static final String ROOT = "standin-storage-fragment";
    private static final Pattern ENTITY = Pattern.compile("&([A-Za-z][A-Za-z0-9]*);");
    private final XMLInputFactory inputFactory = XMLInputFactory.newInstance();

    public XmlReaders() {
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_COALESCING, false);
    }

    public XMLEventReader createStorageXmlEventReader(Reader reader, boolean fragment) throws XMLStreamException {
        return createStorageXmlEventReader(reader);
    }

    public XMLEventReader createStorageXmlEventReader(Reader reader) throws XMLStreamException {
        String fragment;
        try {
            fragment = IOUtils.toString(reader);
        } catch (IOException e) {
            throw new XMLStreamException(e);
        }
        String document = "<" + ROOT + " xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:ac=\"http://atlassian.com/content\""
                + " xmlns:ri=\"http://atlassian.com/resource/identifier\" xmlns:at=\"http://atlassian.com/template\">"
                + numericEntities(fragment) + "</" + ROOT + ">";
        XMLEventReader wrapped = inputFactory.createXMLEventReader(new StringReader(document));
        return new EventReaderDelegate(wrapped) {
            private int depth;

            @Override
            public boolean hasNext() {
                try {
                    return skipWrapper() != null;
                } catch (XMLStreamException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public XMLEvent nextEvent() throws XMLStreamException {
                XMLEvent event = skipWrapper();
                if (event == null) {
                    throw new java.util.NoSuchElementException();
                }
                return track(super.nextEvent());
            }

            @Override
            public Object next() {
                try {
                    return nextEvent();
                } catch (XMLStreamException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public XMLEvent peek() throws XMLStreamException {
                return skipWrapper();
            }

            private XMLEvent track(XMLEvent event) {
                if (event.isStartElement()) {
                    depth++;
                } else if (event.isEndElement()) {
                    depth--;
                }
                return event;
            }

            /** Drops the document events and the wrapper element, leaving the fragment's own events. */
            private XMLEvent skipWrapper() throws XMLStreamException {
                while (super.hasNext()) {
                    XMLEvent event = super.peek();
                    boolean wrapper = event.isStartDocument() || event.isEndDocument()
                            || (event.isStartElement() && depth == 0 && event.asStartElement().getName().getLocalPart().equals(ROOT))
                            || (event.isEndElement() && depth == 1 && event.asEndElement().getName().getLocalPart().equals(ROOT));
                    if (!wrapper) {
                        return event;
                    }
                    track(super.nextEvent());
                }
                return null;
            }
        };
    }

    public XMLEventReader createXmlEventReader(Reader reader) throws XMLStreamException {
        return inputFactory.createXMLEventReader(reader);
    }

    public XMLEventReader createXmlFragmentBodyEventReader(XMLEventReader reader) throws XMLStreamException {
        return element(reader, false);
    }

    /**
     * A reader over the element the given reader is at, with or without its start and end tags. It ends
     * after the element's end tag; closing it skips what is left of the element, not the given reader.
     */
    public static XMLEventReader element(XMLEventReader reader, boolean withTags) throws XMLStreamException {
        XMLEvent start = reader.nextEvent();
        return new EventReaderDelegate(reader) {
            private XMLEvent first = withTags ? start : null;
            private int depth;
            private boolean finished;

            @Override
            public boolean hasNext() {
                try {
                    return peek() != null;
                } catch (XMLStreamException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public XMLEvent peek() throws XMLStreamException {
                if (first != null) {
                    return first;
                }
                if (finished || !getParent().hasNext()) {
                    return null;
                }
                XMLEvent next = getParent().peek();
                if (depth == 0 && next.isEndElement() && !withTags) {
                    getParent().nextEvent();
                    finished = true;
                    return null;
                }
                return next;
            }

            @Override
            public XMLEvent nextEvent() throws XMLStreamException {
                XMLEvent next = peek();
                if (next == null) {
                    throw new java.util.NoSuchElementException();
                }
                if (next == first) {
                    first = null;
                    return next;
                }
                getParent().nextEvent();
                if (next.isStartElement()) {
                    depth++;
                } else if (next.isEndElement() && depth-- == 0) {
                    finished = true;
                }
                return next;
            }

            @Override
            public Object next() {
                try {
                    return nextEvent();
                } catch (XMLStreamException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void close() throws XMLStreamException {
                while (peek() != null) {
                    nextEvent();
                }
            }
        };
    }

    /** HTML's named entities as numeric references, which XML knows without a DTD. */
    static String numericEntities(String markup) {
        Matcher m = ENTITY.matcher(markup);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String replacement = m.group();
            if (!name.matches("amp|lt|gt|quot|apos") && Entities.isNamedEntity(name)) {
                replacement = "&#" + Entities.getByName(name).codePointAt(0) + ";";
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        return m.appendTail(out).toString();
    }
}
