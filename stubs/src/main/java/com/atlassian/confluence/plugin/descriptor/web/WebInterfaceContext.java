// Stand-in for Confluence: what a web item or panel is shown for.
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;

public interface WebInterfaceContext {
    ConfluenceUser getCurrentUser();

    default User getUser() {
        return getCurrentUser();
    }

    Space getSpace();

    AbstractPage getPage();
}
