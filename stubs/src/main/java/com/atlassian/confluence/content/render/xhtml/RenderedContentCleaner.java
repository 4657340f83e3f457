// Stand-in for Confluence: tells safe URLs in rendered content from unsafe ones.
package com.atlassian.confluence.content.render.xhtml;

public interface RenderedContentCleaner {
    boolean isCleanUrlAttribute(String url);
}
