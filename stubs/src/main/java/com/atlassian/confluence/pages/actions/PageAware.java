// Stand-in for Confluence: an action that works on the page of its pageId parameter.
package com.atlassian.confluence.pages.actions;

import com.atlassian.confluence.pages.AbstractPage;

public interface PageAware {
    AbstractPage getPage();

    void setPage(AbstractPage page);

    boolean isPageRequired();

    boolean isLatestVersionRequired();

    boolean isViewPermissionRequired();
}
