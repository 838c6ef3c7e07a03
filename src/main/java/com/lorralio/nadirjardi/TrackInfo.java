/*
 * Reads the artist, album and year tags of an audio file with MediaMetadataRetriever. read opens
 * the file, fills a fresh TrackInfo through tag, and releases the retriever on every path; any
 * runtime failure while reading yields null instead of a partly filled object.
 */
package com.lorralio.nadirjardi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file. A tag that the file lacks is empty.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;

    /**
     * Reads the tags of the file at path, or returns null when they can't be read.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo trackInfo = new TrackInfo();
            trackInfo.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            trackInfo.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            trackInfo.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return trackInfo;
        } catch (RuntimeException e) {
            // setDataSource throws a RuntimeException such as IllegalArgumentException for an
            // unreadable or non-audio path, so the caller gets null.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignore) {
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for an absent tag, so the fields are never null.
        return value != null ? value : "";
    }
}
