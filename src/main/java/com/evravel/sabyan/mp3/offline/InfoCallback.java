package com.evravel.sabyan.mp3.offline;

/**
 * Receives the {@link TrackInfo} read for an item; null when none could be read.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
