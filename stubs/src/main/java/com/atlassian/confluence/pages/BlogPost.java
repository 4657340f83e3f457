// Stand-in for Confluence: a blog post of a space.
package com.atlassian.confluence.pages;

public class BlogPost extends AbstractPage {
    public static final String CONTENT_TYPE = "blogpost";

    @Override
    public String getType() {
        return CONTENT_TYPE;
    }
}
