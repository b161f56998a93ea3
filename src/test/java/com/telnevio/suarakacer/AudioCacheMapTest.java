/*
 * Exercises AudioCacheMap on its own. The map has a two-item capacity with least-recently-used
 * eviction, and both getItem and setStatusAt move entries in that order. Files are deleted only
 * for downloaded items, merging adds only missing keys, and a write/read round trip keeps entry
 * order. A recording delete callback collects each eviction as "uri success", so both the order
 * and the outcome of deletions compare as one string.
 */
package com.telnevio.suarakacer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> deleted = new ArrayList<>();
    /**
     * Capacity 2, so each third distinct key evicts one entry.
     */
    private final AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String fullPath, boolean success) {
            deleted.add(fromUri + " " + success);
        }
    });

    @Test
    public void evictsTheLeastRecentlyUsedAndReportsItsFile() throws IOException {
        map.setCachedName("a", "a.mp3");
        map.setCachedName("b", "b.mp3");
        map.setDownloaded("b", true);
        File file = new File(map.getDirectory(), "b.mp3");
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Reading "a" makes it the most recent, which leaves "b" as the eldest.
        map.getItem("a");

        // "c" is the third key, so "b" goes; it was marked downloaded, so its file is removed and
        // the callback reports "b true".
        map.setSize("c", 1);
        assertTrue(map.hasItem("a"));
        assertFalse(map.hasItem("b"));
        assertFalse(file.exists());
        assertEquals("[b true]", deleted.toString());

        // An item that was never downloaded has no file to delete.
        map.setSize("d", 1);
        // The order is now "a" (read above), then "c", so "d" evicts "a". The delete list still
        // has one entry because "a" never got the downloaded flag.
        assertFalse(map.hasItem("a"));
        assertEquals(1, deleted.size());
    }

    @Test
    public void setStatusAtMovesTheItemInTheEvictionOrder() {
        final List<String> changes = new ArrayList<>();
        map.statusListener = new StatusListener() {
            @Override
            public void onStatusChanged(String filename, CacheItem.Status status) {
                changes.add(filename + " " + status);
            }
        };
        map.setSize("a", 1);
        // READY is the status an unknown item already has, so no listener call follows.
        map.setStatus("b", CacheItem.Status.READY);

        // Position 0 is the eldest slot. Moving "b" there makes it the next to go even though it
        // was touched last, and the status change is reported.
        map.setStatusAt("b", 0, CacheItem.Status.QUEUED);
        map.setSize("c", 1);
        assertFalse(map.hasItem("b"));
        assertTrue(map.hasItem("a"));
        // READY was no change.
        assertEquals("[b QUEUED]", changes.toString());
    }

    @Test
    public void mergeAddsOnlyWhatThisMapLacks() {
        map.setStatus("a", CacheItem.Status.ERROR);
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("a", CacheItem.Status.DOWNLOADED);
        other.setCachedName("b", "b.mp3");

        // The existing "a" keeps ERROR instead of taking DOWNLOADED, while "b", missing here,
        // comes across with its cached name.
        map.merge(other);
        assertEquals(CacheItem.Status.ERROR, map.getItem("a").status);
        assertEquals("b.mp3", map.getCachedName("b"));
    }

    @Test
    public void writtenMapReadsBackInOrder() throws IOException {
        map.setCachedName("a", "a.mp3");
        map.setSize("a", 7);
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.Status.ERROR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        // Capacity is not part of the written data; it is passed again when reading.
        AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(out.toByteArray()), 2);
        assertTrue(read.isCached("a"));
        assertEquals(7, read.getItem("a").size);
        assertEquals(map.getLocalPath("a"), read.getLocalPath("a"));
        assertEquals(CacheItem.Status.ERROR, read.getItem("b").status);
        // "a" was written first, so with the limit of 2 it is the one a third key evicts.
        read.setSize("c", 1);
        assertFalse(read.hasItem("a"));
    }

    @Test
    public void cachedNeedsTheDownloadedFlagAndUnknownKeysGiveAnEmptyItem() {
        map.setCachedName("a", "a.mp3");
        assertFalse(map.isCached("a"));
        map.setDownloaded("a", true);
        assertTrue(map.isCached("a"));

        // A miss returns a blank item: empty cached name, not downloaded and READY. The key is not
        // added, so hasItem stays false and the local path is empty.
        CacheItem unknown = map.getItem("unknown");
        assertEquals("", unknown.cachedName);
        assertFalse(unknown.downloaded);
        assertEquals(CacheItem.Status.READY, unknown.status);
        assertFalse(map.hasItem("unknown"));
        assertEquals("", map.getLocalPath("unknown"));
    }
}
