// Stand-in for Confluence: copies storage format, handing each element a transformer handles to that transformer.
package com.atlassian.confluence.content.render.xhtml.transformers;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.StaxUtils;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.XmlOutputFactory;
import com.atlassian.event.api.EventPublisher;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class DefaultFragmentTransformer implements FragmentTransformer {
    private final List<FragmentTransformer> transformers;
    private final XmlOutputFactory xmlOutputFactory;

    /**
     * Only the transformers and output factory are kept; this stub ignores the reader factory,
     * error handler and event publisher.
     */
    public DefaultFragmentTransformer(List<? extends FragmentTransformer> transformers, XmlOutputFactory xmlOutputFactory,
                                      XmlEventReaderFactory xmlEventReaderFactory,
                                      FragmentTransformationErrorHandler errorHandler, EventPublisher eventPublisher) {
        this.transformers = new ArrayList<>(transformers);
        this.xmlOutputFactory = xmlOutputFactory;
    }

    public boolean handles(StartElement startElementEvent, ConversionContext conversionContext) {
        return true;
    }

    public Streamable transform(XMLEventReader reader, FragmentTransformer mainFragmentTransformer, ConversionContext conversionContext)
            throws XhtmlException {
        StringWriter out = new StringWriter();
        try {
            XMLEventWriter writer = xmlOutputFactory.createXMLEventWriter(out);
            XMLEventFactory events = XMLEventFactory.newInstance();
            while (reader.hasNext()) {
                XMLEvent event = reader.peek();
                FragmentTransformer handler = event.isStartElement() ? handlerOf(event.asStartElement(), conversionContext) : null;
                if (handler == null) {
                    writer.add(reader.nextEvent());
                    continue;
                }
                // An empty text closes a pending start tag before the handler's markup is written raw.
                writer.add(events.createCharacters(""));
                writer.flush();
                XMLEventReader element = standin.XmlReaders.element(reader, true);
                try {
                    handler.transform(element, mainFragmentTransformer, conversionContext).writeTo(out);
                } finally {
                    StaxUtils.closeQuietly(element);
                }
            }
            writer.flush();
        } catch (XMLStreamException | IOException e) {
            // Any read, write or handler failure here stops the whole transform and goes to the
            // caller, while Confluence hands a failed fragment to its error handler.
            throw new XhtmlException(e);
        }
        return Streamables.from(out.toString());
    }

    private FragmentTransformer handlerOf(StartElement element, ConversionContext conversionContext) {
        for (FragmentTransformer transformer : transformers) {
            if (transformer.handles(element, conversionContext)) {
                return transformer;
            }
        }
        return null;
    }
}
