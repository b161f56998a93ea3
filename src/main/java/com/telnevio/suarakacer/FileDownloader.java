/*
 * An IntentService that downloads one file per intent on its worker thread and reports every step
 * by local broadcast. Each download sends DOWNLOADING, then PROGRESS updates, then one of
 * DOWNLOADED, CANCELLED or ERROR. Every broadcast copies the starting intent's extras, so a
 * receiver can tell which download it belongs to. onDestroy sets the volatile cancelled flag on
 * the main thread, and the copy loop reads it on the worker thread.
 */
package com.telnevio.suarakacer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time. Every broadcast carries the extras that the
 * download was started with. Stopping the service mid-transfer cancels the download.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.telnevio.suarakacer.FileDownloader.broadcast.";
    /**
     * Limits PROGRESS broadcasts to at most one every half second, plus one when the last byte
     * arrives.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    private volatile boolean cancelled;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        // The copy loop only sees this after its next read returns, so a read that is blocked
        // delays the cancel.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra("com.telnevio.suarakacer.extra.FROM_URI");
        final File target = new File(intent.getStringExtra("com.telnevio.suarakacer.extra.TO_PATH"));
        final String acceptHeader = intent.getStringExtra("com.telnevio.suarakacer.extra.ACCEPT_HEADER");
        final List<String> unacceptable =
                intent.getStringArrayListExtra("com.telnevio.suarakacer.extra.UNACCEPTABLE_MIME_TYPES");

        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299 ends the download before the target file is opened,
            // with a message such as "HTTP 404 Not Found".
            if (responseCode < 200 || responseCode >= 300) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            // "audio/mpeg; charset=..." is compared as "audio/mpeg".
            String contentType = connection.getContentType();
            String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
            // Entries must be lower case to match. A missing Content-Type gives the empty string.
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(intent, "Unacceptable MIME type " + mimeType);
                return;
            }

            // This is -1 when the server sends no length. Then complete never equals total, and
            // only the half-second timer sends progress.
            long total = connection.getContentLength();
            long complete = 0;
            // Starting at 0 means the first chunk always sends a progress broadcast.
            long lastProgress = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                // in.read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    complete += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || complete == total) {
                        lastProgress = now;
                        Intent progress = new Intent(BROADCAST_PREFIX + "PROGRESS");
                        progress.putExtras(intent);
                        progress.putExtra("com.telnevio.suarakacer.extra.PROGRESS_BYTES", complete);
                        progress.putExtra("com.telnevio.suarakacer.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            // A cancelled download leaves no partial file behind.
            if (cancelled) {
                target.delete();
                broadcast(intent, "CANCELLED");
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            target.delete();
            broadcastError(intent, e.toString());
        } finally {
            // The disconnect runs on every path, including the early returns for a bad status or
            // an unacceptable MIME type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent started, String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.putExtras(started);
        send(intent);
    }

    private void broadcastError(Intent started, String errorMessage) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtras(started);
        intent.putExtra("com.telnevio.suarakacer.extra.ERROR_MESSAGE", errorMessage);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
