/*
 * Declares the calls that bound clients make on AudioCacheService, keyed by audio uri.
 * StatusListener is how a client hears every status change of a CacheItem; AudioCacheMap.setStatus
 * fires it once the map's lock is released.
 */
package com.torbelio.poussi;

import android.app.PendingIntent;

/**
 * The cache calls that AudioCacheService offers to the clients bound to it.
 */
public interface AudioCacheManager {

    /**
     * Told of every status change of a cached item.
     */
    interface StatusListener {
        /**
         * Runs on whichever thread changed the status, with the map's lock not held.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String uri);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteFromCache(String uri);

    String getCacheFolder();

    CacheItem getCacheItem(String key);

    boolean isDownloaded(String key);

    boolean isCached(String key);

    void setPinned(String key, boolean pinned);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.Status status);

    void setProgressAndStatus(String key, int progress, CacheItem.Status status);

    String getFilePath(String uri);

    String getFileName(String uri);
}
