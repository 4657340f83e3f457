/*
 * Checks a user's stored version against the current page, and lists a page's contributors for a
 * given version.
 */
package com.norvonex.confluence.handy.macros.diff;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.norvonex.confluence.handy.macros.rest.diff.entity.PageContributorRestEntity;

import java.util.List;

public interface PageDiffService {
    int checkVersion(AbstractPage currentPage, int version, ConfluenceUser user);
    
	List<PageContributorRestEntity> getPageContributors(long pageId, int version);
}
