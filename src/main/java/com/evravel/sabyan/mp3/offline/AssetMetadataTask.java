package com.evravel.sabyan.mp3.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from the {@link AssetFileDescriptor} of its asset. The
 * descriptor is closed once it has been read.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final MetadataTask.Callback callback;

    AssetMetadataTask(MetadataTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor assetFile = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(assetFile.getFileDescriptor(), assetFile.getStartOffset(),
                                    assetFile.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws when the file can't be read as audio
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            try {
                assetFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        deliver(callback, trackInfo);
    }
}
