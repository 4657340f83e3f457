// Stand-in for Confluence: a custom content type a plugin offers with its content-type module.
package com.atlassian.confluence.content;

import com.atlassian.confluence.content.ui.ContentUiSupport;
import com.atlassian.confluence.security.PermissionDelegate;

public interface ContentType {
    ContentEntityAdapter getContentAdapter();

    PermissionDelegate getPermissionDelegate();

    ContentUiSupport getContentUiSupport();
}
