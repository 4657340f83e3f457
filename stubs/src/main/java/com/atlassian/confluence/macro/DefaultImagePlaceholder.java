// Stand-in for Confluence: an editor placeholder image at an address.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.image.ImageDimensions;

public class DefaultImagePlaceholder implements ImagePlaceholder {
    private final String url;
    private final boolean applyPlaceholderChrome;
    private final ImageDimensions dimensions;

    public DefaultImagePlaceholder(String url, boolean applyPlaceholderChrome, ImageDimensions dimensions) {
        this.url = url;
        this.applyPlaceholderChrome = applyPlaceholderChrome;
        this.dimensions = dimensions;
    }

    public String getUrl() {
        return url;
    }

    public ImageDimensions getDimensions() {
        return dimensions;
    }

    public boolean applyPlaceholderChrome() {
        return applyPlaceholderChrome;
    }
}
