package com.evravel.sabyan.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evravel.sabyan.mp3.offline.Playlist.PlaylistExpander;
import com.evravel.sabyan.mp3.offline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving a
 * {@link Playlist}, then sending a broadcast message with the result.
 */
public class Audio617692_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast names start with this prefix, while extra keys use ACTION_BASE;
     * senders and receivers must use these constants, since the two strings differ.
     */
    private static final String ACTION_PREFIX = "com.evravel.sabyan.mp3.offline.Audio617692.PlaylistManager.";

    public static final String ACTION_BASE = "com.evravel.sabyan.mp3.offline.PlaylistManager.";

    public static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";

    /**
     * Whenever a playlist is successfully loaded, the PlaylistManager
     * broadcasts an intent of this type, with the following fields:
     * - {@link #EXTRA_FILENAME} The name of the file that was loaded.
     * - {@link #EXTRA_PLAYLIST_ID} The ID of the {@link Playlist}. The loaded
     * Playlist is held by the {@link Audio617692_PlaylistManager} until the next
     * Playlist is loaded or expanded.
     */
    public static final String BROADCAST_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_LOADED";

    /**
     * Whenever a playlist is not loaded, the PlaylistManager broadcasts
     * an intent of this type, with the following fields:
     * - {@link #EXTRA_FILENAME} The name of the file that was attempted to be loaded.
     * - {@link #EXTRA_STATUS}
     */
    public static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";

    /**
     * Whenever loading, saving or expanding a Playlist fails or is cancelled,
     * the PlaylistManager broadcasts an intent of this type.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Whenever expansion of a playlist is completed, the PlaylistManager
     * sends an intent of this type with the following fields:
     * - {@link #EXTRA_PLAYLIST_ID} is a String identifying the expanded
     * Playlist object.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";

    /**
     * Whenever a playlist is saved, the PlaylistManager broadcasts an intent
     * of this type with the {@link #EXTRA_FILENAME} field.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
            "PLAYLIST_SAVED";

    /**
     * Intents of type {@link #BROADCAST_ERROR} and {@link #BROADCAST_NOT_LOADED}
     * will contain this field, which is one of the string representations of
     * the {@link PlaylistStatus} enum.
     */
    public static final String EXTRA_STATUS = ACTION_BASE + "extra.STATUS";

    /**
     * The filename of a playlist being saved or loaded.
     */
    public static final String EXTRA_FILENAME = ACTION_BASE + "extra.FILENAME";

    /**
     * The resource ID of the String[] with the files to expand.
     */
    public static final String EXTRA_FILES_RES_ID = ACTION_BASE + "extra.FILES_RES_ID";

    /**
     * The resource ID of the String[] with the titles of the files.
     */
    public static final String EXTRA_TITLES_RES_ID = ACTION_BASE + "extra.TITLES_RES_ID";

    /**
     * The resource ID of the String[] with the descriptions of the tracks.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = ACTION_BASE + "extra.DESCRIPTIONS_RES_ID";

    /**
     * The resource ID of the String[] with the types of the tracks to expand.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = ACTION_BASE + "extra.TRACK_TYPES_RES_ID";

    /**
     * A boolean field indicating whether the Playlist should be saved after
     * expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = ACTION_BASE + "extra.SAVE_AFTER_EXPANDING";

    /**
     * An ID in the form of a String that identifies the {@link Playlist}
     * object and its expanded equivalent.
     */
    public static final String EXTRA_PLAYLIST_ID = ACTION_BASE + "extra.PLAYLIST_ID";

    /**
     * The maximum age of a playlist in milliseconds. A value of zero or less
     * disables the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = ACTION_BASE + "extra.MAX_AGE_MILLISECS";

    /**
     * Status is kept in shared preferences so the static readers below can query it from any
     * context, even when no service instance is running.
     */
    private static final String STATUS_SHARED_PREFS_FILE = "com.evravel.sabyan.mp3.offline.Audio617692.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The volatile fields are written on the worker thread that runs onHandleIntent, and read or
     * changed on the main thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistLoader loader;

    private volatile PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * a later EXPAND or SAVE intent works on it.
     */
    private static Playlist lastPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio617692_PlaylistManager() {
        super("Audio617692_PlaylistManager");
    }

    /**
     * An "action=LOAD" Intent for the Playlist manager, including the
     * playlist file name and no maximum age.
     *
     * @return An {@link Intent} used to start the service.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent i = new Intent(
                ACTION_LOAD, null, context, Audio617692_PlaylistManager.class
        );
        i.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check. An intent without this extra gets one day (86400000 ms) in
        // onHandleIntent instead.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Uses the PlaylistLoader to load a Playlist.
     *
     * @param filename The name of the Playlist file to load.
     * @param maxAgeMilliSecs The maximum allowable age of a Playlist.
     * Should this be exceeded, the playlist will not be loaded.
     * @return The loaded Playlist, if success, or null if the load
     * either yielded an invalid Playlist or unsuccessful.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist p = null;
        loader = new PlaylistLoader();
        PlaylistStatus errorType = null;
        try {
            // The time is taken before loading, so a slow load does not add to the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load, or one that failed without an exception, sets no status here
            // and returns null.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // neither cancelled nor failed
                long age = now - loader.timestamp;
                // Example: a maximum of 86400000 and a timestamp 25 hours old give an age of
                // 90000000, so STALE. A timestamp in the future gives a negative age, which is
                // also STALE.
                if (maxAgeMilliSecs > 0L) {
                    if (age < 0L || age > maxAgeMilliSecs) {
                        // Returns null without a broadcast; onHandleIntent then sends
                        // BROADCAST_NOT_LOADED carrying STALE.
                        updateStatus(PlaylistStatus.STALE);
                        return p;
                    }
                }
                p = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(p);
            }
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of IOException. FileNotFoundException is a subclass,
            // and Java rejects a catch that can no longer be reached.
            errorType = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            errorType = PlaylistStatus.ERROR_LOADING;
        }
        if (errorType != null) {
            updateStatus(errorType);
        }
        return p;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The last status stored by the service, if any
        SharedPreferences prefs = wrapper.getSharedPreferences(
                STATUS_SHARED_PREFS_FILE, Context.MODE_PRIVATE
        );
        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is not a constant. Only
            // putStatus writes this key, using name(), so renaming a constant breaks reading
            // values already stored.
            status = PlaylistStatus.valueOf(
                    prefs.getString(
                            SHARED_PREFS_KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()
                    )
            );
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        lastPlaylist = p;
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, or a null or empty name, writes nothing and ends with ERROR_SAVING.
        if (p == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // SAVING must be set before the save starts, because onDestroy leaves the loader
            // running only while the status is SAVING.
            updateStatus(PlaylistStatus.SAVING);
            // The loader field now holds the saving loader, so a cancel or onDestroy acts on it.
            loader = new PlaylistLoader(p);
            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts, and the stored copy serves readStatus. commit
     * writes synchronously, which is acceptable on the worker thread.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(SHARED_PREFS_KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                STATUS_SHARED_PREFS_FILE, Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, status.name());
                e.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status, so updateStatus must run before this call. A
     * null filename or ID leaves that extra out.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must be set before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; loading and expanding are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, including during a save.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true for
                // the whole handling.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86400000 ms) applies only when the extra is absent.
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L
                );
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a loaded playlist: the result is dropped and
                    // lastPlaylist is left unchanged. An expander cancelled earlier also counts.
                    if (cancelled
                            || loader != null && loader.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null) {
                        // broadcast loaded
                        Intent i = new Intent();
                        i.setAction(BROADCAST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        lastPlaylist = p;
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(i);
                    }
                    else {
                        // Playlist was not loaded
                        Intent i = new Intent();
                        i.setAction(BROADCAST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING for a failed load that threw nothing.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the last loaded or set playlist. With none, it ends with
                // ERROR_EXPANDING.
                Playlist p = lastPlaylist;
                if (p != null) {
                    Playlist expandedPlaylist = null;
                    // Each resource ID defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so all four extras are required.
                    final int filesResID = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name. A null name passes this test,
                    // but savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false
                    );
                    // cancelled is only ever set to true, so after ACTION_CANCEL every expand this
                    // instance handles ends here.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else {
                        Resources r = getResources();
                        if (r != null) {
                            // The expander takes the ID and name; the other playlist fields are
                            // copied below.
                            expander = new PlaylistExpander(p.id, p.name);
                            String[] files = r.getStringArray(filesResID);
                            String[] titles = r.getStringArray(titlesResID);
                            String[] descriptions = r.getStringArray(
                                    descriptionsResID);
                            String[] trackTypes = r.getStringArray(
                                    trackTypesResID);
                            expander.author = p.author;
                            expander.genre = p.genre;
                            expander.description = p.description;
                            expander.artwork = p.artwork;
                            expandedPlaylist = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                    // A cancelled expansion is reported even if a playlist was built, and
                    // lastPlaylist keeps the unexpanded one.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces lastPlaylist before the broadcast, so
                        // the broadcast ID matches getCurrentPlaylist.
                        lastPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                        // The save runs after the broadcast, moving the status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, p.id);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when no playlist has been
                // loaded.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            // This runs on the main thread as each intent arrives, so a cancel acts at once
            // instead of waiting behind the queued work.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The flag is set first so the worker sees it even when no loader or expander
                // exists yet.
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by super and reaches onHandleIntent, where it is
        // ignored.
        return super.onStartCommand(intent, flags, startID);
    }
}
