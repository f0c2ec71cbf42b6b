/*
 * Runs a screen that lists audio tracks and drives playback through a bound AudioService and
 * per-track caching through a bound AudioCacheService. onStart binds both services and registers
 * four local broadcast receivers, and onStop undoes all of it; the receivers feed service state
 * back into the seek bar, title, buttons and list rows. The playlist is built from resource
 * arrays, or loaded and expanded by the playlist manager service, whose broadcasts replace the
 * playlist field and sync it with the service's copy. Row context menus route ringtone setting,
 * downloads, sharing and a two-dialog track-info lookup, while CacheSyncTask repairs cache states
 * in the background.
 */
package com.evravel.sabyan.mp3.offline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity showing a track list with music controls.
 */
public class Audio617692 extends AndromoActivity implements View.OnClickListener,
                                                            AudioListAdapter.ItemClickListener,
                                                            AudioListAdapter.ContextMenuListener {
    /**
     * File name handed to the playlist manager for saving and loading this screen's playlist.
     * savePlaylist, expandPlaylist, loadPlaylist and the reload intent built for download-and-play
     * all pass this same name, so they read and write one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio617692_playlist.json";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Each key must be the
     * same in both places; a key that is not found gives the Bundle default instead (null for
     * strings and parcelables, false for booleans, 0 for the scroll offset).
     */
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_LAST_BAD7_HTML = "LastBad7Html";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Only written while the info dialog is showing and its view exists; onCreate reads it with a
     * default of 0, so a dialog that was not showing reopens at the top.
     */
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Keeps a refresh spinner request that arrived before the options menu existed, so
     * onCreateOptionsMenu can start the spinner after the screen is recreated.
     */
    private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Intent extra with a playlist position to start playing. onCreate reads it only on a fresh
     * start, and refreshAdapter or the service connection plays it once and resets autoPlayTrack
     * to -1.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Registered in onStart for the five playback service actions and unregistered in onStop, so
     * it only runs while the screen is started. Every broadcast is dropped unless this screen's
     * playlist matches the service's playlist, so a service running another list leaves these
     * controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                // Not playing this playlist
                return;
            }
            if ("com.evravel.sabyan.mp3.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.STATE");
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so the service must always send
                // one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                // Preparing shows the service's now-playing text, shows the pause button because
                // the track counts as playing, and resets the position to 0:00 since no duration
                // is known yet.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    // Now the player is ready, updateControls reads duration and position from the
                    // service and starts the one-second progress updates.
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                // Paused shows the play button and makes the elapsed time blink; the other states
                // call stopBlink, which stops the timer and leaves the time visible.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                case Stopped:
                    // onStop sets seekBar to null, so it is looked up again here before the reset.
                    if (seekBar == null) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // After a stop the title is cleared, unless it already shows the no-track
                    // text, which an idle screen keeps.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    // Ignore broadcast
                    break;
                }
                // The rows show which track is playing or paused, so every state change redraws
                // the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evravel.sabyan.mp3.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same units as the seek bar maximum, which updateControls
                // takes from getDuration; a missing extra gives 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.evravel.sabyan.mp3.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.evravel.sabyan.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the no-track string. A real text that arrives
                // while the service is stopped is blanked, with the same no-track exception as the
                // Stopped case, so a stopped screen doesn't show a stale title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                         audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Stopped state takes precedence over the now playing text
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.evravel.sabyan.mp3.offline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.evravel.sabyan.mp3.offline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Errors replace the title text; a broadcast without a message leaves the
                    // title unchanged.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the five cache service actions registered in onStart. Every one first redraws the
     * list, because each row shows its track's cache state; LOADED also starts a fresh background
     * sync against the files, and ERROR shows its message as a long toast when it is not empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A cache state changed: the rows show it
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            if ("com.evravel.sabyan.mp3.offline.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded index is checked against the files
                startCacheSync();
            } else if ("com.evravel.sabyan.mp3.offline.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Audio617692.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reports the result of the SetRingtoneService run started by setRingtoneFromTrack. The type
     * extra defaults to TYPE_RINGTONE, and getRingtoneTypeLabel throws for any type other than
     * ringtone, notification or alarm, so the service must send back one of those three.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int ringtoneType = intent.getIntExtra("com.evravel.sabyan.mp3.offline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if ("com.evravel.sabyan.mp3.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(Audio617692.this, getString(R.string.sound_set, getRingtoneTypeLabel(ringtoneType)),
                               Toast.LENGTH_SHORT).show();
            }
            else if ("com.evravel.sabyan.mp3.offline.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio617692.this, getString(R.string.unable_to_set_sound, getRingtoneTypeLabel(ringtoneType)),
                               Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reacts to the playlist manager service. A loaded or expanded playlist is taken from the
     * manager's static current playlist, gets the stored shuffle and repeat modes, takes over the
     * service's current track and replaces the list contents; NOT_LOADED starts an expansion
     * instead, SAVED does nothing, and an ERROR_EXPANDING status only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evravel.sabyan.mp3.offline.Audio617692.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needToSync = true;
                // Because && binds tighter than ||, this reads: no service bound, or the service
                // holds a playlist that doesn't match ours. A bound service with no playlist at
                // all keeps needToSync true.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    // If this is a different playlist from what was
                    // passed to the service, we avoid updating the
                    // service's copy
                    needToSync = false;
                }
                // Both modes are read before playlist is replaced, because getShuffleMode and
                // getRepeatMode can fall back to the current playlist's modes when preferences are
                // unavailable.
                Playlist.RepeatMode loopMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();
                Playlist newPlaylist = Audio617692_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = playMode;
                    // syncPlaylistFromService hands the new playlist to a bound service itself,
                    // unless the service holds a different, non-matching list, regardless of
                    // needToSync.
                    syncPlaylistFromService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // savePlaylist sets the manager's current playlist to this same object before
                    // starting the save, so the file is rewritten with the modes applied above.
                    savePlaylist();
                    // Update the service's copy, so it has the latest information
                    if (needToSync) {
                        // audioService can't be null here: needToSync is false whenever it is
                        // null.
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    // Update play time display to reflect new playlist
                    updateControls();
                    // Matches what the service connection does: when the service is paused on this
                    // playlist the elapsed time goes on blinking after the controls were
                    // refreshed.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.evravel.sabyan.mp3.offline.Audio617692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the manager is asked to build one from the
                // resource arrays; its PLAYLIST_EXPANDED broadcast then comes back to this
                // receiver.
                expandPlaylist();
            } else if ("com.evravel.sabyan.mp3.offline.Audio617692.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that nothing is saved here, since
                // expandPlaylist already asks the manager to save after expanding, and
                // updateControls is not called.
                boolean needToSync = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)) {
                    // If this is a different playlist from what was
                    // passed to the service, we avoid updating the
                    // service's copy
                    needToSync = false;
                }
                Playlist.RepeatMode loopMode = getRepeatMode();
                Playlist.ShuffleMode playMode = getShuffleMode();
                Playlist newPlaylist = Audio617692_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = loopMode;
                    playlist.shuffleMode = playMode;
                    syncPlaylistFromService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needToSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                // The spinner is stopped even when the manager returned no playlist, so a failed
                // expansion doesn't leave it running.
                stopRefreshProgress();
            } else if ("com.evravel.sabyan.mp3.offline.Audio617692.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed
            } else if ("com.evravel.sabyan.mp3.offline.Audio617692.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name that PlaylistStatus doesn't have; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Derived structures
    //---------------------------------------------------------------------------------------------

    /**
     * AsyncTask to bring the cache states of the playlist items up to date.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
         * both service references from the worker thread through it.
         */
        Audio617692 activity;

        /**
         * Walks every playlist item and repairs its cache record: permanent entries lose the
         * permanent mark when their file can't be confirmed, and downloaded entries become
         * permanent when the file exists or go back to NONE when it doesn't. With a playback
         * service bound it also starts queued downloads, marks playing or streaming items that are
         * no longer current as STOPPED, and sets the selected track to STREAMING, PLAYING or
         * PAUSED. Returns TRUE when any record changed.
         */
        @Override protected Boolean doInBackground(Void... params) {
            Boolean changed;
            String itemUri;
            boolean selected, doTrack;
            boolean isCurrentPlaylist = false;
            boolean fileExists, cachingAllowed, allowDownloading;

            changed = Boolean.FALSE;
            // Without a playlist or a bound cache service nothing is checked and FALSE is
            // returned, so the list is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                cachingAllowed = ConnectionSettings.isAllowed();
                allowDownloading = ConnectionSettings.isDownloadingAllowed();
                if (activity.audioService != null) {
                    // When the service runs a different list, an empty item is compared instead of
                    // the service's current item, so no row of this list counts as selected.
                    isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Get the currently selected audio item, if any
                    AudioItem selectedItem;
                    if (isCurrentPlaylist) {
                        selectedItem = activity.audioService.getCurrentItem();
                    } else {
                        selectedItem = AudioItem.empty();
                    }
                    AudioItem item;
                    int count = activity.playlist.size();
                    // isCancelled is polled for each item, so cancel(true) from onStop or from a
                    // newer startCacheSync ends the loop early.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            boolean updateCacheState = false;
                            CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                            itemUri = item.uri;
                            selected = item.isSameAs(selectedItem);
                            // Check the cache state
                            if (activity.audioCacheService.isInCache(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // Permanent items are only verified. The file is checked when
                                // cachingAllowed is true and a file name is present; in every other
                                // case fileExists stays false and the permanent mark is dropped.
                                if (cacheItem.permanent) {
                                    // Item is marked for permanent caching
                                    fileExists = false;
                                    if (cachingAllowed && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(itemUri);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        // The cached file is gone, so drop the permanent mark
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        updateCacheState = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry whose file is present is promoted to
                                    // permanent; with no file, no file name or caching not allowed
                                    // it is reset to NONE. Both outcomes count as a change.
                                    fileExists = false;
                                    if (cachingAllowed && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(itemUri);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updateCacheState = true;
                                }
                                // Queued entries are only sent to download when downloading is
                                // allowed and the item is a downloadable, non-live source;
                                // starting a download does not mark the row as changed.
                                if (allowDownloading && cacheItem.state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.sourceType.isLiveStream()) {
                                        // Queue this uri for downloading
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheItem.state == CacheItem.CacheState.PLAYING ||
                                        cacheItem.state == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !selected)) {
                                    // This item is no longer the one being played
                                    activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    updateCacheState = true;
                                }
                            }
                            // Example: for the selected track of the service's playlist, a
                            // streaming service gives STREAMING, a local file being played gives
                            // PLAYING and a paused service gives PAUSED; a stopped service leaves
                            // the state as set above.
                            if (isCurrentPlaylist && selected) {
                                doTrack = true;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    doTrack = false;
                                }
                                if (doTrack) {
                                    // Update state of selected track
                                    activity.audioCacheService.setItemState(itemUri, newState);
                                    updateCacheState = true;
                                }
                            }
                            if (updateCacheState) {
                                changed = Boolean.TRUE;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file checks run: no item counts as
                    // selected, no queued download is started and no playing state is touched.
                    AudioItem item;
                    int count = activity.playlist.size();
                    // Loop through all items in the playlist
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            // Update the cache state, if needed
                            itemUri = item.uri;
                            if (activity.audioCacheService.isInCache(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                fileExists = false;
                                if (cacheItem.permanent) {
                                    if (cachingAllowed && activity.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(itemUri);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = Boolean.TRUE;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(itemUri);
                                        File file = new File(path);
                                        fileExists = file.exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = Boolean.TRUE;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
        /**
         * Runs on the main thread after a finished, uncancelled run. The list is redrawn only when
         * something changed; result is one of the Boolean constants returned above, so unboxing it
         * can't fail.
         */
        @Override protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        @Override protected void onCancelled() {
        }
    }

    //---------------------------------------------------------------------------------------------
    // Private constants and variables
    //---------------------------------------------------------------------------------------------

    private static boolean sFirstRun = true;
    /**
     * One static instance shared by every instance of this screen; isParentReachable asks it with
     * the MATERIAL style.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    // For storing state across configuration changes
    private boolean pendingAutoPlay;
    /**
     * -1 means no auto-play position was requested; any value from 0 up is played once and reset.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the instance is retained across a
     * configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;

    // Playlist expander
    private boolean playlistExpandable;
    /**
     * The list this screen shows. It can be replaced by the manager's playlist or, when they
     * match, by the service's own copy, so it may be the very object the service plays.
     */
    private Playlist playlist;
    /**
     * True when a refresh spinner was asked for while refreshMenuItem was still null;
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu entry is kept; onCreate sets it when the playlist is expandable
     * from its resource arrays.
     */
    private boolean needRefresh;
    private MenuItem refreshMenuItem;

    /**
     * Assumed present from onCreate on; receivers and playTrack read its adapter without checking
     * the view itself.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // For detecting screen rotation
    private int displayRotation = -1;

    // Handles background syncing of cache states
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the main thread's looper during construction, so runnables posted to it from
     * metadata callbacks change dialogs on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Set in cacheServiceConnection.onServiceConnected; null until the cache service connects, and
     * many menu actions fall back to started-service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set in serviceConnection.onServiceConnected and cleared in onDestroy; every control action
     * checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set from the bindService result in onStart, so onStop unbinds even when the connection never
     * arrived.
     */
    private boolean cacheServiceBound;
    private boolean serviceBound = false;
    /**
     * True from the start of a bind until onStop; together with serviceBound it keeps onStart and
     * playTrack from binding a second time while a connection is pending.
     */
    private boolean serviceBinding = false;

    // For adjusting the music list and music controls
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, even when no title view existed. It is saved across
     * recreation and compared with the no-track string to decide whether the title may be cleared
     * or replaced.
     */
    private String statusText;

    /**
     * -1 until onCreate reads the theme color; the share text falls back to naming this color when
     * there is nothing else to say.
     */
    int themeColor = -1;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView titleView, currentTimeView, totalTimeView;
    /**
     * The context menu group (1 ringtone, 2 notification, 3 alarm) and the playlist position
     * waiting for a permission answer; both are -1 when nothing is pending. The group value also
     * serves as the permission request code.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionArg = -1;
    private boolean blinkState = false;
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    private PlayerType playerType = PlayerType.STREAM;

    // Track information dialog
    View trackInfoView;
    /**
     * True while the info dialog (id 2) is up; its OK button and cancel clear it. It is saved so
     * the dialog's content can be restored after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    MetadataTask trackInfoTask;
    /**
     * The track whose metadata the progress dialog (id 3) is fetching; null once showTrackInfo
     * runs or the fetch is cancelled. It is saved as a parcelable, and a saved value makes
     * onCreate treat the info dialog as showing.
     */
    AudioItem pendingTrack;
    /**
     * Uri of the last live stream whose status query came back empty; isNewHtml uses it so that
     * stream is not queried again.
     */
    volatile String lastBadHtml;

    /**
     * Reused by showToast, so quick mode changes replace the visible text instead of stacking new
     * toasts.
     */
    private Toast toast = null;
    /**
     * Feature switches for the row context menu; shareInMenu instead decides whether share appears
     * in the toolbar menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInMenu = false;
    private AudioCacheControl audioCacheControl;

    //---------------------------------------------------------------------------------------------
    // Protected operations
    //---------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617692_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, ParentReachability.MATERIAL);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestSettingsPermission uses for the system write-settings
        // page. On return, a pending ringtone action moves on to the storage-permission step if
        // settings access was granted; otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionArg != -1) {
                    runWithStoragePermission(pendingPermissionCode, pendingPermissionArg);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise its key is left out and onCreate reads 0.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(SAVED_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept for a configuration change before the superclass
        // builds the retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored, so a click on a
        // row that is being removed plays nothing.
        if (position < 0) {
            return;
        }
        playTrack(position);
        Analytics.logEvent("Audio", "Play", "Audio617692");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids pick the action and item ids carry the playlist position, which
        // onContextItemSelected reads back. Entries depend on the feature switches, telephony, the
        // row's cache state and whether the row is the service's current track.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                // Cache and playback entries, as far as they apply to this track
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED ||
                                      cacheItem.state == CacheItem.CacheState.DOWNLOADING;
                // current needs both the service running this playlist and this row being the
                // playlist's current index; the audioService calls below rely on current being
                // true only when audioService is non-null.
                boolean current = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
                if (item.isDownloadable() && !item.sourceType.isLiveStream() && !downloading && !cacheItem.permanent) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading && audioCacheService != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                // Example: the current row while paused gets Resume (15) and Stop (17); while
                // playing it gets Pause (16) and Stop (17); any other row gets Play (14).
                if (current && audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else if (!current || !audioService.isPlaying()) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (current && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // For a row that is not current, restart only resets the cached playback position,
                // so it is offered there only with the cache service bound.
                if (audioService != null && (current || audioCacheService != null)) {
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                if (cacheItem.permanent) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service first so shuffle and repeat act on it. Prev and
        // next go to the service only when it runs this playlist; otherwise they move the
        // playlist's current index locally and redraw the list.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play/Resume
            if (audioService != null) {
                // Pass the current playlist to the audio service, so it can be used for shuffling or repeating
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is sent.
                intent.putExtra("com.evravel.sabyan.mp3.offline.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                intent.putExtra("com.evravel.sabyan.mp3.offline.extra.PLAYER_TYPE", 0);
                startService(intent);
                Analytics.logEvent("Audio", "Play", "Audio617692");
            }
        } else if (viewId == R.id.pause) {
            // Pause
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            // Stop
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Go to previous track
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Update the UI directly
                if (playlist != null) {
                    // Back up one track
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // Advance to next track
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Update the UI directly
                if (playlist != null) {
                    // Advance to next track
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF. Each change is stored in preferences and announced with
            // a toast.
            Playlist.ShuffleMode playMode = getShuffleMode();
            if (playMode == Playlist.ShuffleMode.SEQUENTIAL) {
                playMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playMode, getString(R.string.audio_shuffle_is_on));
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode loopMode = getRepeatMode();
            switch (loopMode) {
            case OFF:
                loopMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(loopMode, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                loopMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(loopMode, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                loopMode = Playlist.RepeatMode.OFF;
                setRepeatMode(loopMode, getString(R.string.repeat_is_off));
                break;
            default:
                // Do nothing
                break;
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Lifecycle methods
    //---------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Also becomes true when a metadata fetch was pending, so the playlist load below skips
        // the age limit while the dialog is being restored.
        boolean savedShowingTrackInfo;
        // Inflates the control bar, wires its buttons, restores saved state and then either builds
        // the playlist from resources at once or asks the manager to load it. Services are bound
        // later, in onStart.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Setup the toolbar title
        setToolbarTitle(R.string.Audio617692_activity_title);
        // Inflate the audio controls
        ViewStub audioStub = findViewById(R.id.music_controls);
        if (audioStub != null) {
            audioStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id instead of getting a new one from the
            // stub.
            audioStub.setInflatedId(View.NO_ID);
            if (audioStub.inflate() == null) {
                audioStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ColorUtils.getThemeColor(this);
        }
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD7_HTML);
            pendingTrack = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            // A pending metadata fetch means the info dialog will follow, so it counts as showing
            // for the playlist load below.
            if (pendingTrack != null) {
                savedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // The saved title is shown at once; updateControls may replace it once the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        } else {
            savedShowingTrackInfo = false;
        }
        // Check if an auto played track was requested; a recreated screen doesn't ask again
        Intent intent = getIntent();
        // Only a fresh start reads the auto-play extra, so a rotation doesn't play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
        }

        // No default auto-play of the first track is requested here; refreshAdapter and the
        // service connection only play track 0 when this is true.
        pendingAutoPlay = false;

        // Load current playlist, or create new one
        if (!Audio617692_PlaylistManager.isLoading(this)) {
            // When the manager is not already working for this screen, an expandable list is
            // loaded from its saved file and a fixed list is built here from the four resource
            // arrays. When it is busy, the flags are recomputed only on a fresh start and the
            // spinner is shown if an expansion is running.
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio617692_track_types,
                                                       R.array.Audio617692_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day is the maximum age of the saved playlist file. 0 is passed instead while
                // the info dialog is shown or about to be restored.
                loadPlaylist(!showingTrackInfo && !savedShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio617692/playlist_1063591_919833_617692";
                playlistBuilder.fromResources(this,
                        R.array.Audio617692_track_files,
                        R.array.Audio617692_track_titles,
                        R.array.Audio617692_track_descriptions,
                        R.array.Audio617692_track_types);
                playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                // The built playlist carries the stored modes and this class's name as owner;
                // refreshAdapter then attaches it to the list.
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio617692_track_types,
                                                R.array.Audio617692_track_files);
            }
            if (Audio617692_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Get initial screen orientation used to handle configuration changes
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation time is kept for telling configuration changes apart.
            displayRotation = display.getRotation();
        }
        // -1 makes applyTheme take the active tint from the toolbar theme before any swatch color
        // arrives.
        applyTheme(-1);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Show ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }
    @Override
    public void onDestroy() {
        // Cancels an unfinished metadata fetch, forgets the pending track and drops the service
        // reference before the screen goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll position, playback state and current track so restoreListIndex can
        // scroll back later.
        saveListIndex();
        retainingInstance = false;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's stored status decides: EXPANDED starts a fresh
        // expansion, SAVED reloads the file with a one-day age limit, and any other status leaves
        // the list alone.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio617692_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onStart() {
        super.onStart();
        // Check the destination for audio streams
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart or a playTrack doesn't start another bind
            // before onServiceConnected runs.
            serviceBinding = true;
            Intent intent = new Intent("com.evravel.sabyan.mp3.offline.audio.action.START", null, this,
                                       AudioService.class);
            intent.putExtra("com.evravel.sabyan.mp3.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to AudioCacheService
        if (!cacheServiceBound) {
            // Set at once, so a stop before the connection arrives still unbinds
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Set up a broadcast receiver
        if (audioServiceReceiver == null) {
            // Each receiver is created once per start and set to null in onStop, so the null
            // checks prevent double registration. All four go through LocalBroadcastManager, so
            // only broadcasts sent inside this app process arrive.
            IntentFilter intentFilter = new IntentFilter("com.evravel.sabyan.mp3.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evravel.sabyan.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evravel.sabyan.mp3.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evravel.sabyan.mp3.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evravel.sabyan.mp3.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        // And set up a second broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evravel.sabyan.mp3.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evravel.sabyan.mp3.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        // Set up a broadcast receiver for the audio cache
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evravel.sabyan.mp3.offline.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.evravel.sabyan.mp3.offline.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evravel.sabyan.mp3.offline.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.evravel.sabyan.mp3.offline.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.evravel.sabyan.mp3.offline.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        // Set up a third broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evravel.sabyan.mp3.offline.Audio617692.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evravel.sabyan.mp3.offline.Audio617692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evravel.sabyan.mp3.offline.Audio617692.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evravel.sabyan.mp3.offline.Audio617692.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evravel.sabyan.mp3.offline.Audio617692.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        // Update the audio controls
        updateControls();
    }
    @Override
    public void onStop() {
        // Reverses onStart: saves an expandable playlist, cancels the cache sync, unbinds both
        // services, unregisters the four receivers and drops cached views so they are looked up
        // again on the next start.
        super.onStop();
        // Save the playlist if not already being saved
        if (playlistExpandable && !Audio617692_PlaylistManager.isSaving(this)) {
            // Skipped while the manager is already saving, so a second save request isn't started.
            savePlaylist();
        }
        // Stop background cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from AudioCacheService
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Unbind from AudioService, also while its bind is pending
        if (serviceBound || serviceBinding) {
            // Unbinding while only serviceBinding is set covers a bind that never reached
            // onServiceConnected; audioService itself stays set until onDestroy.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unregister for audio service broadcasts
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister for ringtone broadcasts
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Unregister for audio cache broadcasts
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Unregister for playlist broadcasts
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Reset controls to force recreation later
        titleView = null;
        seekBar = null;
        // Also clears progressWhenReady, so a later menu creation doesn't restart the spinner.
        stopRefreshProgress();
    }
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means there is no background color, so the controls bar keeps its background.
        if (backgroundColor != -1) {
            // The swatch background is kept in toolbarColor and painted onto the control bar; the
            // foreground color then drives the tints.
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(foregroundColor);
    }

    //---------------------------------------------------------------------------------------------
    // Options menu
    //---------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Share stays only when shareInMenu is set; refresh stays only when needRefresh is set,
        // and a spinner asked for earlier starts now that refreshMenuItem exists.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInMenu) {
            // Get the menu item
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        // Checks the submenu entries matching the stored modes: any shuffle mode other than
        // SEQUENTIAL checks the on entry, and any repeat mode other than ONE_TRACK or ALL_TRACKS
        // checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                // Select the current shuffle mode
                Playlist.ShuffleMode playMode = getShuffleMode();
                int modeId;
                if (playMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                } else {
                    modeId = R.id.shuffle_mode_on;
                }
                item = submenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Select the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode loopMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (loopMode) {
                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;
                default:
                    // Do nothing
                    break;
                }
                item = submenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        Playlist.ShuffleMode playMode;
        Playlist.RepeatMode loopMode;
        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            // With a prepared service the text is the now-playing text plus the current item's
            // link; otherwise it is the label of the playlist's current item. An empty result
            // falls back to a line naming the theme color.
            String listening = "";
            String title;
            if (audioService != null && audioService.isPrepared()) {
                // This is the player track or stream
                title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        listening = getString(R.string.listening_to, title);
                    }
                }
                // Append the link of the current item, if it has one
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasLink()) {
                    if (listening.length() > 0) {
                        listening = listening + " ";
                    }
                    listening = listening + currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listening = trackLabel(playlist.getCurrentItem());
                }
            }
            if (listening.length() == 0) {
                listening = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listening);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            // Refresh the playlist
            saveListIndex();
            // The scroll position is saved first, so the list can return to it when the expanded
            // playlist is attached.
            expandPlaylist();
            Analytics.logEvent("Audio", "Refresh", "Audio617692");
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            // Scrolls only when this playlist is the service's and the service isn't stopped;
            // otherwise a toast says there is no current track.
            if (isCurrentPlaylistPlaying() && !audioService.isStopped() && layoutManager != null) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle entries leave handled false, so the item is also passed on to the
            // superclass.
            playMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(playMode, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            playMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(playMode, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // The repeat entries act only when a playlist exists; without one the item goes to the
            // superclass.
            if (playlist != null) {
                loopMode = Playlist.RepeatMode.OFF;
                setRepeatMode(loopMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                loopMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(loopMode, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                loopMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(loopMode, null);
                handled = true;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // itemId is the playlist position stored by onCreateItemContextMenu and the group id picks
        // the action; -1 marks entries that are not audio rows.
        int itemId = item.getItemId();
        // The item id holds the playlist position of the selected track
        if (itemId == -1) {
            // Not an audio menu item
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Groups 1 to 3 first need write-settings access (always granted before Android 6), then
        // the storage permission, before setRingtoneFromTrack runs; each step keeps the group and
        // position in the pending pair.
        case 1:
            if (ringtoneEnabled) {
                // Try to set ring tone
                if (canWriteSettings()) {
                    runWithStoragePermission(1, itemId);
                } else {
                    requestSettingsPermission(1, itemId);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                // Try to set notification
                if (canWriteSettings()) {
                    runWithStoragePermission(2, itemId);
                } else {
                    requestSettingsPermission(2, itemId);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                // Try to set alarm sound
                if (canWriteSettings()) {
                    runWithStoragePermission(3, itemId);
                } else {
                    requestSettingsPermission(3, itemId);
                }
            }
            break;
        case 4:
            if (shareEnabled) {
                intent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        String listening = trackLabel(selectedItem);
                        if (listening.length() == 0) {
                            listening = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listening);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        case 6:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    pendingTrack = selectedItem;
                    // Dialog 3 is the progress dialog; its onPrepareDialog starts the metadata
                    // fetch for pendingTrack.
                    showDialog(3);
                }
            }
            break;
        case 11:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.sourceType.isLiveStream()) {
                    // Start playing the item after it's downloaded
                    int id;
                    // A separate IdGenerator.next() value is used as the request code of each
                    // PendingIntent built below, the play intent and the reload intent.
                    id = IdGenerator.next();
                    String title = selectedItem.title;
                    // Declare the intent we'll use after downloading
                    Intent playIntent = new Intent("com.evravel.sabyan.mp3.offline.audio.action.PLAY", null, this,
                                                   AudioService.class);
                    // The play intent carries what the service needs to start the track after the
                    // download: position, player type, playlist id, manager prefix, optional title
                    // and a PendingIntent that reloads the saved playlist file.
                    playIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio617692_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.TITLE", title);
                    }
                    // Tell the AudioService how to reload the playlist
                    Intent loadIntent = Audio617692_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    // Create the pending intent to pass to the requested action
                    PendingIntent pi = PendingIntent.getService(this, id, playIntent, 0);
                    if (pi != null) {
                        if (audioCacheService != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a started-service DOWNLOAD intent with AUTOPLAY true and
                            // the play PendingIntent attached.
                            audioCacheService.startDownload(selectedItem.uri, false, true, pi);
                        } else {
                            Intent downloadIntent = new Intent("com.evravel.sabyan.mp3.offline.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.AUTOPLAY_INTENT", pi);
                            // Start audio cache service (no binding necessary)
                            startService(downloadIntent);
                         }
                        Analytics.logEvent("Audio", "Play", "Audio617692");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.sourceType.isLiveStream()) {
                    if (audioCacheService != null) {
                        // Plain download without playing; the unbound fallback sends AUTOPLAY
                        // false.
                        audioCacheService.download(selectedItem.uri);
                    } else {
                        intent = new Intent("com.evravel.sabyan.mp3.offline.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.evravel.sabyan.mp3.offline.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            // Play and Resume both go through playTrack, which starts the track at this position.
            playTrack(itemId);
            Analytics.logEvent("Audio", "Play", "Audio617692");
            break;
        case 16:
            if (audioService != null && playlist != null && isCurrentPlaylistPlaying() &&
                playlist.isCurrentIndex(itemId)) {
                // Pause and Stop only act on this playlist's current row; the start offset and
                // keep-position flag are reset before the intent is sent.
                audioService.startOffset = 0;
                audioService.setKeepPosition(false);
                // Pause playback
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case 17:
            if (audioService != null && playlist != null && isCurrentPlaylistPlaying() &&
                playlist.isCurrentIndex(itemId)) {
                audioService.startOffset = 0;
                audioService.setKeepPosition(false);
                // Stop playback
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case 18:
            if (audioService != null && playlist != null) {
                String itemUri;
                boolean updateUi;
                // The current track is sought to 0 in the service and its cached position reset;
                // any other row only has its cached position reset, and without a cache service
                // nothing changes and the list is not redrawn.
                if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(itemId)) {
                    // Rewind the currently playing track
                    updateUi = true;
                    audioService.startOffset = 0;
                    audioService.setKeepPosition(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        itemUri = playlist.getUri(itemId);
                        audioCacheService.setPlaybackPosition(itemUri, 0);
                    }
                } else {
                    // Reset the cached position
                    updateUi = false;
                    if (audioCacheService != null) {
                        itemUri = playlist.getUri(itemId);
                        audioCacheService.setPlaybackPosition(itemUri, 0);
                        updateUi = true;
                    }
                }
                if (updateUi) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    // Without a bound cache service the delete is sent as a started-service DELETE
                    // intent for the item's uri.
                    if (audioCacheService == null) {
                        intent = new Intent("com.evravel.sabyan.mp3.offline.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    //---------------------------------------------------------------------------------------------
    // Dialogs
    //---------------------------------------------------------------------------------------------

    // Called by showDialog
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info in an inflated view kept in trackInfoView, which
        // onPrepareDialog fills and onSaveInstanceState reads for the scroll offset. Dialog 3 is
        // an indeterminate progress dialog whose cancel stops the metadata task.
        Dialog dialog;
        LayoutInflater inflater;

        switch (id) {
        case 2: // Audio track info
            inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                .create();
            break;
        case 3: // Showing 'getting track info' dialog message
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            // removeDialog discards the managed dialog, so the next showDialog(3)
                            // builds it again from onCreateDialog.
                            removeDialog(3);
                        }
                    }
                });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    // Called by showDialog and removeDialog
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 each field's heading, line and text are shown only for a non-empty value,
        // and the title falls back to a no-title string. For dialog 3, preparing the dialog is
        // what starts the metadata fetch.
        super.onPrepareDialog(id, dialog);
        if (id == 2) { // Audio track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText = trackInfoTitle;
                    }
                    titleView.setText(titleText);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the content height is
                            // known; it restores trackInfoScrollY, which showTrackInfo sets to 0
                            // for a new dialog.
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // Showing 'getting track info' dialog message
            // Live streams query the stream status unless this uri failed last time, assets are
            // read through the asset manager, and other items go through FileInfoLoader. Each path
            // ends in showTrackInfo, which closes this dialog and opens dialog 2.
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.sourceType.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        StreamMetadataTask.Callback callback = new StreamMetadataTask.Callback() {
                                @Override
                                public void onStatusReceived(ShoutcastStatus status) {
                                    // Compared by identity with the shared empty instance; a null
                                    // or empty status records this stream as failed before the
                                    // dialog is shown.
                                    if (status == null || status == ShoutcastStatus.empty()) {
                                        // Remember the failing stream so it isn't queried again
                                        lastBadHtml = track.uri;
                                    }
                                    showTrackInfo(track, status);
                                }
                            };
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(track.uri);
                        return;
                    }
                    // A stream that failed last time opens the info dialog at once with empty
                    // stream status.
                    showTrackInfo(track, ShoutcastStatus.empty());
                    return;
                }
                MetadataTask.Callback callback = new MetadataTask.Callback() {
                        @Override
                        public void onMetadataReceived(String title, String artist, String album, String year) {
                            // An empty or missing title tag keeps the item's title
                            AudioItem loadedTrack = title != null && title.length() > 0 ?
                                    new AudioItem(track.uri, title, track.description, track.sourceType) : null;
                            showTrackInfo(loadedTrack != null ? loadedTrack : track, ShoutcastStatus.empty());
                        }
                    };
                if (track.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String assetPath = track.uri;
                        String playlistPath = playlist.folder;
                        if (playlistPath != null && !"".equals(playlistPath)) {
                            // Example: folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3"; a null or empty folder uses the uri alone.
                            assetPath = playlistPath + "/" + assetPath;
                        }
                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        // If the asset can't be opened, the dialog shows the item's own data;
                        // posting defers the dialog swap until after onPrepareDialog returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, ShoutcastStatus.empty());
                                    }
                                });
                        }
                        return;
                    }
                }
                FileInfoLoader fileTask = new FileInfoLoader(callback);
                trackInfoTask = fileTask;
                fileTask.execute(track.uri);
                return;
            }
            // With no pending track, as after a cancel, the progress dialog is removed on the next
            // main-thread turn.
            if (mainHandler != null) {
                mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // Custom methods
    //---------------------------------------------------------------------------------------------

    // Sets the sound once the storage permission is available
    private void runWithStoragePermission(int code, int arg) {
        // Records the action so it can resume after a permission answer. With the storage
        // permission already granted it runs the action at once and clears the pending pair;
        // otherwise it asks, first showing an explanation when the platform suggests one. The code
        // is also the request code, so onRequestPermissionsResult maps 1, 2 and 3 back to the
        // ringtone types.
        pendingPermissionCode = code;
        pendingPermissionArg = arg;
        if (ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionCode = -1;
                                    pendingPermissionArg = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionCode, set at the top of the method, serves
                                    // as the request code here.
                                    ActivityCompat.requestPermissions(Audio617692.this,
                                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingPermissionCode);
                                    break;
                                default:
                                    pendingPermissionCode = -1;
                                    pendingPermissionArg = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionArg = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission
            ActivityCompat.requestPermissions(this,
                            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            code);
            // Callback is onRequestPermissionsResult
            return;
        }
        // Permission has already been granted
        switch (code) {
        // The pending pair is cleared only on this path; the request paths above keep it for
        // onRequestPermissionsResult.
        case 1:
            setRingtoneFromTrack(arg, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtoneFromTrack(arg, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtoneFromTrack(arg, RingtoneManager.TYPE_ALARM);
            break;
        default:
            // Do nothing
            break;
        }
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Runs the pending action for the stored position when granted; an empty result array, as
        // when the request is interrupted, counts as denied. The pending pair is cleared in every
        // case, including other request codes.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromTrack(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromTrack(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromTrack(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionCode = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Checks before starting the ringtone service: external storage mounted, playlist present,
     * position valid, not a live stream, and for TYPE_RINGTONE a device with telephony. Each
     * failure shows its own toast; success starts SetRingtoneService with the item, the playlist
     * folder and the type, and SetRingtoneReceiver reports the result.
     */
    private void setRingtoneFromTrack(int playlistPosition, int ringtoneType) {
        AudioItem selectedItem = null;
        boolean ready;

        ready = false;
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this,
                               R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                if (playlist.isValidIndex(playlistPosition)) {
                    selectedItem = playlist.getItem(playlistPosition);
                }
                if (selectedItem == null) {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (selectedItem.sourceType.isLiveStream()) {
                    // Live streams can't be used as ringtones
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    ready = true;
                } else {
                    // Device without telephony can't use a ringtone
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            }
        }
        if (ready) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.evravel.sabyan.mp3.offline.SetRingtoneService.AUDIO_ITEM", selectedItem);
            intent.putExtra("com.evravel.sabyan.mp3.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.evravel.sabyan.mp3.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    private void restoreListIndex() {
        // Scrolls to the row saved by saveListIndex, or to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    // Saves the list position and the playback state
    private void saveListIndex() {
        // Uses the first completely visible row; NO_POSITION, when no row is fully visible, is
        // stored as 0. commit writes synchronously before onPause returns.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Updates the music controls from the audio service
    private void updateControls() {
        // The seek bar is looked up again on every call since onStop clears it. With no service or
        // another playlist in the service, the bar resets to an idle no-track state. Otherwise it
        // enables seeking, sets the maximum to the duration, shows position and times, starts
        // progress updates while playing and attaches a listener for drags.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            SeekBar.OnSeekBarChangeListener l;
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when the view was not yet looked up, no text was
                    // ever set, or it shows the no-track text, so an error text from the service
                    // stays visible.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Update the current time
                    int seekPos = audioService.getCurrentPosition();
                    String timeStr;
                    // -1 from the service means no position is available, shown as 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        timeStr = TimeFormat.format(seekPos);
                    } else {
                        // No seek position is available
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    // Update the total time
                    int seekDur = audioService.getDuration();
                    if (seekDur != -1) {
                        timeStr = TimeFormat.format(seekDur);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTime(timeStr);
                    // Start the periodic progress updates
                    if (audioService.isPlaying()) {
                        // progressUpdater posts itself again every second while the service is
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seek and update elapsed time while the user drags the seek bar
                l = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                        // Only user drags seek; setProgress calls from broadcasts and the updater
                        // arrive with fromUser false.
                        if (fromUser && audioService != null) {
                            // If playing, just set the position
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progressValue);
                            }
                            setCurrentTime(TimeFormat.format(progressValue));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                };
                seekBar.setOnSeekBarChangeListener(l);
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    /**
     * Runs on the main thread through seekBar.postDelayed and stops rescheduling once the service
     * is not playing, the service reference is null or the seek bar has been cleared by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                } else {
                    // A position of -1 is passed through; SeekBar clamps progress below its
                    // minimum to 0.
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }
                // Update again in one second while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Shows play or pause
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing is requested and the service runs this playlist; in
        // every other case the play button is shown.
        boolean playCurrentTrack = false;

        if (playing) {
            if (isCurrentPlaylistPlaying()) {
                playCurrentTrack = true;
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the given stream differs from the last one that failed
    private boolean isNewHtml(String html) {
        // A null uri counts as not new, so such a stream is never queried.
        return html != null && !html.equals(lastBadHtml);
    }

    // Show a confirmation prompt with OK & Cancel
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener,
                                               DialogInterface.OnCancelListener cancelListener) {
        // Both buttons go to okListener, which tells them apart by the which argument; back or a
        // touch outside goes to cancelListener.
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    // Asks the user to allow writing system settings
    private void requestSettingsPermission(int code, int arg) {
        // OK opens the system write-settings page for this package with request code 50, and
        // onActivityResult continues from there; cancel or back clears the pending pair.
        pendingPermissionCode = code;
        pendingPermissionArg = arg;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionCode = -1;
                            pendingPermissionArg = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsPermission =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsPermission.setData(Uri.parse("package:com.evravel.sabyan.mp3.offline"));
                            startActivityForResult(settingsPermission, 50);
                            break;
                        default:
                            pendingPermissionCode = -1;
                            pendingPermissionArg = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    // Check if Android prior to version 6 or permission already granted
    private boolean canWriteSettings() {
        // Write-settings access is checked only from Android 6 on; older versions grant it with
        // the install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Show a Toast if String is not empty
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    // Check if the device has telephony
    private boolean hasTelephony() {
        TelephonyManager telephony;
        telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, counts as none.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Example: title "Song" with artist "A" and album "B" gives "Song (A, B)"; with a link, a
     * space and the uri are appended. Without a title the uri alone is used, and the result is
     * always wrapped in the listening_to string.
     */
    private String trackLabel(AudioItem item) {
        String name = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean needArtist, needAlbum, needYear;
                String track, artist, album, year;
                track = item.title;
                artist = item.artist;
                album = item.album;
                year = item.year;
                needArtist = (artist != null && artist.length() > 0);
                needAlbum = (album != null && album.length() > 0);
                needYear = (year != null && year.length() > 0);
                if (needArtist || needAlbum || needYear) {
                    name = track + " (";
                    if (needArtist) {
                        name += artist;
                        if (needAlbum) {
                            name += ", " + album;
                        }
                        if (needYear) {
                            name += ", " + year;
                        }
                    } else {
                        if (needAlbum) {
                            name += album;
                            if (needYear) {
                                name += ", " + year;
                            }
                        } else if (needYear) {
                            name += year;
                        }
                    }
                    name += ")";
                } else {
                    name = track;
                }
                if (item.hasLink()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    name = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when no title view exists yet, so it can be saved and compared
        // later.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
    private void setCurrentTime(String playTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(playTime);
        }
    }
    private void stopBlink() {
        // Acts only once the time view has been looked up; after stopping, the time is left
        // visible rather than in its last blink state.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void setTotalTime(String playTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(playTime);
        }
    }
    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips the elapsed time's visibility; blinkState starts false, so the first
            // tick hides it.
            if (currentTimeView != null) {
                int visibility;
                if (blinkState) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkState = !blinkState;
            }
        }
    });

    // Tint the music controls
    private void applyTheme(int foregroundColor) {
        // -1 takes the active color from the toolbar theme. -1 is also the ARGB value 0xFFFFFFFF,
        // opaque white, so a white foreground color is handled the same way.
        if (foregroundColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeAttrs.getActiveColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeTint = foregroundColor;
        }
        // The inactive tint is derived from the active one through the toolbar theme, falling back
        // to the active tint; shuffle and repeat start with it.
        inactiveTint = activeTint;
        int toolbarTheme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, toolbarTheme), activeTint);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playMode) {
        // SHUFFLE keeps the current icon in the active tint; SEQUENTIAL and any other mode reset
        // the shuffle icon in the inactive tint.
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (playMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveTint;
                break;
            case SHUFFLE:
                color = activeTint;
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Applies the shuffle mode to both playlist copies and saves it
    private void setShuffleMode(Playlist.ShuffleMode playMode, String msg) {
        // Sets the mode on this screen's playlist and on the service's copy, which may be the same
        // object. Switching to SHUFFLE reshuffles this playlist and reshuffles the service's copy
        // only when there is no playlist here or hasSameOrder is false. The mode is stored under
        // PLAYLIST_MODE, which getShuffleMode reads first.
        if (playlist != null) {
            playlist.shuffleMode = playMode;
            if (playMode == Playlist.ShuffleMode.SHUFFLE) {
                // This reshuffles the playlist
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playMode;
            if (playMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode loopMode) {
        // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain icon and differ
        // only in tint.
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (loopMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveTint;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeTint;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = activeTint;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Applies the repeat mode and saves it
    private void setRepeatMode(Playlist.RepeatMode loopMode, String msg) {
        // The service is told directly so its copy follows even when it holds another object; the
        // mode is stored under REPEAT_MODE for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(loopMode);
        }
        if (playlist != null) {
            playlist.repeatMode = loopMode;
        }
        updateRepeatIndicator(loopMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", loopMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }


    private SharedPreferences getPrefs() {
        // Named preferences file for shuffle and repeat modes, separate from getPreferences, which
        // holds the list position and playback state.
        return getSharedPreferences("com.evravel.sabyan.mp3.offline.AudioActivity", MODE_PRIVATE);
    }
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins. Because readShufflePref supplies SEQUENTIAL for a missing
        // key, the playlist and service fallbacks only apply when no preferences object is
        // returned.
        Playlist.ShuffleMode playMode = readShufflePref();
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playMode;
    }
    // Reads the stored shuffle mode
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode playMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playModeStr = prefs.getString("PLAYLIST_MODE",
                                                 Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws for a stored name that ShuffleMode doesn't have.
            playMode = Playlist.ShuffleMode.valueOf(playModeStr);
        } else {
            playMode = null;
        }
        return playMode;
    }
    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: stored value first, with OFF supplied for a missing key,
        // then playlist, service and OFF as fallbacks.
        Playlist.RepeatMode loopMode = readRepeatPref();
        if (loopMode == null) {
            if (playlist != null) {
                loopMode = playlist.repeatMode;
            } else if (audioService != null) {
                loopMode = audioService.getRepeatMode();
            } else {
                loopMode = Playlist.RepeatMode.OFF;
            }
        }
        return loopMode;
    }
    // Reads the stored repeat mode
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode loopMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String loopModeStr = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            loopMode = Playlist.RepeatMode.valueOf(loopModeStr);
        } else {
            loopMode = null;
        }
        return loopMode;
    }
    // Whether the audio service is running this activity's playlist
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service's playlist matches this one, whatever the playback state;
        // callers check isPlaying, isPaused or isStopped separately.
        if (audioService == null || playlist == null) {
            return false;
        }
        if (playlist.matches(audioService.getPlaylist())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Text to label audio type in ring tone saved feedback
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        // Maps the three RingtoneManager types to their labels; any other value throws
        // IllegalArgumentException.
        int resId;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void savePlaylist() {
        // The manager reads the playlist from its static current slot, so the slot is set before
        // the intent starts the save.
        Intent intent = new Intent("com.evravel.sabyan.mp3.offline.Audio617692.PlaylistManager.action.SAVE", null,
                                   this, Audio617692_PlaylistManager.class);
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio617692_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void expandPlaylist() {
        // Builds an empty playlist with id, origin, modes and owner; the manager fills it from the
        // four resource arrays, saves it to the playlist file and broadcasts PLAYLIST_EXPANDED.
        // The spinner starts at once or, without a menu yet, when the menu is created.
        Intent intent = new Intent("com.evravel.sabyan.mp3.offline.Audio617692.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio617692_PlaylistManager.class);
        // Create an initial playlist for the manager to expand
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio617692/playlist_1063591_919833_617692";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        // Apply shuffle and loop mode
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio617692_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio617692_track_files);
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio617692_track_titles);
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio617692_track_descriptions);
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio617692_track_types);
        // Save the playlist after expanding
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state; a read-only mount counts as not mounted.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * maxAgeMs is the maximum age of the saved file in milliseconds, one day
     * (DateUtils.DAY_IN_MILLIS) unless 0 turns the age check off.
     */
    private void loadPlaylist(long maxAgeMs) {
        // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.evravel.sabyan.mp3.offline.Audio617692.PlaylistManager.action.LOAD", null,
                                   this, Audio617692_PlaylistManager.class);
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    private void refreshAdapter() {
        // Creates the adapter on first use and afterwards swaps its playlist, then restores the
        // scroll position and handles a pending auto-play.
        if (recyclerView == null) {
            // Not yet initialized
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                                                         R.layout.audio_list_row_audio617692));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        // Auto-play needs both a playlist and a bound service; otherwise the request waits for
        // onServiceConnected. The requested position plays only when the service is stopped, or
        // paused on another list (&& binds first), and the request is cleared either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit position, track 0 plays only when pendingAutoPlay was set;
                // onCreate clears it.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }
    // Carries the service's current track over to the new playlist and hands it to the service
    private void syncPlaylistFromService(Playlist newPlaylist) {
        // Carries the service's current track over to the new playlist. Example: the service plays
        // item X at index 3 of an older copy; if index 3 no longer holds X, X is searched in the
        // new list by item and then by uri, and the index found becomes current. The playback
        // state is copied and the new list handed to the service, unless the service runs a
        // different, non-matching list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }
    /**
     * Sets the current index and reads the track through the adapter, so the adapter must show
     * this playlist. The PLAY intent carries the position; when not bound yet, the same intent
     * binds the service and onServiceConnected refreshes the controls. titleView is cleared so
     * updateControls replaces the title.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(position);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setKeepPosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evravel.sabyan.mp3.offline.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                // serviceConnection will update controls when it connects
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    // Brings the cache states of the playlist up to date
    private void startCacheSync() {
        // The running task is cancelled before a new one starts, so at most one sync is kept in
        // cacheSyncTask.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private ServiceConnection cacheServiceConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // The binder hands out the service through its serviceReference; the shared cache
                // index is selected and merged before the first sync, so the sync reads the merged
                // records.
                LocalBinder binder = (LocalBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceReference.get();
                cacheServiceBound = true;
                // Selects the shared index "audio_cache.dat", then merges this screen's older
                // "Audio617692_cache.dat" into it and deletes that file.
                audioCacheService.selectCache("audio_cache.dat");
                audioCacheService.startMergeAndDelete("Audio617692_cache.dat");
                startCacheSync();
            }
            @Override
            public void onServiceDisconnected(ComponentName className) {
                cacheServiceBound = false;
                // audioCacheService itself is not cleared here.
                audioCacheControl = null;
            }
        };

    private ServiceConnection serviceConnection =
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                LocalBinder binder = (LocalBinder) service;
                // Refreshes the controls, resumes the blink when paused on this playlist, and
                // reconciles the two playlist copies before any auto-play.
                audioService = (AudioService) binder.serviceReference.get();
                serviceBound = true;
                updateControls();
                if (audioService != null && isCurrentPlaylistPlaying() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    // Make sure both copies of playlist are in sync
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service that already holds a non-empty matching list wins: this screen
                    // adopts the service's object so both share one state. A service with no list
                    // or an empty one gets ours; a non-matching one is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.matches(servicePlaylist)) {
                            // This is the playlist that the service is now running
                            playlist = servicePlaylist;
                            audioService.startOffset = 0;
                            audioService.setKeepPosition(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no playlist yet
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                        audioService.setKeepPosition(false);
                    }
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }
            @Override
            public void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };

    private void startRefreshProgress() {
        // Without a menu item yet, progressWhenReady records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    // Fills the track info fields from the track and its stream status
    private void fillTrackInfo(AudioItem track, ShoutcastStatus shoutcastStatus) {
        // Example: stream "A" with song title "B" gives the title "A", a blank line and "B".
        // Artist, album and year are always set empty here, so dialog 2 hides those rows.
        String shoutcastInfo;
        if (shoutcastStatus != null && shoutcastStatus != ShoutcastStatus.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (shoutcastStatus.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + lineSeparator +
                                 lineSeparator +
                                 shoutcastStatus.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }
            String status;
            // A nonzero streamStatus counts as online; the listener counts and bitrate follow on
            // separate lines.
            if (shoutcastStatus.streamStatus != 0) {
                status = getString(R.string.metadata_status_online);
            } else {
                status = getString(R.string.metadata_status_offline);
            }
            shoutcastInfo = status +
                            lineSeparator +
                            getString(R.string.metadata_current_listeners,
                                      shoutcastStatus.currentListeners, shoutcastStatus.uniqueListeners) +
                            lineSeparator +
                            getString(R.string.metadata_peak_listeners, shoutcastStatus.peakListeners) +
                            lineSeparator +
                            getString(R.string.metadata_max_listeners, shoutcastStatus.maxListeners) +
                            lineSeparator +
                            getString(R.string.metadata_bitrate, shoutcastStatus.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    private void showTrackInfo(final AudioItem track, final ShoutcastStatus shoutcastStatus) {
        // Task state is cleared at once; the dialog swap is posted to the main handler so it runs
        // on the UI thread whichever thread delivered the callback.
        trackInfoTask = null;
        pendingTrack = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        fillTrackInfo(track, shoutcastStatus);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
        }
    }
}
