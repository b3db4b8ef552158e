package com.belvebex.lagudangdutlawasoffline;

/**
 * Told when the status of a cache entry changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
