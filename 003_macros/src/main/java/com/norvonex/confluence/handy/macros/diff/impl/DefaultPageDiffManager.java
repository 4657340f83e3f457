/*
 * Hands each read and write of a user's last-read version for a page straight to the DAO, adding
 * no logic of its own, so what is stored and the -1 default come entirely from PageDiffDao.
 */
package com.norvonex.confluence.handy.macros.diff.impl;

import com.norvonex.confluence.handy.macros.diff.PageDiffManager;
import com.norvonex.confluence.handy.macros.diff.dao.PageDiffDao;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Keeps the last-read versions in the plugin's database; -1 means none was stored yet.
 */
@Component
@RequiredArgsConstructor
public class DefaultPageDiffManager implements PageDiffManager {
    private final PageDiffDao pageDiffDao;

    @Override
    public Integer getVersion(Long pageId, String userKey) {
        return pageDiffDao.getVersion(pageId, userKey);
    }

    @Override
    public void setVersion(Long pageId, String userKey, Integer version) {
        pageDiffDao.setVersion(pageId, userKey, version);
    }
}
