package com.evravel.sabyan.mp3.offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a {@link Playlist}. The screens keep it in their instance state and put it in
 * intents, so it is {@link Parcelable}.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, read from the track type strings of the resource arrays:
     * "asset" (a file bundled in assets/, under the playlist folder), "file" (a local file path),
     * "remote" (an http(s) audio file that may be downloaded) and "stream" (a live stream).
     */
    public enum SourceType {
        ASSET, FILE, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Maps a track type string to its source type. An unknown or missing type is told from
         * the path: an http(s) address is a remote file, anything else a bundled asset.
         */
        static SourceType fromTypeString(String type, String path) {
            String t = type == null ? "" : type.trim().toLowerCase();
            if ("asset".equals(t)) {
                return ASSET;
            } else if ("file".equals(t)) {
                return FILE;
            } else if ("remote".equals(t)) {
                return REMOTE;
            } else if ("stream".equals(t)) {
                return STREAM;
            }
            if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
                return REMOTE;
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", SourceType.FILE);

    /**
     * For an asset, the file name inside the playlist folder; otherwise a path or URL.
     */
    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public SourceType sourceType;

    public AudioItem(String uri, String title, String description, SourceType sourceType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.sourceType = sourceType == null ? SourceType.FILE : sourceType;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        sourceType = SourceType.valueOf(in.readString());
    }

    /**
     * The item that stands for "no track"; it is the same as no real track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null, or both name the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && a.isSameAs(b);
    }

    /**
     * Same uri, same source type and same title.
     */
    public boolean isSameAs(AudioItem other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        return sourceType == other.sourceType
                && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    /**
     * Whether the track has a web address that can be shared.
     */
    public boolean hasLink() {
        return (sourceType == SourceType.REMOTE || sourceType == SourceType.STREAM)
                && uri != null && uri.length() > 0;
    }

    /**
     * Only remote files can be downloaded into the cache; live streams never end.
     */
    public boolean isDownloadable() {
        return sourceType == SourceType.REMOTE;
    }

    public boolean isAsset() {
        return sourceType == SourceType.ASSET;
    }

    @Override
    public String toString() {
        return title != null && title.length() > 0 ? title : uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(sourceType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
