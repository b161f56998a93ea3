/*
 * Declares the audio cache operations that a bound caller may use: starting or requesting
 * downloads, reading and setting the fields of the CacheItem kept for a uri, and finding or
 * deleting its cached file. Every method except getCacheDirectory is keyed by the source uri.
 */
package com.telnevio.suarakacer;

import android.app.PendingIntent;

/**
 * What a bound caller may ask of the audio cache.
 */
public interface AudioCacheApi {
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String fromUri);

    String getCacheDirectory();

    void setItemStatusAt(String fromUri, int i, CacheItem.Status status);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemSize(String fromUri, int size);

    void setItemFlag(String fromUri, boolean downloaded);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getLocalPath(String fromUri);

    String getCachedName(String fromUri);

    boolean deleteCached(String fromUri);
}
