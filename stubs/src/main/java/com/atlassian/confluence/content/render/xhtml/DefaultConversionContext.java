// Stand-in for Confluence: the plain conversion context over a render context.
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.renderer.RenderContext;

import java.util.HashMap;
import java.util.Map;

public class DefaultConversionContext implements ConversionContext {
    private final RenderContext renderContext;
    private final Map<String, Object> properties = new HashMap<>();
    private final String outputDeviceType;

    public DefaultConversionContext(RenderContext renderContext) {
        this(renderContext, "desktop");
    }

    public DefaultConversionContext(RenderContext renderContext, String outputDeviceType) {
        this.renderContext = renderContext;
        this.outputDeviceType = outputDeviceType;
    }

    public ContentEntityObject getEntity() {
        return renderContext instanceof PageContext ? ((PageContext) renderContext).getEntity() : null;
    }

    public String getSpaceKey() {
        return renderContext instanceof PageContext ? ((PageContext) renderContext).getSpaceKey() : null;
    }

    public PageContext getPageContext() {
        return renderContext instanceof PageContext ? (PageContext) renderContext : null;
    }

    public String getOutputType() {
        return renderContext == null ? RenderContext.DISPLAY : renderContext.getOutputType();
    }

    public String getOutputDeviceType() {
        return outputDeviceType;
    }

    public ConversionContext setProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public String getPropertyAsString(String name) {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }
}
