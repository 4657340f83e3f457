// Stand-in for Confluence: reads an ac:image element of storage format.
package com.atlassian.confluence.content.render.xhtml.storage.embed;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.storage.resource.identifiers.StorageResourceIdentifierUnmarshaller;
import com.atlassian.confluence.content.render.xhtml.transformers.FragmentTransformer;
import com.atlassian.confluence.xhtml.api.EmbeddedImage;

import javax.xml.stream.XMLEventReader;

import standin.Links;

public class StorageEmbeddedImageUnmarshaller {
    public StorageEmbeddedImageUnmarshaller(StorageResourceIdentifierUnmarshaller resourceIdentifierUnmarshaller,
                                            XmlEventReaderFactory xmlEventReaderFactory) {
    }

    public EmbeddedImage unmarshal(XMLEventReader reader, FragmentTransformer mainFragmentTransformer,
                                   ConversionContext conversionContext) throws XhtmlException {
        // This stub ignores every argument but the reader; Confluence reads the image's resource
        // with the constructor's unmarshaller.
        return Links.readImage(reader);
    }
}
