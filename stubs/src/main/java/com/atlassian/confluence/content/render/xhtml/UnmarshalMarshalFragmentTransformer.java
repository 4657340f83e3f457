// Stand-in for Confluence: transforms a fragment by reading it into an object and writing that object out.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.content.render.xhtml.transformers.FragmentTransformer;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;

public class UnmarshalMarshalFragmentTransformer<T> implements FragmentTransformer {
    private final Unmarshaller<T> unmarshaller;
    private final Marshaller<T> marshaller;

    public UnmarshalMarshalFragmentTransformer(Unmarshaller<T> unmarshaller, Marshaller<T> marshaller) {
        this.unmarshaller = unmarshaller;
        this.marshaller = marshaller;
    }

    public boolean handles(StartElement startElementEvent, ConversionContext conversionContext) {
        return unmarshaller.handles(startElementEvent, conversionContext);
    }

    public Streamable transform(XMLEventReader reader, FragmentTransformer mainFragmentTransformer, ConversionContext conversionContext)
            throws XhtmlException {
        return marshaller.marshal(unmarshaller.unmarshal(reader, mainFragmentTransformer, conversionContext), conversionContext);
    }
}
