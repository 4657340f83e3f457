// Stand-in for Confluence: an unpublished draft of a page or blog post.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SpaceContentEntityObject;

public class Draft extends SpaceContentEntityObject {
    public static final String CONTENT_TYPE = "draft";

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }
}
