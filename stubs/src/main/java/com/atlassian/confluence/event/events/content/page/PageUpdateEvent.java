// Stand-in for Confluence: a page was saved as a new version.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

public class PageUpdateEvent {
    private final Object source;
    private final Page page;
    private final Page originalPage;

    public PageUpdateEvent(Object source, Page page, Page originalPage) {
        this.source = source;
        this.page = page;
        this.originalPage = originalPage;
    }

    public Object getSource() {
        return source;
    }

    public Page getPage() {
        return page;
    }

    /** The page as it was before the update. */
    public Page getOriginalPage() {
        return originalPage;
    }
}
