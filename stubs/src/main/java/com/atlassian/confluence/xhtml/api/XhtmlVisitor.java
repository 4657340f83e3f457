// Stand-in for Confluence: is shown each StAX event of storage format content.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import javax.xml.stream.events.XMLEvent;

public interface XhtmlVisitor {
    /** Looks at one event; false when this visitor needs to see no more. */
    boolean handle(XMLEvent event, ConversionContext conversionContext);
}
