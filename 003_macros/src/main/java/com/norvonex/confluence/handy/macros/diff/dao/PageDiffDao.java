/*
 * Persists a version for each page and user key, with each call run in an ActiveObjects
 * transaction.
 */
package com.norvonex.confluence.handy.macros.diff.dao;

import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface PageDiffDao {

    Integer getVersion(Long pageId, String userKey);

    void setVersion(Long pageId, String userKey, Integer version);
}
