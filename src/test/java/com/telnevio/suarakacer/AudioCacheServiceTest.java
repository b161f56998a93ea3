/*
 * Drives AudioCacheService through its bound API and its start intents under Robolectric. Each
 * test first registers a Broadcasts collector for the service's local broadcasts, then creates the
 * service. It binds to reach the instance through LocalBinder, then either calls methods directly
 * or delivers intents through startCommand. Worker services the service asks for are only checked
 * in the app's started-service queue, never run. Files are prepared with cachedFile and checked on
 * disk.
 */
package com.telnevio.suarakacer;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These prefixes are shared with AudioCacheWorkersTest; a full name is the prefix plus a
     * suffix such as "DELETE", "DELETED" or "FROM_URI".
     */
    static final String ACTION = "com.telnevio.suarakacer.AudioCache.action.";
    static final String BROADCAST = "com.telnevio.suarakacer.AudioCache.broadcast.";
    static final String EXTRA = "com.telnevio.suarakacer.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Broadcasts broadcasts;

    @Before
    public void bind() {
        // The collector is registered before the service exists, so no broadcast sent from
        // creation onwards can be missed.
        broadcasts = new Broadcasts(BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "STATUS_CHANGE");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called straight on the created service, and the cast exposes the service
        // instance that the bound API calls use.
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder =
                (LocalBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        service = binder.getService();
    }

    @After
    public void destroy() {
        // Its receivers stay with the app-wide LocalBroadcastManager until it is destroyed.
        controller.destroy();
    }

    private void start(Intent intent) {
        // Flags 0 and start id 1; onStartCommand runs synchronously on the test thread.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * A downloaded item whose file is there.
     */
    private File cachedFile(String uri) throws IOException {
        // The cached name comes from the service's own naming for the uri, and the downloaded flag
        // makes the item count as cached. The empty file gives deletion something to remove.
        service.cache.setCachedName(uri, service.cache.createCachedName(uri));
        service.setItemFlag(uri, true);
        File file = new File(service.getLocalPath(uri));
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void boundApiAnswersFromTheCacheMap() {
        String uri = "http://localhost/song.mp3";
        assertFalse(service.hasItem(uri));

        // A new uri is accepted, FileDownloader is requested and the item turns QUEUED. Its cached
        // name keeps the .mp3 ending, and its local path is the cache directory joined with that
        // name.
        assertTrue(service.requestDownload(uri));
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).status);
        assertTrue(service.getCachedName(uri).endsWith(".mp3"));
        assertEquals(new File(service.getCacheDirectory(), service.getCachedName(uri)).getPath(), service.getLocalPath(uri));
        // Being queued is not enough to be cached; isCached also needs the downloaded flag set
        // below.
        assertFalse(service.isCached(uri));

        service.setItemFlag(uri, true);
        service.setItemSize(uri, 42);
        service.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
        assertTrue(service.isCached(uri));
        assertEquals(42, service.getItem(uri).size);
        // Setting a status at a position on an unknown uri creates the item.
        service.setItemStatusAt("http://localhost/other.mp3", 0, CacheItem.Status.ERROR);
        assertEquals(CacheItem.Status.ERROR, service.getItem("http://localhost/other.mp3").status);

        // Its file was never written: the item is reset at once, with no DELETED.
        assertTrue(service.deleteCached(uri));
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        // Runs anything posted to the main looper, so the absence check below covers a broadcast
        // that is merely pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(broadcasts.find(BROADCAST + "DELETED"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws IOException {
        String uri = "http://localhost/delete.mp3";
        File file = cachedFile(uri);

        // The uri travels in the FROM_URI extra, and the DELETED broadcast echoes it back.
        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri));
        Intent deleted = broadcasts.await(BROADCAST + "DELETED");
        assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedFileIsDeletedAndReported() throws IOException {
        File deletable = cachedFile("http://localhost/first.mp3");
        // A folder that is not empty cannot be deleted.
        File undeletable = cachedFile("http://localhost/second.mp3");
        // The empty file is replaced by a directory of the same path holding a child, so
        // File.delete on that path fails.
        undeletable.delete();
        new File(undeletable, "inside").mkdirs();

        // With the two cached items present, capacity minus 1 more keys bring the count to
        // capacity plus 1. That evicts exactly one entry: "first", the eldest. The sizes are
        // arbitrary.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity() - 1; ++i) {
            service.setItemSize("http://localhost/" + i, i);
        }
        assertEquals(deletable.getPath(), broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(deletable.exists());

        // One more key evicts "second". Its path is a non-empty directory, so deletion fails, and
        // an ERROR with the formatted unable_to_delete_file message is sent instead of DELETED.
        service.setItemSize("http://localhost/last", 0);
        assertEquals(app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void statusChangeIsBroadcastAndMarksTheCacheChanged() {
        // ONLY_IF_CHANGED makes the save depend on a change since the last save; nothing has
        // changed yet, so no saver is started.
        Intent saveIfChanged = new Intent(ACTION + "SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "changed.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        start(saveIfChanged);
        assertNull(shadowOf(app).getNextStartedService());

        service.setItemStatus("http://localhost/changed.mp3", CacheItem.Status.QUEUED);
        // The STATUS extra carries the enum constant's name as a string.
        Intent change = broadcasts.await(BROADCAST + "STATUS_CHANGE");
        assertEquals("http://localhost/changed.mp3", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));

        // The status change marked the cache as changed, so the same request now starts
        // AudioCacheSaver with the filename passed on.
        start(saveIfChanged);
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("changed.cache", saver.getStringExtra(EXTRA + "FILENAME"));
    }
}
