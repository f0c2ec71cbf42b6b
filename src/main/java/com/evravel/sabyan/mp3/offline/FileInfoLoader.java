package com.evravel.sabyan.mp3.offline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its uri: an http(s) uri is read over the network, anything
 * else is taken as a local file path.
 */
final class FileInfoLoader extends MetadataTask<String, TrackInfo> {
    private final MetadataTask.Callback callback;

    FileInfoLoader(MetadataTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the uri can't be opened or read as audio
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        deliver(callback, trackInfo);
    }
}
