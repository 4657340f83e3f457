// Stand-in for Confluence: the image the editor shows in place of a macro.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.image.ImageDimensions;

import java.awt.image.BufferedImage;

public interface ImagePlaceholder {
    String getUrl();

    ImageDimensions getDimensions();

    boolean applyPlaceholderChrome();

    /** The image itself, for placeholders that draw their own; null for one at an address. */
    default BufferedImage getBufferedImage() {
        return null;
    }

    default int getHeight() {
        return getDimensions() == null ? 0 : getDimensions().getHeight();
    }

    default int getWidth() {
        return getDimensions() == null ? 0 : getDimensions().getWidth();
    }
}
