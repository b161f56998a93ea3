/*
 * Marks one download as finished in a cache file named by the caller. It prefers the map that
 * AudioCacheService has registered under that name and edits it in place. Otherwise it reads the
 * file, or starts from an empty map when no file exists. The map is then written back over the
 * file, and a SAVED or ERROR broadcast follows.
 */
package com.telnevio.suarakacer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: marks KEY downloaded,
 * under the name of the file at PATH, in the map of AUDIO_CACHE_FILENAME and writes that file.
 * Its broadcasts carry the extras it was started with.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.telnevio.suarakacer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.telnevio.suarakacer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telnevio.suarakacer.extra.KEY");
        String path = intent.getStringExtra("com.telnevio.suarakacer.extra.PATH");
        String result = "SAVED";
        // A file that exists but does not parse makes read throw IOException, so nothing is
        // written and ERROR is sent.
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = readOrEmpty(filename);
            }
            // The cached name is the last part of PATH: /x/cache/audio/b.mp3 gives b.mp3. The name
            // and the flag are set before the status, so a status listener on a registered map
            // sees the item complete.
            map.setCachedName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.write(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.telnevio.suarakacer.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private AudioCacheMap readOrEmpty(String filename) throws IOException {
        try (InputStream in = openFileInput(filename)) {
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCapacity());
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        }
    }
}
