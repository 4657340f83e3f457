/*
 * Stores an enabled flag for each owner string, with calls run in transactions.
 */
package com.norvonex.confluence.handy.macros.diff.dao;

import com.atlassian.activeobjects.tx.Transactional;

@Transactional
public interface PageDiffSettingsDao {

    boolean isEnabled(String owner);

    void setEnabled(String owner, boolean enabled);
}
