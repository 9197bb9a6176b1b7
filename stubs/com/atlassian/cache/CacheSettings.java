// Stand-in for Atlassian Cache's CacheSettings: how long entries live and how many a cache holds.
package com.atlassian.cache;

public class CacheSettings {
    private final Long expireAfterWriteMillis;
    private final Integer maxEntries;

    public CacheSettings(Long expireAfterWriteMillis, Integer maxEntries) {
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.maxEntries = maxEntries;
    }

    public Long getExpireAfterWriteMillis() {
        return expireAfterWriteMillis;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }
}
