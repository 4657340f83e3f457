/*
 * Reads a storage suggestion marker back into a SuggestionMarker. It claims marker elements whose
 * ref attribute starts with talk-, takes the ref as written, and converts the element's body
 * through the main fragment transformer. Together with the storage marshaller, this lets markers
 * survive a storage round trip.
 */
package com.norvonex.confluence.talk.transformer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.StaxUtils;
import com.atlassian.confluence.content.render.xhtml.Unmarshaller;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.transformers.FragmentTransformer;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;

import org.springframework.stereotype.Component;

import static com.norvonex.confluence.talk.transformer.SuggestionConstants.SUGGESTION_MARKER_STORAGE_REF_ATTR;
import static com.norvonex.confluence.talk.transformer.SuggestionConstants.SUGGESTION_MARKER_STORAGE_TAG;

@Component
public class StorageSuggestionMarkerUnmarshaller implements Unmarshaller<SuggestionMarker> {
    private final XmlEventReaderFactory xmlEventReaderFactory;

    public StorageSuggestionMarkerUnmarshaller(XmlEventReaderFactory xmlEventReaderFactory) {
        this.xmlEventReaderFactory = xmlEventReaderFactory;
    }

    @Override
    public SuggestionMarker unmarshal(XMLEventReader xmlEventReader, FragmentTransformer mainFragmentTransformer, ConversionContext conversionContext) throws XhtmlException {
        XMLEventReader bodyReader = null;

        try {
            // peek leaves the start element in the stream for the body reader; unlike the editor
            // unmarshaller, the ref is used as is, with no prefix removed.
            final String ref = StaxUtils.getAttributeValue(xmlEventReader.peek().asStartElement(), SUGGESTION_MARKER_STORAGE_REF_ATTR);
            // The body reader covers the element's content, so the transform below sees only the
            // children.
            bodyReader = xmlEventReaderFactory.createXmlFragmentBodyEventReader(xmlEventReader);

            // Transforming the body with the main transformer lets nested markers and other
            // fragments convert recursively.
            return new SuggestionMarker(ref, mainFragmentTransformer.transform(bodyReader, mainFragmentTransformer, conversionContext));
        } catch (XMLStreamException e) {
            throw new XhtmlException(e);
        } finally {
            StaxUtils.closeQuietly(bodyReader);
            // Both readers are closed even when reading fails; stream errors are rethrown as
            // XhtmlException.
            StaxUtils.closeQuietly(xmlEventReader);
        }
    }

    @Override
    public boolean handles(StartElement startElementEvent, ConversionContext conversionContext) {
        if (SUGGESTION_MARKER_STORAGE_TAG.equals(startElementEvent.getName())) {
            final String ref = StaxUtils.getAttributeValue(startElementEvent, SUGGESTION_MARKER_STORAGE_REF_ATTR);
            // A missing ref gives null and so false; refs with any other prefix, such as note-3,
            // are left for other handlers.
            return ref != null && ref.startsWith("talk-");
        }

        return false;
    }
}
