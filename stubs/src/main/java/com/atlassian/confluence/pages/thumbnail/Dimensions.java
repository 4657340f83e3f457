// Stand-in for Confluence: the size of a thumbnail image.
package com.atlassian.confluence.pages.thumbnail;

import com.atlassian.confluence.content.render.image.ImageDimensions;

public class Dimensions extends ImageDimensions {
    public Dimensions(ImageDimensions dimensions) {
        super(dimensions.getWidth(), dimensions.getHeight());
    }
}
