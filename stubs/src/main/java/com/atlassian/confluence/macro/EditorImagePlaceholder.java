// Stand-in for Confluence: a macro the editor shows as an image.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface EditorImagePlaceholder {
    ImagePlaceholder getImagePlaceholder(Map<String, String> params, ConversionContext conversionContext);
}
