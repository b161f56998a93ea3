/*
 * Callback through which a cache map reports each item whose status has changed.
 */
package com.telnevio.suarakacer;

public interface StatusListener {
    /**
     * Called with the item's key (its uri) whenever the item's status changes.
     */
    void onStatusChanged(String filename, CacheItem.Status status);
}
