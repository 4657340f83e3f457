// Stand-in for the Atlassian cache API: how a cache keeps its entries.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public final class CacheSettings {
    final Long expireAfterAccessMillis;
    final Long expireAfterWriteMillis;
    final Integer maxEntries;

    CacheSettings(Long expireAfterAccessMillis, Long expireAfterWriteMillis, Integer maxEntries) {
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.maxEntries = maxEntries;
    }

    public Long getExpireAfterAccess() {
        return expireAfterAccessMillis;
    }

    public Long getExpireAfterWrite() {
        return expireAfterWriteMillis;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }

    static long millis(long duration, TimeUnit unit) {
        return unit.toMillis(duration);
    }
}
