/*
 * Keeps the CacheItem records of the audio cache by uri, in a LinkedHashMap ordered by access, so
 * every get or put moves an item to the end and the front holds the next item to evict. Setters go
 * through itemOrNew, which creates an empty item on first use. Getters go through getItem, which
 * hands back a throwaway empty item for an unknown uri without adding it. Any put that pushes the
 * map past its capacity calls deleteFile for the evicted item. write and read turn the whole map
 * into a JSON array and back, keeping the order.
 */
package com.telnevio.suarakacer;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached audio items by uri, least recently used first. Past its capacity the map drops its
 * least recently used item and deletes that item's file. The saver and updater write it, and the
 * loader reads it, as one JSON array of items in that order. The services use it from their own
 * threads, so every access holds the map's lock.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleted(String fromUri, String fullPath, boolean success);
    }

    /**
     * A map that no service owns; a service holding it replaces it with its own.
     */
    public static final AudioCacheMap DEFAULT =
            new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

    /**
     * setStatus tells this listener of each real status change; when it is null, nobody is told.
     * The constructor does not set it.
     */
    StatusListener statusListener;
    /**
     * May be null, as read and DEFAULT leave it. The file is still deleted in that case; only the
     * report is skipped.
     */
    DeleteCallback deleteCallback;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        // Access order (the true argument) is what makes the first entry the least recently used:
        // get and put move an entry to the end, while containsKey and iteration do not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With capacity 3, putting a fourth uri evicts the first one
                // and deletes its file if it was downloaded.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /**
     * Only a downloaded item has a file to delete.
     */
    private void deleteFile(String fromUri, CacheItem item) {
        if (item.downloaded) {
            File file = new File(getDirectory(), item.cachedName);
            // A file that was already gone counts as a success.
            boolean success = file.delete() || !file.exists();
            if (deleteCallback != null) {
                deleteCallback.onDeleted(fromUri, file.getPath(), success);
            }
        }
    }

    private CacheItem itemOrNew(String fromUri) {
        // The get here also marks an existing item as used, moving it last. A new item is put last
        // and may push out the eldest one.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Adds the other map's entries that this map lacks, as copies.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Locks this map, then the other one. Iterating the other map's entries does not change
        // that map's order.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Existing entries keep their own values. New ones are appended in the other map's
                // order, after this map's entries, and may evict this map's eldest items.
                if (!items.containsKey(entry.getKey())) {
                    CacheItem item = itemOrNew(entry.getKey());
                    item.cachedName = entry.getValue().cachedName;
                    item.size = entry.getValue().size;
                    item.downloaded = entry.getValue().downloaded;
                    item.status = entry.getValue().status;
                }
            }
        }
    }

    /**
     * Tells the status listener only when the status really changes.
     */
    public synchronized void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem item = itemOrNew(fromUri);
        // Setting the same status again still marks the item as used, but nobody is told.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    }

    /**
     * Sets the status and moves the item to position i of the eviction order, where 0 is dropped
     * first; a position past the end puts it last.
     */
    public synchronized void setStatusAt(String fromUri, int i, CacheItem.Status status) {
        setStatus(fromUri, status);
        // Rebuilds the order. For keys [a, b, c] with fromUri c and i = 0, the list becomes [c, a,
        // b]. With i = 5 the index is min(5, 2) = 2, giving [a, b, c].
        List<String> keys = new ArrayList<>(items.keySet());
        keys.remove(fromUri);
        keys.add(Math.min(i, keys.size()), fromUri);
        // The values are copied out first because clear drops them. Putting them back in list
        // order sets the new access order, and since the map never grows past its earlier size, no
        // entry is evicted during the rebuild.
        Map<String, CacheItem> byKey = new HashMap<>(items);
        items.clear();
        for (String key : keys) {
            items.put(key, byKey.get(key));
        }
    }

    public synchronized void setSize(String fromUri, int size) {
        itemOrNew(fromUri).size = size;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        itemOrNew(fromUri).downloaded = downloaded;
    }

    public synchronized void setCachedName(String fromUri, String cachedName) {
        itemOrNew(fromUri).cachedName = cachedName;
    }

    /**
     * For an unknown uri this returns a new empty item each time, so changing that item changes
     * nothing in the map. A known uri's live item is returned and marked as used.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public synchronized String getCachedName(String fromUri) {
        return getItem(fromUri).cachedName;
    }

    /**
     * The cache folder and the item's cached name, or "" when the item has no cached name.
     */
    public synchronized String getLocalPath(String fromUri) {
        String cachedName = getCachedName(fromUri);
        // With cached name b.mp3 this gives the cache folder followed by /b.mp3. An unknown uri
        // gives an empty string, not null.
        return cachedName.length() > 0 ? new File(getDirectory(), cachedName).getPath() : "";
    }

    /**
     * The app's own folder on external storage, which needs no permission to write.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.telnevio.suarakacer/cache/audio").getPath();
    }

    /**
     * A name that no item uses and no file in the cache folder has, ending in the uri's extension.
     */
    public synchronized String createCachedName(String fromUri) {
        // The extension is everything from the last dot of the uri's last path segment. A segment
        // ending in song.mp3 gives .mp3; a segment without a dot, or a uri without a path, gives
        // no extension.
        String segment = Uri.parse(fromUri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? segment.substring(dot) : "";
        // The base is the uri's hash code in hex; a negative hash gives eight digits and no minus
        // sign. On a clash, the names go base_1, base_2 and so on until one is free.
        String base = Integer.toHexString(fromUri.hashCode());
        String cachedName = base + extension;
        for (int n = 1; isNameInUse(cachedName); ++n) {
            cachedName = base + "_" + n + extension;
        }
        return cachedName;
    }

    /**
     * Both the items and the files on disk are checked, so a stray file in the cache folder also
     * blocks its name.
     */
    private boolean isNameInUse(String cachedName) {
        for (CacheItem item : items.values()) {
            if (cachedName.equals(item.cachedName)) {
                return true;
            }
        }
        return new File(getDirectory(), cachedName).exists();
    }

    public synchronized void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating the entry set leaves the order alone, so items are written least recently
            // used first, and read restores that same order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("name", item.cachedName)
                        .put("size", item.size)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes("UTF-8"));
    }

    /**
     * Reads what write wrote into a new map of the given capacity, with no delete callback.
     */
    public static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // in.read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);
                // Items are put in file order, so the first item in the file is the first to be
                // evicted. A file with more items than the capacity drops its earliest items while
                // it is read, and deletes the files of those marked downloaded.
                CacheItem item = map.itemOrNew(object.getString("uri"));
                item.cachedName = object.getString("name");
                item.size = object.getInt("size");
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }
}
