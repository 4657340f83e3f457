// Stand-in for Confluence: turns an object into markup.
package com.atlassian.confluence.content.render.xhtml;

public interface Marshaller<T> {
    Streamable marshal(T object, ConversionContext conversionContext) throws XhtmlException;
}
