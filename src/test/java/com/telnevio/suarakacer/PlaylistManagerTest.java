/*
 * Drives the playlist manager service under Robolectric and checks the broadcasts it sends back.
 * Each test writes JSON playlists into the app's private files, then starts the service with load,
 * expand, save or cancel intents. It checks the broadcast action and status extra, and the current
 * playlist the service leaves behind. The current playlist is static state shared with
 * AudioService and across tests, so setup clears it and builds a fresh service each time. The run
 * helper creates its Broadcasts listener before starting the command and then waits on it.
 */
package com.telnevio.suarakacer;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;

import static com.telnevio.suarakacer.Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
import static com.telnevio.suarakacer.Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.BROADCAST_PLAYLIST_LOADED;
import static com.telnevio.suarakacer.Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
import static com.telnevio.suarakacer.Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.BROADCAST_PLAYLIST_SAVED;
import static com.telnevio.suarakacer.Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.EXTRA_FILENAME;
import static com.telnevio.suarakacer.Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.EXTRA_PLAYLIST_ID;
import static com.telnevio.suarakacer.Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.EXTRA_STATUS;
import static com.telnevio.suarakacer.Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.createCancelIntent;
import static com.telnevio.suarakacer.Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.createExpandIntent;
import static com.telnevio.suarakacer.Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.createLoadIntent;
import static com.telnevio.suarakacer.Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.createSaveIntent;
import static com.telnevio.suarakacer.Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.getCurrentPlaylist;
import static com.telnevio.suarakacer.Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.isExpanding;
import static com.telnevio.suarakacer.Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.isLoading;
import static com.telnevio.suarakacer.Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.isSaving;
import static com.telnevio.suarakacer.Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * ERROR has no constant of its own, so it is built from the service's intent prefix and must
     * match the action the service uses for failure broadcasts.
     */
    private static final String ERROR =
            Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.getIntentPrefix() + "broadcast.ERROR";
    /**
     * One hour in milliseconds, used to stamp playlist files relative to the current time.
     */
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Audioplayer_1588561679_1eabcf6e7b_PlaylistManager> controller;

    @Before
    public void create() {
        // The current playlist is static, so a value left by an earlier test would change what
        // load, save and expand see; it is cleared before the service is created.
        setCurrentPlaylist(null);
        controller = Robolectric.buildService(Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.class).create();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    /**
     * Starts the service with the intent, as Android does, and waits for the broadcast.
     */
    private Intent run(Intent intent, String action) {
        Broadcasts broadcasts = new Broadcasts(action);
        // Flags 0 and start id 1 match a first start by the system; the listener already exists,
        // so await can return the broadcast with the given action.
        controller.withIntent(intent).startCommand(0, 1);
        return broadcasts.await(action);
    }

    private void write(String filename, String content) throws IOException {
        // Mode 0 is Context.MODE_PRIVATE, which also replaces any earlier content of the file.
        try (OutputStream out = app.openFileOutput(filename, 0)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    private void writePlaylist(String filename, long timestamp) throws IOException {
        // A one-track playlist with id birds and artist Kacer; the timestamp is what a load's age
        // check compares with the current time.
        write(filename, "{\"timestamp\":" + timestamp + ",\"id\":\"birds\",\"title\":\"Birds\",\"artist\":\"Kacer\","
                + "\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\"}]}");
    }

    /**
     * A load with the default age limit of a day.
     */
    private Intent loadWithinADay(String filename) {
        // Carries only the file name extra, so the service applies its default age limit;
        // createLoadIntent sets extras that turn the check off, as loadChecksTheAgeOfTheFile
        // shows.
        return new Intent(Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.ACTION_LOAD, null, app,
                Audioplayer_1588561679_1eabcf6e7b_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    private Playlist loadCurrent() throws IOException {
        // Stamped with the current time so it passes any age check, then loaded to serve as the
        // current playlist for the expand and save tests.
        writePlaylist("current.json", System.currentTimeMillis());
        run(createLoadIntent(app, "current.json"), BROADCAST_PLAYLIST_LOADED);
        return getCurrentPlaylist();
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws IOException {
        writePlaylist("birds.json", System.currentTimeMillis());

        Intent loaded = run(createLoadIntent(app, "birds.json"), BROADCAST_PLAYLIST_LOADED);
        assertEquals("birds", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("Kacer", getCurrentPlaylist().artist);
        assertEquals("a.mp3", getCurrentPlaylist().tracks.get(0).file);
        // assertSame shows that loading hands the very same Playlist object to AudioService.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void loadChecksTheAgeOfTheFile() throws IOException {
        long now = System.currentTimeMillis();
        // With the one-day limit, a file 2 hours old loads and one 48 hours old is STALE. A file
        // stamped an hour ahead is also STALE, so timestamps on either side of now are checked.
        writePlaylist("fresh.json", now - 2 * HOUR);
        writePlaylist("old.json", now - 48 * HOUR);
        writePlaylist("future.json", now + HOUR);

        run(loadWithinADay("fresh.json"), BROADCAST_PLAYLIST_LOADED);
        assertEquals("STALE", run(loadWithinADay("old.json"), BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertEquals("STALE", run(loadWithinADay("future.json"), BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        // createLoadIntent turns the age check off.
        run(createLoadIntent(app, "old.json"), BROADCAST_PLAYLIST_LOADED);
    }

    @Test
    public void loadFailuresReportTheirStatus() throws IOException {
        // A missing file gives an ordinary not-loaded broadcast, while an empty file name takes
        // the error path with its own ERROR broadcast.
        assertEquals("NOT_FOUND", run(createLoadIntent(app, "missing.json"), BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertEquals("ERROR_LOADING", run(createLoadIntent(app, ""), ERROR).getStringExtra(EXTRA_STATUS));

        // Unreadable content fails the loader without an exception: the status stays LOADING.
        write("broken.json", "not a playlist");
        assertEquals("LOADING", run(createLoadIntent(app, "broken.json"), BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        // These checks take the application context, so the state they read outlives the service
        // command; only the loading flag is left set.
        assertTrue(isLoading(app));
        assertFalse(isSaving(app));
        assertFalse(isExpanding(app));
    }

    @Test
    public void expandBuildsTheCurrentPlaylistFromTheArraysAndSavesIt() throws IOException {
        Playlist source = loadCurrent();
        // Made before the expand runs, because run waits only for SAVED and the earlier EXPANDED
        // broadcast needs its own listener to be seen.
        Broadcasts broadcasts = new Broadcasts(BROADCAST_PLAYLIST_EXPANDED);

        // With a non-empty file name the expand is followed by a save, so run waits for SAVED
        // rather than EXPANDED.
        run(createExpandIntent(app, R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_track_types, "expanded.json", true), BROADCAST_PLAYLIST_SAVED);
        assertEquals("birds", broadcasts.find(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        // The two tracks and their titles come from the resource arrays, while the artist is
        // carried over from the loaded source playlist.
        assertEquals(2, expanded.tracks.size());
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals(source.artist, expanded.artist);
        assertSame(expanded, AudioService.playlist);

        // Loading the saved file shows the expanded list reached disk, with file names taken from
        // R.array.playlist_files.
        run(createLoadIntent(app, "expanded.json"), BROADCAST_PLAYLIST_LOADED);
        assertEquals("track2.mp3", getCurrentPlaylist().tracks.get(1).file);
    }

    @Test
    public void expandWithoutANameDoesNotSaveAndWithoutAPlaylistFails() throws IOException {
        loadCurrent();
        // Listens for SAVED through the whole test, so the final assert covers both the nameless
        // expand and the failed one.
        Broadcasts saved = new Broadcasts(BROADCAST_PLAYLIST_SAVED);
        run(createExpandIntent(app, R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_track_types, "", true), BROADCAST_PLAYLIST_EXPANDED);

        // With no current playlist there is nothing to expand, so the service reports
        // ERROR_EXPANDING instead of EXPANDED.
        setCurrentPlaylist(null);
        assertEquals("ERROR_EXPANDING", run(createExpandIntent(app, R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_track_types, "expanded.json", true), ERROR).getStringExtra(EXTRA_STATUS));
        assertNull(saved.find(BROADCAST_PLAYLIST_SAVED));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFailsWithoutOne() throws IOException {
        loadCurrent();
        // The SAVED broadcast echoes the target file name in EXTRA_FILENAME.
        assertEquals("saved.json", run(createSaveIntent(app, "saved.json"), BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));

        // Clearing the current playlist makes the next save fail; the reload that follows checks
        // that the first save wrote a file the loader reads back.
        setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", run(createSaveIntent(app, "other.json"), ERROR).getStringExtra(EXTRA_STATUS));
        run(createLoadIntent(app, "saved.json"), BROADCAST_PLAYLIST_LOADED);
        assertEquals("a.mp3", getCurrentPlaylist().tracks.get(0).file);
    }

    @Test
    public void cancelMakesALaterLoadReportCancelled() throws IOException {
        writePlaylist("birds.json", System.currentTimeMillis());
        // Sent without waiting for a broadcast. Its effect stays with this service instance, so
        // the following load ends as CANCELLED_LOADING.
        controller.withIntent(createCancelIntent(app)).startCommand(0, 1);

        assertEquals("CANCELLED_LOADING", run(createLoadIntent(app, "birds.json"), ERROR).getStringExtra(EXTRA_STATUS));
        // The cancelled load set nothing, so the playlist cleared in setup is still null.
        assertNull(getCurrentPlaylist());
    }
}
