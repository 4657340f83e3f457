// Stand-in for the Atlassian cache API: builds cache settings.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Long expireAfterAccess;
    private Long expireAfterWrite;
    private Integer maxEntries;

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        expireAfterAccess = CacheSettings.millis(duration, unit);
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long duration, TimeUnit unit) {
        expireAfterWrite = CacheSettings.millis(duration, unit);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    /** One host here, so whether a cache is shared across a cluster changes nothing. */
    public CacheSettingsBuilder remote() {
        return this;
    }

    /**
     * Records nothing here, unlike atlassian-cache, which stores this setting.
     */
    public CacheSettingsBuilder replicateViaCopy() {
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterAccess, expireAfterWrite, maxEntries);
    }
}
