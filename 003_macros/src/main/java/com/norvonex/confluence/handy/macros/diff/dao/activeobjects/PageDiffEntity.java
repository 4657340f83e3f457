/*
 * ActiveObjects row tying a page id and a user key, both indexed for lookup, to the page version
 * stored for them.
 */
package com.norvonex.confluence.handy.macros.diff.dao.activeobjects;

import net.java.ao.Entity;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("WhatSNewEntity")
public interface PageDiffEntity extends Entity {

    @Indexed
    Long getPageID();

    void setPageId(Long pageId);

    @Indexed
    String getUserKey();

    void setUserKey(String userKey);

    Integer getPageVersion();

    void setPageVersion(Integer version);
}
