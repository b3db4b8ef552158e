package com.belvebex.lagudangdutlawasoffline;

/**
 * Snapshot of one audio cache entry, as handed out by AudioCacheService and AudioCacheMap.
 */
public class CacheItem {

    /**
     * State of a cache entry. NONE = no usable file (set by the screens); READY = idle (set by the
     * cache service).
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True when the file has been downloaded. */
    public boolean cached;
    /** Last segment of the entry's path; AudioCacheService.getCacheFilePath turns it into a path. */
    public String fileName;
    public CacheStatus status;

    /**
     * An item for a key that has no entry.
     */
    public static CacheItem empty() {
        CacheItem item = new CacheItem();
        item.cached = false;
        item.fileName = "";
        item.status = CacheStatus.NONE;
        return item;
    }
}
