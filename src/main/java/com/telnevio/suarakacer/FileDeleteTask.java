/*
 * An AsyncTask that deletes paths on a background thread and hands the combined result to the
 * callback on the main thread.
 */
package com.telnevio.suarakacer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports, on the main thread, whether all of
 * them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps going after a failure, so every path is tried. A path that does not exist
            // counts as a failure, and an empty list of paths gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
