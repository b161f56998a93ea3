/*
 * Runs on the IntentService worker thread, one intent at a time. It either skips a file that
 * AudioCacheService marked not found, or parses the file with AudioCacheMap.read and hands the new
 * map to AudioCacheService.registerMap. Either way it then sends a local broadcast named after the
 * outcome, which echoes the filename and the flag back to the receiver.
 */
package com.telnevio.suarakacer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name. With
 * MERGE_AND_DELETE, a file that AudioCacheService marked not found is not read again.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telnevio.suarakacer.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.telnevio.suarakacer.extra.MERGE_AND_DELETE", false);
        String result;
        // The not-found flag is consulted only with MERGE_AND_DELETE; without that extra, the file
        // is always opened.
        if (mergeAndDelete && getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_" + filename, false)) {
            result = "FILE_NOT_FOUND";
        } else {
            // A map is registered only when the whole file parses. A JSON error inside read
            // arrives here as an IOException and gives ERROR.
            try (InputStream in = openFileInput(filename)) {
                AudioCacheService.registerMap(filename,
                        AudioCacheMap.read(in, AudioCacheService.getDefaultCapacity()));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action ends in LOADED, FILE_NOT_FOUND or ERROR, so receivers filter on the full
        // action together with the default category.
        Intent broadcast = new Intent("com.telnevio.suarakacer.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telnevio.suarakacer.extra.FILENAME", filename);
        broadcast.putExtra("com.telnevio.suarakacer.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
