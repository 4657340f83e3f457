// Stand-in for Confluence: the context of a storage format conversion.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext {
    ContentEntityObject getEntity();

    String getSpaceKey();

    PageContext getPageContext();

    String getOutputType();

    /** The device the output is for, e.g. "desktop" or "mobile". */
    String getOutputDeviceType();

    ConversionContext setProperty(String name, Object value);

    Object getProperty(String name);

    boolean hasProperty(String name);

    String getPropertyAsString(String name);
}
