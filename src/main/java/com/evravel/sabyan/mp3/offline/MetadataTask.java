package com.evravel.sabyan.mp3.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The common base of the tasks that fetch a track's info off the main thread, so a screen can
 * hold and cancel whichever one is running. The tag readers ({@link AssetMetadataTask},
 * {@link FileInfoLoader}) hand their result to a {@link Callback} on the main thread; a task
 * that is cancelled hands on nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    interface Callback {
        /**
         * The tags of the track; each is null when the file doesn't carry it or can't be read.
         */
        void onMetadataReceived(String title, String artist, String album, String year);
    }

    /**
     * Reads the title, artist, album and year tags from a retriever whose data source is set.
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return trackInfo;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the tags to the callback; a null TrackInfo (nothing could be read) gives all nulls.
     */
    static void deliver(Callback callback, TrackInfo trackInfo) {
        if (callback == null) {
            return;
        }
        if (trackInfo != null) {
            callback.onMetadataReceived(trackInfo.title, trackInfo.artist, trackInfo.album, trackInfo.year);
        } else {
            callback.onMetadataReceived(null, null, null, null);
        }
    }
}
