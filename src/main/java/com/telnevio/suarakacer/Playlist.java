/*
 * Models a playlist, with its metadata and ordered tracks, and moves it between JSON in a private
 * file, string arrays, and the object itself. PlaylistLoader.save writes toJson plus a timestamp.
 * PlaylistLoader.load parses the file back, and the Playlist(loader, context) constructor then
 * reads the fields out of the loaded JSON. PlaylistExpander fills a private empty playlist from
 * parallel arrays, and build copies its metadata in. Both helpers keep a volatile state, so
 * another thread can watch for FINISHED or stop the work midway.
 */
package com.telnevio.suarakacer;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader saves it to, and loads it from, an app's private file
 * as JSON with the time it was saved; PlaylistExpander builds one from string arrays.
 */
public class Playlist {
    public static class Track {
        public String file;
        public String title;
        public String description;
        public String type;
    }

    public String id;
    public String title;
    public String artist;
    public String artwork;
    public String album;
    public String genre;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * The playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Use only a loader whose load has finished; before that, json is null. optString turns a
        // missing key into an empty string, and a missing tracks array leaves the list empty.
        JSONObject json = loader.json;
        id = json.optString("id");
        title = json.optString("title");
        artist = json.optString("artist");
        artwork = json.optString("artwork");
        album = json.optString("album");
        genre = json.optString("genre");
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject object = array.optJSONObject(i);
            Track track = new Track();
            track.file = object.optString("file");
            track.title = object.optString("title");
            track.description = object.optString("description");
            track.type = object.optString("type");
            tracks.add(track);
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            // org.json drops a key whose value is null, so a null field is left out and reads back
            // as an empty string.
            array.put(new JSONObject()
                    .put("file", track.file)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("type", track.type));
        }
        return new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("artist", artist)
                .put("artwork", artwork)
                .put("album", album)
                .put("genre", genre)
                .put("tracks", array);
    }

    public static class PlaylistLoader {
        public enum LoadState {
            PENDING, RUNNING, CANCELLED, FAILED, FINISHED
        }

        /**
         * Another thread stops a load by setting this to CANCELLED; load checks it between chunks.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private JSONObject json;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A loader that saves the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Content that is no playlist leaves the state FAILED; a cancel during the read leaves it
         * CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts never opens the file.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // An IOException from opening or reading passes to the caller and leaves the state
            // RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The cancel check runs after each chunk, so at most one more buffer is read.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp key fails here with JSONException, just as text that
                // is not a JSON object does.
                timestamp = json.getLong("timestamp");
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Only a loader built with a playlist can save; the no-argument loader has none.
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The same timestamp goes into both the field and the file, so a later load of
                // this file reads it back unchanged.
                timestamp = System.currentTimeMillis();
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8"));
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }
    }

    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING, RUNNING, CANCELLED, FINISHED
        }

        /**
         * cancel sets this from any thread; expand checks it before each track.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String artist;
        public String artwork;
        public String album;
        public String genre;
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * One track a file, with the title, description and type at the same index.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            state = ExpandState.RUNNING;
            // titles, descriptions and trackTypes must be at least as long as files, and any extra
            // entries are ignored. Each call appends to the same playlist, so expanding twice
            // gives both sets of tracks.
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                Track track = new Track();
                track.file = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.type = trackTypes[i];
                playlist.tracks.add(track);
            }
            // A cancel keeps the tracks added so far and leaves the state CANCELLED.
            if (!isCancelled()) {
                state = ExpandState.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            // The metadata fields are copied when build is called, so set them first. Every call
            // returns the same playlist object.
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.genre = genre;
            return playlist;
        }
    }
}
