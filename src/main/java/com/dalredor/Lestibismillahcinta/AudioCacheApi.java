/*
 * Declares the per-key cache operations a bound client calls, plus calls that pick or merge whole
 * named cache files and a listener for status changes; the player screen passes track URLs as keys
 * and a cache file name to setCurrentCache.
 */
package com.dalredor.Lestibismillahcinta;

import android.app.PendingIntent;

/**
 * The calls that a bound client makes on the audio cache; AudioCacheService implements them.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap calls this from setStatus and setProgressWithStatus, after its own lock has
     * been released.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void mergeCache(String filename);

    void setCurrentCache(String filename);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemKey(String path);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemProgressWithStatus(String key, int progress, CacheItem.CacheStatus status);

    void setItemProgress(String key, int progress);

    void setItemFlag(String key, boolean flag);

    boolean requestDownload(String key, boolean overwrite, boolean autoPlay, PendingIntent pendingPlay);

    boolean downloadItem(String key);

    void cancelDownload(String key);

    boolean deleteCache(String key);
}
