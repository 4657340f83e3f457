/*
 * Writes a suggestion marker into storage format as a marker element that carries the ref
 * attribute and wraps the already converted body. Markers without a ref produce just their body,
 * so the wrapper is dropped. Output is deferred, because the XML writer is created only when the
 * returned Streamable is written.
 */
package com.norvonex.confluence.talk.transformer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Marshaller;
import com.atlassian.confluence.content.render.xhtml.StaxUtils;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.XmlOutputFactory;

import java.io.IOException;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.norvonex.confluence.talk.transformer.SuggestionConstants.SUGGESTION_MARKER_STORAGE_REF_ATTR;
import static com.norvonex.confluence.talk.transformer.SuggestionConstants.SUGGESTION_MARKER_STORAGE_TAG;

@Component
public class StorageSuggestionMarkerMarshaller implements Marshaller<SuggestionMarker> {
    private final XmlOutputFactory xmlOutputFactory;

    public StorageSuggestionMarkerMarshaller(
            @Qualifier("xmlOutputFactory") XmlOutputFactory xmlOutputFactory
    ) {
        this.xmlOutputFactory = xmlOutputFactory;
    }

    @Override
    public Streamable marshal(SuggestionMarker marker, ConversionContext conversionContext) {
        // isEmpty covers both null and empty refs, so neither produces a wrapper.
        if(StringUtils.isEmpty(marker.getRef())) {
            return marker.getBodyStream();
        }
        return new Streamable() {
            @Override
            public void writeTo(Writer out) throws IOException {
                XMLStreamWriter xmlStreamWriter = null;
                try {
                    xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(out);
                    StaxUtils.writeStartElement(xmlStreamWriter, SUGGESTION_MARKER_STORAGE_TAG);
                    // The storage unmarshaller reads this ref attribute back, and it claims the
                    // element again only when the ref starts with talk-.
                    StaxUtils.writeAttribute(xmlStreamWriter, SUGGESTION_MARKER_STORAGE_REF_ATTR, marker.getRef());

                    StaxUtils.writeRawXML(xmlStreamWriter, out, marker.getBodyStream());

                    // Closes the marker element opened above after the raw body, keeping the body
                    // inside it.
                    xmlStreamWriter.writeEndElement();
                    xmlStreamWriter.flush();
                } catch (XMLStreamException e) {
                    // Stream errors are rethrown as IOException because writeTo declares only that
                    // checked type; the finally block still closes the writer.
                    throw new IOException(e);
                } finally {
                    StaxUtils.closeQuietly(xmlStreamWriter);
                }
            }
        };
    }
}
