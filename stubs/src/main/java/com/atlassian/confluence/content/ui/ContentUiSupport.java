// Stand-in for Confluence: how the UI shows objects of a content type.
package com.atlassian.confluence.content.ui;

public interface ContentUiSupport {
}
