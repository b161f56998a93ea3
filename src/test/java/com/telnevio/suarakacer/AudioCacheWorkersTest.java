/*
 * Runs AudioCacheService together with the worker services it requests, against a local
 * HttpServer. Each worker is fed the exact intent recorded in the started-service queue. The
 * server sends a fixed 40000-byte body as audio/mpeg, text/html for /page.mp3, a 404 for
 * /missing.mp3, and for /slow.mp3 half the body, then a pause on a latch. Tests follow results
 * through local broadcasts, the service's cache map, notifications, and private cache files
 * written and read with AudioCacheMap.
 */
package com.telnevio.suarakacer;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.telnevio.suarakacer.AudioCacheServiceTest.ACTION;
import static com.telnevio.suarakacer.AudioCacheServiceTest.BROADCAST;
import static com.telnevio.suarakacer.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService with the worker services that it starts, each then started with the intent
 * that it recorded, as Android would; downloads come from a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {
    /**
     * Prefixes of broadcasts that FileDownloader and AudioCacheLoader send themselves, apart from
     * the service's own BROADCAST ones.
     */
    private static final String DOWNLOADER = "com.telnevio.suarakacer.FileDownloader.broadcast.";
    private static final String LOADER = "com.telnevio.suarakacer.AudioCacheLoader.broadcast.";
    /**
     * Only the length matters: 40000 bytes, so /slow.mp3 sends 20000 before pausing and 20000
     * after.
     */
    private static final byte[] BODY = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds back the second half of /slow.mp3. It is counted down in the slow test and again in
     * teardown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void startServerAndService() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The fixed length goes out as Content-Length, which the slow test later sees as the
            // progress maximum.
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow.mp3")) {
                    // Half now, the rest once the test has stopped the downloader.
                    out.write(BODY, 0, BODY.length / 2);
                    out.flush();
                    // The wait is bounded: after 10 seconds the rest is written anyway.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(BODY, BODY.length / 2, BODY.length / 2);
                } else {
                    out.write(BODY);
                }
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The service is created but not bound; tests call its methods on the instance directly.
        service = controller.get();
    }

    @After
    public void stopServerAndService() {
        // Releasing before stopping lets a handler blocked on /slow.mp3 finish.
        release.countDown();
        server.stop(0);
        // Its receivers stay with the app-wide LocalBroadcastManager until it is destroyed.
        controller.destroy();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void download(String uri, Intent extras) {
        // FROM_URI is put last, so it wins over any same-named extra in the extras.
        start(new Intent(ACTION + "DOWNLOAD").putExtras(extras).putExtra(EXTRA + "FROM_URI", uri));
    }

    /**
     * Starts the next service of that class that the app asked for, with the intent it was given.
     */
    private <T extends Service> ServiceController<T> startNext(Class<T> serviceClass) {
        Intent intent;
        do {
            // Intents for other classes are taken off the queue and dropped while searching; null
            // means the queue ran out.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !serviceClass.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(serviceClass.getName() + " was not started", intent);
        // Creates the worker with that intent and delivers it through onStartCommand, as Android
        // would after startService.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    private void writeCacheFile(String filename, String uri) throws IOException {
        // Builds a fresh two-slot map holding one item of size 1. openFileOutput with MODE_PRIVATE
        // replaces any earlier file of that name.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setSize(uri, 1);
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    private AudioCacheMap readCacheFile(String filename) throws IOException {
        try (InputStream in = app.openFileInput(filename)) {
            return AudioCacheMap.read(in, 2);
        }
    }

    @Test
    public void downloadFetchesIntoTheCacheAndAutoplays() {
        Broadcasts broadcasts = new Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        String uri = url("/song.mp3");
        // The action name lets the test spot this PendingIntent being sent among app-wide
        // broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        download(uri, new Intent().putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The item is queued as soon as the DOWNLOAD intent is handled, before any worker runs.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri).status);

        // await keeps idling the main looper until the service's DOWNLOADED broadcast arrives.
        startNext(FileDownloader.class);
        Intent downloaded = broadcasts.await(BROADCAST + "DOWNLOADED");
        assertNotNull(broadcasts.find(BROADCAST + "DOWNLOADING"));
        // The request asked only for audio types.
        assertEquals("audio/*", acceptHeader);
        assertEquals(service.getLocalPath(uri), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(BODY.length, new File(service.getLocalPath(uri)).length());
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        // The autoplay PendingIntent was sent once the download finished.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // An already cached uri yields ALREADY_IN_CACHE with the existing path instead of a new
        // download.
        service.requestDownload(uri);
        assertEquals(service.getLocalPath(uri),
                broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // Nothing was downloaded, so the download notification is not brought back.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedMimeTypeAndHttpErrorEndInError() {
        // One uri is refused for its text/html type and one for HTTP 404. A fresh collector per
        // round keeps the previous round's ERROR from satisfying await.
        for (String path : new String[]{"/page.mp3", "/missing.mp3"}) {
            Broadcasts broadcasts = new Broadcasts(BROADCAST + "ERROR");
            String uri = url(path);
            download(uri, new Intent());
            startNext(FileDownloader.class);

            String message = broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE");
            // The message itself is the failure text, so a mismatch shows what was reported.
            assertTrue(message, message.contains(path.equals("/page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            // Neither failure leaves a file at the item's local path.
            assertFalse(new File(service.getLocalPath(uri)).exists());
        }
    }

    @Test
    public void downloaderStoppedMidTransferEndsCancelledAfterShowingProgress() {
        Broadcasts broadcasts = new Broadcasts(DOWNLOADER + "PROGRESS", DOWNLOADER + "CANCELLED");
        String uri = url("/slow.mp3");
        download(uri, new Intent());
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);

        // The first half has arrived. The notification's maximum is the full Content-Length of
        // 40000, its progress is above zero, and its text is the cached name.
        broadcasts.await(DOWNLOADER + "PROGRESS");
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(R.id.audio_download_notification);
        assertEquals(BODY.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(notification.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(service.getCachedName(uri), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The downloader is destroyed while its transfer waits, and only then is the rest
        // released, so the stop lands mid-transfer. The downloader then reports CANCELLED, the
        // item turns CANCELLED and the partial file is gone.
        downloader.destroy();
        release.countDown();
        broadcasts.await(DOWNLOADER + "CANCELLED");
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getLocalPath(uri)).exists());
    }

    @Test
    public void saveWritesTheMapToItsPrivateFile() throws IOException {
        Broadcasts broadcasts = new Broadcasts(BROADCAST + "SAVED");
        // setItemSize alone creates the item that the saver must write out.
        service.setItemSize("http://localhost/saved.mp3", 3);
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache"));

        // The saver runs in the foreground, and its file reads back with size 3.
        AudioCacheSaver saver = startNext(AudioCacheSaver.class).get();
        assertEquals("save.cache", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        assertEquals(3, readCacheFile("save.cache").getItem("http://localhost/saved.mp3").size);
    }

    @Test
    public void repeatedSaveOfTheSameFileWaitsForItsResult() {
        Broadcasts broadcasts = new Broadcasts(BROADCAST + "SAVED");
        Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "repeat.cache");
        start(save);
        // A second save of the same filename while the first is pending starts no second saver:
        // once startNext takes the first, the queue is empty.
        start(save);
        startNext(AudioCacheSaver.class);
        assertNull(shadowOf(app).getNextStartedService());

        broadcasts.await(BROADCAST + "SAVED");
        // After SAVED has arrived, a new save of that file starts another saver.
        start(save);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchCurrentLoadsTheFileAndLoadCacheReloadsIt() throws IOException {
        writeCacheFile("current.cache", "http://localhost/first.mp3");
        Broadcasts loaded = new Broadcasts(BROADCAST + "LOADED");
        // With true, switching to a file starts AudioCacheLoader for it, and LOADED names that
        // file.
        service.switchCurrent("current.cache", true);
        startNext(AudioCacheLoader.class);
        assertEquals("current.cache", loaded.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasItem("http://localhost/first.mp3"));

        writeCacheFile("current.cache", "http://localhost/second.mp3");
        Broadcasts reloaded = new Broadcasts(BROADCAST + "LOADED");
        // LOAD_CACHE without a filename reloads the current file. Entries merge in, so "first"
        // from the earlier load stays beside "second".
        start(new Intent(ACTION + "LOAD_CACHE"));
        startNext(AudioCacheLoader.class);
        reloaded.await(BROADCAST + "LOADED");
        assertTrue(service.hasItem("http://localhost/second.mp3"));
        assertTrue(service.hasItem("http://localhost/first.mp3"));

        Broadcasts error = new Broadcasts(BROADCAST + "ERROR");
        // A file that does not exist ends the load with the service's ERROR broadcast.
        service.switchCurrent("missing.cache", true);
        startNext(AudioCacheLoader.class);
        error.await(BROADCAST + "ERROR");
    }

    @Test
    public void mergeTakesInTheCurrentEntriesAndDeletesTheFile() throws IOException {
        Broadcasts broadcasts = new Broadcasts(BROADCAST + "LOADED", LOADER + "FILE_NOT_FOUND");
        service.setItemSize("http://localhost/current.mp3", 1);
        writeCacheFile("merged.cache", "http://localhost/merged.mp3");
        // The loader is started directly, bypassing the service. MERGE_AND_DELETE adds the file's
        // entries to the current map and then deletes the file.
        Intent merge = new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merged.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);

        broadcasts.await(BROADCAST + "LOADED");
        assertTrue(service.hasItem("http://localhost/current.mp3"));
        assertTrue(service.hasItem("http://localhost/merged.mp3"));
        File file = app.getFileStreamPath("merged.cache");
        // The file may still exist when LOADED arrives, so the test polls until it is gone.
        Broadcasts.idleUntil(() -> !file.exists());

        // Marked not found: the file is not read again.
        writeCacheFile("merged.cache", "http://localhost/again.mp3");
        Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);
        broadcasts.await(LOADER + "FILE_NOT_FOUND");
        assertFalse(service.hasItem("http://localhost/again.mp3"));
    }

    @Test
    public void loadedForAFileThatIsNotCurrentIsIgnoredButEndsItsLoad() throws IOException {
        // Both the service's LOADED and the loader's LOADED are collected, to tell them apart.
        Broadcasts broadcasts = new Broadcasts(BROADCAST + "LOADED", LOADER + "LOADED");
        writeCacheFile("other.cache", "http://localhost/other.mp3");
        Intent load = new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.cache");
        start(load);
        startNext(AudioCacheLoader.class);

        // The loader finished, but the service's current file is different, so it neither
        // broadcast LOADED nor took the entry.
        broadcasts.await(LOADER + "LOADED");
        assertNull(broadcasts.find(BROADCAST + "LOADED"));
        assertFalse(service.hasItem("http://localhost/other.mp3"));
        // A second load of the same file starts another loader, which startNext would fail to find
        // if the first load were still counted as running.
        start(load);
        startNext(AudioCacheLoader.class);
    }

    @Test
    public void downloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws IOException {
        Broadcasts broadcasts = new Broadcasts(DOWNLOADER + "DOWNLOADED", BROADCAST + "DOWNLOADED");
        String uri = url("/song.mp3");
        // The download is requested while before.cache is current and completes after after.cache
        // has replaced it.
        service.switchCurrent("before.cache", false);
        download(uri, new Intent());
        service.switchCurrent("after.cache", false);

        startNext(FileDownloader.class);
        broadcasts.await(DOWNLOADER + "DOWNLOADED");
        // The result goes through AudioCacheUpdater, which runs in the foreground and records the
        // item in before.cache rather than in the current map.
        AudioCacheUpdater updater = startNext(AudioCacheUpdater.class).get();
        assertEquals(uri, broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertNotNull(shadowOf(updater).getLastForegroundNotification());
        assertFalse(service.hasItem(uri));
        AudioCacheMap before = readCacheFile("before.cache");
        assertTrue(before.isCached(uri));
        // The file named in before.cache's entry holds the full 40000-byte body.
        assertEquals(new File(service.getCacheDirectory(), before.getCachedName(uri)).length(), BODY.length);
    }
}
