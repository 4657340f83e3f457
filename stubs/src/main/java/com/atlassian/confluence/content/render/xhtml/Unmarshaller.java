// Stand-in for Confluence: reads markup into an object.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.content.render.xhtml.transformers.FragmentTransformer;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;

public interface Unmarshaller<T> {
    T unmarshal(XMLEventReader reader, FragmentTransformer mainFragmentTransformer, ConversionContext conversionContext)
            throws XhtmlException;

    boolean handles(StartElement startElementEvent, ConversionContext conversionContext);
}
