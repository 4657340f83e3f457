/*
 * An XHTML visitor that collects the ref attribute of suggestion marker elements while Confluence
 * walks a page body. Only refs starting with "talk-" are kept, gathered into a set that
 * TalkExtractor reads after the walk finishes.
 */
package com.norvonex.confluence.talk.extractor;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.StaxUtils;
import com.atlassian.confluence.xhtml.api.XhtmlVisitor;
import com.norvonex.confluence.talk.transformer.SuggestionConstants;

import java.util.HashSet;
import java.util.Set;

import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class SuggestionVisitor implements XhtmlVisitor {

    /**
     * Refs accumulate across every handle call for the life of the instance, so a fresh visitor is
     * needed per body. The set also removes duplicate refs.
     */
    private Set<String> ids = new HashSet<>();

    @Override
    public boolean handle(XMLEvent xmlEvent, ConversionContext conversionContext) {
        if (xmlEvent.isStartElement()) {
            StartElement startElement = xmlEvent.asStartElement();
            if (startElement.getName().equals(SuggestionConstants.SUGGESTION_MARKER_STORAGE_TAG)) {
                String ref = StaxUtils.getAttributeValue(
                        startElement,
                        SuggestionConstants.SUGGESTION_MARKER_STORAGE_REF_ATTR
                );

                // Markers with no ref attribute, or a ref without the "talk-" prefix, are skipped.
                if (ref != null && ref.startsWith("talk-")) {
                    ids.add(ref);
                }
            }
        }
        // Returning true lets the traversal continue for every event, since this visitor only
        // observes and never stops the walk.
        return true;
    }

    public Set<String> getIds() {
        return ids;
    }
}
