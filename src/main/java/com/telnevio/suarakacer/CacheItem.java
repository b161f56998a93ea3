/*
 * A plain mutable record that AudioCacheMap creates, changes under its own lock, and writes to
 * JSON field by field.
 */
package com.telnevio.suarakacer;

/**
 * One entry of the audio cache: the name of its file in the cache folder, its size, whether the
 * file has been downloaded, and its status.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Empty means the item has no file; getLocalPath then returns an empty string.
     */
    public String cachedName = "";
    public int size;
    public boolean downloaded;
    public Status status = Status.READY;

    /**
     * A fresh item: no file, not downloaded, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
