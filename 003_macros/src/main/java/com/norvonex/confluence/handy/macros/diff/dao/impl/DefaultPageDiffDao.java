/*
 * Keeps the version for each page and user key in PageDiffEntity rows through ActiveObjects. Both
 * methods look up rows by page id and user key; getVersion reads the first match, and setVersion
 * updates that match or creates a row.
 */
package com.norvonex.confluence.handy.macros.diff.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.norvonex.confluence.handy.macros.diff.dao.PageDiffDao;
import com.norvonex.confluence.handy.macros.diff.dao.activeobjects.PageDiffEntity;

import java.util.Arrays;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class DefaultPageDiffDao implements PageDiffDao {

    private final ActiveObjects ao;

    public DefaultPageDiffDao(final ActiveObjects ao
    ) {
        this.ao = ao;
    }

    @Override
    public Integer getVersion(final Long pageId, final String userKey) {
        final List<PageDiffEntity> diffs = find(pageId, userKey);
        if (diffs.isEmpty()) {
            // -1 marks that no version is stored for this page and user.
            return -1;
        }
        return diffs.get(0).getPageVersion();
    }

    @Override
    public void setVersion(final Long pageId, final String userKey, final Integer version) {
        PageDiffEntity pageDiff;
        final List<PageDiffEntity> diffs = find(pageId, userKey);
        if (diffs.isEmpty()) {
            // A new row gets its user key and page id at creation, so only the version is set
            // below.
            pageDiff = this.ao.create(PageDiffEntity.class, new DBParam("USER_KEY", userKey), new DBParam("PAGE_ID", pageId));
        } else {
            pageDiff = diffs.get(0);
        }
        pageDiff.setPageVersion(version);
        pageDiff.save();
    }

    private List<PageDiffEntity> find(final Long pageId, final String userKey) {
        // Matches on both columns; if several rows match, callers use the first one returned.
        return Arrays.asList(this.ao.find(PageDiffEntity.class, Query.select().where("PAGE_ID = ? AND USER_KEY = ?", pageId, userKey)));
    }
}
