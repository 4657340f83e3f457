package com.norvonex.confluence.handy.macros.diff.impl;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.norvonex.confluence.handy.macros.diff.PageDiffManager;
import com.norvonex.confluence.handy.macros.diff.PageDiffService;
import com.norvonex.confluence.handy.macros.rest.diff.entity.PageContributorRestEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class DefaultPageDiffService implements PageDiffService {
    private final PageDiffManager pageDiffManager;
    private final PageManager pageManager;
    private final UserAccessor userAccessor;

    /**
     * A user who made the current version has read it, and a stored version the page no longer
     * reaches is out of date: both give the current version, which is stored.
     */
    @Override
    public int checkVersion(AbstractPage currentPage, int version, ConfluenceUser user) {
        ConfluenceUser lastModifier = currentPage.getLastModifier();
        // A page with no last modifier never counts as the user's own edit.
        boolean ownEdit = lastModifier != null && lastModifier.getKey().equals(user.getKey());
        if (ownEdit || version > currentPage.getVersion()) {
            // Stored under the user key string, the same key getVersion is later asked with.
            pageDiffManager.setVersion(currentPage.getId(), user.getKey().getStringValue(), currentPage.getVersion());
            return currentPage.getVersion();
        }
        return version;
    }

    /**
     * The authors of the versions after the given one, with their number of versions, biggest
     * contributor first; an anonymous edit counts under a null user.
     */
    @Override
    public List<PageContributorRestEntity> getPageContributors(long pageId, int version) {
        AbstractPage page = pageManager.getAbstractPage(pageId);
        if (page == null) {
            return Collections.emptyList();
        }
        Map<ConfluenceUser, Integer> counts = new LinkedHashMap<>();
        // Counts start after the given version. From 3 with the page at 5, versions 4 and 5 count.
        // The stored -1 starts at 1, so every version counts.
        for (int number = Math.max(version + 1, 1); number <= page.getVersion(); number++) {
            AbstractPage pageVersion = pageManager.getPageByVersion(page, number);
            // A version the page manager cannot return is left out of the counts.
            if (pageVersion != null) {
                counts.merge(pageVersion.getLastModifier(), 1, Integer::sum);
            }
        }
        // Insertion order of the map is first appearance. The sort is stable, so equal entries
        // keep that order.
        List<PageContributorRestEntity> contributors = new ArrayList<>();
        counts.forEach((user, count) -> contributors.add(new PageContributorRestEntity(user,
                userAccessor.getUserProfilePicture(user).getUriReference(), count)));
        Collections.sort(contributors);
        return contributors;
    }
}
