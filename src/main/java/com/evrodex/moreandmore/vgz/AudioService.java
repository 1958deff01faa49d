/*
 * Keeps the player's current playlist in a volatile field. The playlist manager replaces it from
 * its worker thread whenever it loads or expands one, and getCurrentPlaylist returns null until
 * that happens.
 */
package com.evrodex.moreandmore.vgz;

/**
 * Stand-in for the app's audio player service, which is not part of this code. It holds only the
 * two hooks that the playlist manager calls, and keeps the playlist each hands in as the player's
 * current one.
 */
public final class AudioService {
    private static volatile Playlist currentPlaylist;

    private AudioService() {
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
