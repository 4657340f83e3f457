/*
 * Reads and stores a version number for each page and user key.
 */
package com.norvonex.confluence.handy.macros.diff;

public interface PageDiffManager {
    Integer getVersion(Long pageId, String userKey);

    void setVersion(Long pageId, String userKey, Integer version);
}
