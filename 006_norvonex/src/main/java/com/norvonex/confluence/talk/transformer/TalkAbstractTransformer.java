/*
 * Runs a whole markup string through a given fragment transformer and returns the result as a
 * string. If anything fails, it returns the unchanged input text instead. Subclasses choose the
 * direction of conversion only by which fragment transformer they pass in.
 */
package com.norvonex.confluence.talk.transformer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XmlEventReaderFactory;
import com.atlassian.confluence.content.render.xhtml.transformers.DefaultFragmentTransformer;
import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.stream.XMLEventReader;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalkAbstractTransformer implements Transformer {
    private static final Logger log = LoggerFactory.getLogger(TalkAbstractTransformer.class);
    private XmlEventReaderFactory xmlEventReaderFactory;
    private DefaultFragmentTransformer fragmentTransformer;

    public TalkAbstractTransformer(XmlEventReaderFactory xmlEventReaderFactory,
                                   DefaultFragmentTransformer fragmentTransformer){
        this.xmlEventReaderFactory = xmlEventReaderFactory;
        this.fragmentTransformer = fragmentTransformer;
    }

    @Override
    public String transform(final Reader input, final ConversionContext conversionContext) throws XhtmlException {
        // Stays empty only when the input itself cannot be read.
        String originalStorageMarkup = "";
        try {
            originalStorageMarkup = IOUtils.toString(input);
            // The text is buffered first so that the same string is still available as the
            // fallback if parsing or transforming fails partway.
            XMLEventReader xmlEventReader = xmlEventReaderFactory.createStorageXmlEventReader(new StringReader(originalStorageMarkup));
            // The same transformer is also passed as the main transformer that inner transformers
            // hand nested content back to.
            return Streamables.writeToString(fragmentTransformer.transform(xmlEventReader,
                    fragmentTransformer, conversionContext));
        } catch (Exception e) {
            log.error("Failed to process storage", e);
            // A parse or transform exception is logged and the raw input text is returned, so the
            // exception does not reach the caller.
            return originalStorageMarkup;
        }
    }

}
