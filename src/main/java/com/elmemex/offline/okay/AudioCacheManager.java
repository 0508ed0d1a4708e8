package com.elmemex.offline.okay;

/**
 * The audio cache, as AudioCacheService keeps it.
 */
public interface AudioCacheManager {

    interface CacheStatusListener {
        void onStatusChanged(String name, CacheItem.State newState);
    }
}
