// Stand-in for Confluence: the StAX event factory the host uses.
package com.atlassian.confluence.content.render.xhtml;

import javax.xml.stream.XMLEventFactory;

public interface XMLEventFactoryProvider {
    XMLEventFactory getXmlEventFactory();
}
