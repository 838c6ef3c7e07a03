/*
 * Holds the four strings that a playlist stores for each track; Playlist.Store writes them in the
 * order file, title, description, trackType.
 */
package com.lorralio.nadirjardi;

/**
 * One track of a playlist. file is the track's URI; a trackType of "stream" is played from that
 * URI and never brought into the cache.
 */
final class AudioItem {
    static final String STREAM = "stream";

    String file;
    String title;
    String description;
    String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
