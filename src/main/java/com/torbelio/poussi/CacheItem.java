/*
 * Holds one cached audio's state as plain public fields with no locking of its own. A new item
 * starts with an empty path, not downloaded, progress 0 and status READY.
 */
package com.torbelio.poussi;

/**
 * One entry of an AudioCacheMap: the audio's key (its uri), the file it is cached in, whether it is
 * downloaded, and its download progress and status. The map changes it under its own lock.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String key;
    public String filePath = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * The item that stands for an unknown key.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
