package com.evravel.sabyan.mp3.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Audio617693_PlaylistManager service loads, saves and expands playlists.
 * It uses the asynchronous {@link IntentService} mechanism, so requests are
 * handled one by one in the service's worker thread. Each request intent
 * carries one of the actions handled by this class, with further information
 * stored in its extras.<br>
 * The current status of the manager is kept in a field and also persisted to
 * the shared preferences, so that other components can query it.<br>
 * Results and errors are communicated to other application components via
 * broadcast messages sent through the {@link LocalBroadcastManager}.
 */

public class Audio617693_PlaylistManager extends IntentService {

    /*
     * Prefixes of actions, extras and preferences.
     */
    private static final String ACTION_PREFIX = "com.evravel.sabyan.mp3.offline.Audio617693.PlaylistManager.";

    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so build them only from these
     * constants and never from getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.evravel.sabyan.mp3.offline.PlaylistManager.";

    /**
     * readStatus and saveStatus must use this same file name, or the status written by the service
     * would not be seen by the static queries.
     */
    private static final String PREFERENCES_NAME = "com.evravel.sabyan.mp3.offline.Audio617693.PlaylistManager";

    // Default maximum age of a playlist file to load
    private static final long MSECS_IN_ONE_DAY = 86400000L;

    /*
     * Actions accepted via intents.
     */

    /**
     * Parameterised action to load a playlist from file. Requires a
     * {@link #EXTRA_FILENAME} extra.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Parameterised action to expand the current playlist. Requires the
     * playlist track resources: look for {@code FILES_RES_ID},
     * {@code TITLES_RES_ID}, {@code DESCRIPTIONS_RES_ID} and
     * {@code TRACK_TYPES_RES_ID}.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Parameterised action to save the current playlist. Requires a
     * {@link #EXTRA_FILENAME} extra.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action to cancel current playlist loading, saving or expanding and stop
     * the service.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /*
     * Extras used inside the above actions.
     */

    /**
     * An extra to pass the name of a playlist file to
     * {@link #ACTION_LOAD load}, or to {@link #ACTION_SAVE save} to.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "extra.FILENAME";

    /**
     * An extra to pass the (numeric) resource ID of the file names list for a
     * playlist to {@link #ACTION_EXPAND expand}.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "extra.FILES_RES_ID";

    /**
     * An extra to pass the (numeric) resource ID of the titles list for a
     * playlist to {@link #ACTION_EXPAND expand}.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "extra.TITLES_RES_ID";

    /**
     * A broadcast extra passing the (string) identifier of the
     * {@link Playlist} concerned.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "extra.PLAYLIST_ID";

    /**
     * A broadcast extra passing the name of the current status.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX
            + "extra.STATUS";

    /**
     * An extra requesting that after a successful
     * {@link #ACTION_EXPAND expanding}, the playlist manager should save the
     * playlist to the file named by the {@link #EXTRA_FILENAME} extra.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "extra.SAVE_AFTER_EXPANDING";

    /**
     * An extra to pass the (numeric) resource ID of the descriptions list for a
     * playlist to {@link #ACTION_EXPAND expand}.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "extra.DESCRIPTIONS_RES_ID";

    /**
     * An extra to pass the (numeric) resource ID of the track types list for a
     * playlist to {@link #ACTION_EXPAND expand}.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "extra.TRACK_TYPES_RES_ID";

    /**
     * An extra to pass to {@link #ACTION_LOAD load} the maximum age in
     * milliseconds of the playlist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";

    /*
     * Preference key of the saved status
     */
    private static final String STATUS_KEY = "STATUS";

    /*
     * Broadcast actions
     */

    /**
     * Broadcast action that a playlist {@link #ACTION_LOAD load} was completed
     * successfully.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action that no playlist could be loaded.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action that a playlist {@link #ACTION_EXPAND expansion} was
     * completed successfully.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action that a playlist {@link #ACTION_SAVE save} was completed
     * successfully.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action to signal that the Audio617693_PlaylistManager encountered an error or
     * has been cancelled.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";

    // Last playlist loaded or expanded via the load or expand actions
    private static Playlist currentPlaylist;

    // Loads playlist definition from a file and saves it to a file
    private volatile Playlist.PlaylistLoader loader;

    // Expands playlist definition with audio track data
    private volatile Playlist.PlaylistExpander expander;

    // Whether a cancel request was received
    private volatile boolean cancelled;

    // Local broadcast manager used by this service to communicate its status to
    // the rest of the application
    private LocalBroadcastManager localBroadcastManager;

    // Playlist status value
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name given to the superclass also names the worker thread that runs onHandleIntent.
     */
    public Audio617693_PlaylistManager() {
        super("Audio617693_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check off, so this intent loads a file of any age; an intent
     * without the extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio617693_PlaylistManager.class);
        loadIntent.putExtra(Audio617693_PlaylistManager.EXTRA_FILENAME, filename);
        // An explicit 0 is needed here because an absent extra makes onHandleIntent fall back to
        // MSECS_IN_ONE_DAY.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Loads and returns a {@link Playlist} from {@code filename}, and saves
     * the resulting status to the preferences. If the file is outdated, the
     * playlist status is set to STALE, and the playlist isn't returned. If
     * any I/O error occurs or the file doesn't exist, the playlist status is
     * set to a corresponding value.
     *
     * @param filename      the file to load from
     * @param maxAgeMillisecs max age permitted for the playlist file, or zero
     *                        for no limit
     * @return the {@code Playlist} or null if any issue arises during loading
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // The age is measured from before the load starts, so the time spent reading the
            // file does not make a fresh file look older.
            final long startMillisecs = System.currentTimeMillis();
            this.loader.load(this, filename);
            // On cancel or termination the status stays LOADING, as set by the caller, and
            // null is returned, which onHandleIntent reports as cancelled or not loaded.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                // if the loading process was cancelled or terminated, does
                // nothing
            } else {
                // builds the playlist from the loaded file
                final long ageMillisecs = startMillisecs - this.loader.timestamp;
                // A limit of zero or less accepts any age. With a limit, a timestamp later
                // than the start time gives a negative age and counts as STALE. For example,
                // with start 1,000,000 and timestamp 900,000 the age is 100,000 ms, which is
                // FRESH under a one-day limit of 86,400,000.
                if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0L
                        && ageMillisecs <= maxAgeMillisecs)) {
                    playlist = this.loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist on the worker thread, before
                    // onHandleIntent broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else
                    setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
            // Returns null with NOT_FOUND already stored, so the not-loaded broadcast carries
            // that status.
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        return playlist;
    }

    /**
     * Retrieves the playlist manager status from shared preferences.
     *
     * @param context the context where to retrieve the preferences
     * @return the playlist manager status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status comes from preferences rather than the service field, so it can be queried
        // while no service instance exists; it keeps the last value stored by setStatus.
        SharedPreferences prefs = context.getSharedPreferences(
                Audio617693_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A stored value must be the name of a PlaylistStatus constant, because Enum.valueOf
        // throws on any other string.
        if (null != prefs && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Retrieves the action prefix used by this service.
     *
     * @return the action prefix used by this service
     */
    public static String getActionPrefix() {
        return Audio617693_PlaylistManager.ACTION_PREFIX;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // currentPlaylist is static, so it outlives this service instance; expand and save act on
        // whatever is set here.
        Audio617693_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the passed file, otherwise sets the error status
     * and broadcasts the error.
     *
     * @param playlist the playlist to save
     * @param filename the file to write the playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty file name or a null playlist fails without touching the loader; the
        // broadcast file name may then be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            // The status is set before broadcasting because broadcastError reads the status field.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field is replaced by a saving loader; onDestroy skips cancelling it while the
        // status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // This broadcast is sent only after save returns without an IOException.
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Changes the status and stores it to the preferences.
     *
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before the preference write, so broadcasts on this thread see the new
        // status even if storing fails.
        this.status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    /**
     * Broadcasts to other application parts that the playlist was saved
     * successfully.
     *
     * @param filename the filename that stores the playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(Audio617693_PlaylistManager.EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Sets a value to a status preference key.
     *
     * @param valuePK  the preference key to set
     * @param newValue the value to save
     */
    private void saveStatus(String valuePK, PlaylistStatus newValue) {
        SharedPreferences prefs = getSharedPreferences(
                Audio617693_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (null != prefEditor) {
                prefEditor.putString(valuePK, newValue.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                prefEditor.commit();
            }
        }
    }

    /**
     * Broadcasts that an error or cancellation has happened.
     *
     * @param filename   the file name to add to the broadcast, or null for
     *                   not adding it
     * @param playlistId the playlist identifier to add to the broadcast, or
     *                   null for not adding it
     */
    private void broadcastError(String filename, String playlistId) {
        // Callers must call setStatus first, since the status sent here is the field's current
        // value.
        Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        // adds the current status and, if provided, the file name and the
        // playlist identifier
        intentError.putExtra(Audio617693_PlaylistManager.EXTRA_STATUS, status.name());
        if (null != filename)
            intentError.putExtra(Audio617693_PlaylistManager.EXTRA_FILENAME, filename);
        if (null != playlistId)
            intentError.putExtra(Audio617693_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        this.localBroadcastManager.sendBroadcast(intentError);
    }

    /**
     * Returns the current (if any) loaded playlist.
     *
     * @return the current (if any) loaded playlist, or null
     */
    static Playlist getCurrentPlaylist() {
        return Audio617693_PlaylistManager.currentPlaylist;
    }

    /**
     * Checks whether the playlist manager is busy expanding.
     *
     * @param context the context within which to retrieve the preferences
     * @return true if the playlist manager is expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return (Audio617693_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the playlist manager is busy either loading or expanding.
     *
     * @param context the context within which to retrieve the preferences
     * @return true if the playlist manager is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio617693_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the playlist manager is busy either saving or expanding.
     *
     * @param context the context within which to retrieve the preferences
     * @return true if the playlist manager is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio617693_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load is cancelled on destroy unless a save is running, so a save in progress is allowed to
     * finish.
     */
    @Override
    public void onDestroy() {
        // cancels any file loading job
        if ((status != PlaylistStatus.SAVING) && (null != this.loader)
                && (this.loader.isLoading() || loader.isSaving())) {
            // The loader is cancelled by setting its state directly, the same way onStartCommand
            // does it.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancels playlist load
            // operation
        }

        // cancels any playlist expanding job
        if ((null != this.expander) && (this.expander.isRunning() || expander.isPending())) {
            this.expander.cancel(); // cancels playlist expansion operation
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (null != workIntent) {
            String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = workIntent.getStringExtra(Audio617693_PlaylistManager.EXTRA_FILENAME);
                // With no max-age extra the limit is one day; createLoadIntent passes 0 to remove
                // the limit.
                final long maxAgeMillisecs = workIntent.getLongExtra(
                        Audio617693_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        MSECS_IN_ONE_DAY);

                // Without a usable file name no load is tried and the request fails as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename,
                            maxAgeMillisecs);
                    // Cancellation is checked after loading because a CANCEL intent is handled by
                    // onStartCommand on another thread while the load runs. The checks also cover
                    // an expander left from an earlier request.
                    if (this.cancelled
                            || ((this.loader != null) && this.loader
                            .isCancelled())
                            || ((this.expander != null) && this.expander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // broadcasts the loaded playlist
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before sending, so receivers
                            // calling getCurrentPlaylist get this playlist.
                            Audio617693_PlaylistManager.currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(Audio617693_PlaylistManager.EXTRA_FILENAME,
                                    filename);
                            playlistLoadedIntent.putExtra(
                                    Audio617693_PlaylistManager.EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            this.localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                        } else {
                            // The status sent is whatever loadPlaylist left: NOT_FOUND,
                            // ERROR_LOADING or STALE.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(
                                    Audio617693_PlaylistManager.EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(
                                    Audio617693_PlaylistManager.EXTRA_FILENAME,
                                    filename);
                            this.localBroadcastManager
                                    .sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first so isExpanding and the related checks report busy for
                // the whole request.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio617693_PlaylistManager.currentPlaylist;
                if (null != playlist) {
                    Playlist expandedPlaylist = null;
                    String playlistKey = playlist.id;

                    // All four resource IDs are required; 0, the default, is not a valid resource
                    // ID.
                    final int filesResId = workIntent.getIntExtra(
                            Audio617693_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = workIntent.getIntExtra(
                            Audio617693_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = workIntent.getIntExtra(
                            Audio617693_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = workIntent.getIntExtra(
                            Audio617693_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = workIntent
                            .getStringExtra(EXTRA_FILENAME);
                    // Saving needs the save flag set to true and a file name that is not empty. A
                    // missing file name still passes this test and then ends as ERROR_SAVING in
                    // savePlaylist.
                    final boolean save = !"".equals(filename)
                            && workIntent.getBooleanExtra(
                            Audio617693_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrives before expansion starts skips building altogether.
                    if (this.cancelled) { // if a cancel request was received
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        final Resources res = getResources();
                        if (null != res) {
                            // creates an expander for the current
                            // playlist and fills it with the track data
                            // from the resources
                            this.expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.name);
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // copies the current playlist's properties
                            // to the expander
                            this.expander.description = playlist.description;
                            this.expander.author = playlist.author;
                            this.expander.genre = playlist.genre;
                            this.expander.artwork = playlist.artwork;

                            expandedPlaylist = this.expander.expand(filenames,
                                    titles,
                                    descriptions,
                                    trackTypes).build();
                        }
                    }

                    // A cancel received while tracks were being added is reported as cancelled
                    // even if a playlist was built.
                    if ((null != this.expander) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistKey);
                    } else {
                        if (null != expandedPlaylist) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            // broadcasts the expanded playlist
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the
                            // broadcast, so receivers read the expanded version.
                            Audio617693_PlaylistManager.currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent
                                    .putExtra(
                                            EXTRA_PLAYLIST_ID,
                                            expandedPlaylist.id);
                            this.localBroadcastManager
                                    .sendBroadcast(playlistExpandedIntent);

                            // The save runs after the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (save) { // saves the expanded playlist into the
                                // file named by the filename extra
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistKey);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist turns this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = workIntent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio617693_PlaylistManager.currentPlaylist,
                        filename);
            } else // ACTION_CANCEL is handled in onStartCommand
                if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Cancel is handled here because onStartCommand runs on the main thread right away, while
     * onHandleIntent would only see the intent after the running request ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag lasts for this service instance only, and it is never reset.
                this.cancelled = true;
                if (null != this.loader)
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancels playlist
                // load operation
                if (null != this.expander)
                    this.expander.cancel(); // cancels playlist expansion operation
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running.
                stopSelf(); // stops the service
            }
        }
        // The superclass still queues every intent, including CANCEL, which onHandleIntent
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
