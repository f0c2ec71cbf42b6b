package com.evravel.sabyan.mp3.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * An {@link IntentService} subclass that makes a track the device's ringtone, notification sound
 * or alarm sound, then sends a local broadcast with the result.
 * <p/>
 * The audio (a bundled asset under the playlist folder, a local file, or the downloaded file of a
 * remote track in the audio cache) is copied into the shared storage folder for the sound type,
 * added to the media store marked as that type and set as the default through RingtoneManager.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.evravel.sabyan.mp3.offline.SetRingtoneService.";

    /**
     * The {@link AudioItem} to use.
     */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";

    /**
     * The assets folder of the playlist; used for bundled tracks only.
     */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";

    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    /**
     * Broadcast once the sound is set.
     */
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";

    /**
     * Broadcast when any step fails.
     */
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * The cache index the screens select, where downloaded tracks are found.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        Uri newUri;
        try {
            newUri = setSound(item, folder, type);
        } catch (IOException e) {
            newUri = null;
        } catch (RuntimeException e) {
            newUri = null;
        }
        Intent result = new Intent(newUri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns the media store entry now set as the default of the type, or null on failure.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = getDirectory(type);
        if (item == null || directory == null || item.sourceType.isLiveStream()) {
            return null;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            return null;
        }
        InputStream in = openAudio(item, folder);
        if (in == null) {
            return null;
        }

        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        if (item.artist != null && item.artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The shared folders are on the external storage. An entry left from an earlier copy of
        // the same file is replaced.
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri newUri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store makes the file in the shared folder, and the
                // audio is written through the new entry.
                String relativePath = directory + "/";
                deleteEntries(resolver, contentUri, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] { relativePath, name });
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                newUri = resolver.insert(contentUri, values);
                if (newUri == null) {
                    return null;
                }
                try {
                    copy(in, resolver.openOutputStream(newUri));
                } catch (IOException e) {
                    resolver.delete(newUri, null, null);
                    throw e;
                } catch (RuntimeException e) {
                    resolver.delete(newUri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return null;
                }
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                String path = file.getAbsolutePath();
                deleteEntries(resolver, contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                values.put(MediaStore.MediaColumns.DATA, path);
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                newUri = resolver.insert(contentUri, values);
                if (newUri == null) {
                    return null;
                }
            }
        } finally {
            in.close();
        }

        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        // setActualDefaultRingtoneUri returns nothing and skips a uri it can't use.
        if (!newUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            return null;
        }
        return newUri;
    }

    private static void deleteEntries(ContentResolver resolver, Uri contentUri, String selection,
                                      String[] selectionArgs) {
        Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.MediaColumns._ID },
                selection, selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
                }
            } finally {
                cursor.close();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No output stream");
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Opens the track's audio; null when a remote track has no downloaded file.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        switch (item.sourceType) {
        case ASSET:
            String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(assetPath);
        case FILE:
            return new FileInputStream(item.uri);
        case REMOTE:
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
            if (cache != null && cache.isInCache(item.uri)) {
                return new FileInputStream(cache.getFilePath(item.uri));
            }
            return null;
        default:
            return null;
        }
    }

    private static String getDirectory(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        default:
            return null;
        }
    }
}
