// Stand-in for Confluence: the plain UI support of content types the UI does not show.
package com.atlassian.confluence.content.ui;

import com.atlassian.plugin.webresource.WebResourceUrlProvider;

public class SimpleUiSupport implements ContentUiSupport {
    public static ContentUiSupport getUnknown(WebResourceUrlProvider webResourceUrlProvider) {
        return new SimpleUiSupport();
    }
}
