// Stand-in for Confluence: writes a link as storage format.
package com.atlassian.confluence.content.render.xhtml.migration;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.Streamable;
import com.atlassian.confluence.content.render.xhtml.Streamables;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.XmlStreamWriterTemplate;
import com.atlassian.confluence.xhtml.api.Link;

import standin.Links;

public class UrlLinkMarshaller {
    /**
     * Ignores the template, unlike Confluence's class, which writes links through it.
     */
    public UrlLinkMarshaller(XmlStreamWriterTemplate xmlStreamWriterTemplate) {
    }

    public Streamable marshal(Link link, ConversionContext context) throws XhtmlException {
        return Streamables.from(Links.toStorage(link));
    }
}
