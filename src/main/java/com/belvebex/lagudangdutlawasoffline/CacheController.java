package com.belvebex.lagudangdutlawasoffline;

/**
 * Marker for the component that controls the audio cache (AudioCacheService implements it).
 */
public interface CacheController {
}
