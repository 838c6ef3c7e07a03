/*
 * Callback that receives a TrackInfo once a track's tags have been read.
 */
package com.lorralio.nadirjardi;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
