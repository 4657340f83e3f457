// Stand-in for Confluence: transforms the fragments of storage format it handles.
package com.atlassian.confluence.content.render.xhtml.transformers;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.events.StartElement;

public interface FragmentTransformer {
    boolean handles(StartElement startElementEvent, ConversionContext conversionContext);

    /** Transforms the fragment the reader gives; nested fragments go back through the main transformer. */
    Streamable transform(XMLEventReader reader, FragmentTransformer mainFragmentTransformer, ConversionContext conversionContext)
            throws XhtmlException;
}
