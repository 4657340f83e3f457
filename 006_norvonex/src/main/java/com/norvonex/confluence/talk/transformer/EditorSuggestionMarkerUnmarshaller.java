/*
 * Reads a suggestion wrapper from editor HTML back into a marker. It claims only elements with the
 * marker tag and the talk-suggestion class, then recovers the ref from the id attribute. The
 * element's body is converted through the main fragment transformer, so nested content is handled
 * too.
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

import static com.norvonex.confluence.talk.transformer.SuggestionConstants.SUGGESTION_MARKER_HTML_TAG;

@Component
public class EditorSuggestionMarkerUnmarshaller implements Unmarshaller<SuggestionMarker> {
    private final XmlEventReaderFactory xmlEventReaderFactory;

    public EditorSuggestionMarkerUnmarshaller(
            XmlEventReaderFactory xmlEventReaderFactory
    ) {
        this.xmlEventReaderFactory = xmlEventReaderFactory;
    }

    @Override
    public SuggestionMarker unmarshal(XMLEventReader xmlEventReader, FragmentTransformer mainFragmentTransformer, ConversionContext conversionContext) throws XhtmlException {
        XMLEventReader bodyReader = null;

        try {
            // peek reads the start element without consuming it, because the body reader created
            // next still needs it; removing icon- undoes the prefix the editor marshaller adds
            // (icon-talk-7 becomes talk-7), and replace drops every occurrence, not only a leading
            // one.
            final String ref = StaxUtils.getAttributeValue(xmlEventReader.peek().asStartElement(), "id").replace("icon-", "");
            bodyReader = xmlEventReaderFactory.createXmlFragmentBodyEventReader(xmlEventReader);

            // The body goes back through the main transformer, so nested markers and other
            // fragments are converted recursively.
            return new SuggestionMarker(ref, mainFragmentTransformer.transform(bodyReader, mainFragmentTransformer, conversionContext));
        } catch (XMLStreamException e) {
            throw new XhtmlException(e);
        } finally {
            StaxUtils.closeQuietly(bodyReader);
            // Both the body reader and the incoming reader are closed even when reading fails.
            StaxUtils.closeQuietly(xmlEventReader);
        }
    }

    @Override
    public boolean handles(StartElement startElementEvent, ConversionContext conversionContext) {
        // Both the tag name and the talk-suggestion class must match; same-named elements without
        // the class are left to other handlers.
        return SUGGESTION_MARKER_HTML_TAG.equals(startElementEvent.getName()) && StaxUtils.hasClass(startElementEvent, "talk-suggestion");
    }
}
