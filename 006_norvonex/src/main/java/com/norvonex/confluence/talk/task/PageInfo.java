/*
 * Captures a page's numeric id, title and the name of its space when constructed from the page
 * object, then exposes them through getters only, so each instance is a fixed snapshot that
 * nothing changes afterwards.
 */
package com.norvonex.confluence.talk.task;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;

public class PageInfo {
    private long pageId;
    private String pageTitle;
    private String spaceName;

    public PageInfo(AbstractPage latestContent) {
        this.pageId = latestContent.getId();
        this.pageTitle = latestContent.getTitle();
        Space space = latestContent.getSpace();
        this.spaceName = space.getName();

    }


    public long getPageId() {
        return pageId;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public String getSpaceName() {
        return spaceName;
    }
}
