// Stand-in for Confluence: the image the editor shows in place of a macro.
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.image.ImageDimensions;

public interface ImagePlaceholder {
    String getUrl();

    ImageDimensions getDimensions();

    boolean applyPlaceholderChrome();
}
