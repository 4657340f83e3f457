// Stand-in for Confluence: the plain web interface context.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

public class DefaultWebInterfaceContext implements WebInterfaceContext {
    private final ConfluenceUser user;
    private final Space space;
    private final AbstractPage page;

    public DefaultWebInterfaceContext(ConfluenceUser user, Space space, AbstractPage page) {
        this.user = user;
        this.space = space;
        this.page = page;
    }

    public ConfluenceUser getCurrentUser() {
        return user;
    }

    public Space getSpace() {
        return space;
    }

    public AbstractPage getPage() {
        return page;
    }
}
