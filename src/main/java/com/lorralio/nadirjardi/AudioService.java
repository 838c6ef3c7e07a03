/*
 * Holds one playlist in a static volatile field; both callbacks replace it, so the latest call
 * wins, whether it came from loading or from expanding.
 */
package com.lorralio.nadirjardi;

/**
 * Keeps the playlist that the playlist manager last loaded or expanded. Playback is not part of
 * this app's jobs, so nothing more is done with it here.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
