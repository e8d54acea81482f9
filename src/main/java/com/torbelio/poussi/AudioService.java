/*
 * Keeps the latest loaded and the latest expanded playlist in volatile static fields. The thread
 * that hands a playlist over and any thread that reads it later see the newest reference.
 */
package com.torbelio.poussi;

/**
 * Stand-in for the app's audio player, which is not part of these files: it only keeps the
 * playlists that the playlist manager hands over.
 */
public final class AudioService {

    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    private AudioService() {}

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
