/*
 * Serializable cache value that pairs HTML with its creation time in epoch milliseconds, which
 * ExportCache compares with the current time to evict old entries; the no-argument constructor
 * leaves both fields null.
 */
package com.norvonex.confluence.plugin.tablefilter.cache;

import java.io.Serializable;

public class ExportCacheEntity implements Serializable {
    private String html;
    private Long date;

    public ExportCacheEntity() {
    }

    public ExportCacheEntity(String html) {
        this.html = html;
        this.date = System.currentTimeMillis();
    }

    public String getHtml() {
        return html;
    }

    public Long getDate() {
        return date;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setDate(Long date) {
        this.date = date;
    }
}
