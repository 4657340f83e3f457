// Stand-in for Confluence: a step of a storage format conversion chain.
package com.atlassian.confluence.content.render.xhtml.transformers;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import java.io.Reader;

public interface Transformer {
    String transform(Reader input, ConversionContext conversionContext) throws XhtmlException;
}
