/*
 * Holds the playlist handed over by whichever callback ran last; the field is volatile so other
 * threads see the latest one.
 */
package com.telnevio.suarakacer;

/**
 * The player's side of the playlists: it keeps the playlist that it was last told of.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
