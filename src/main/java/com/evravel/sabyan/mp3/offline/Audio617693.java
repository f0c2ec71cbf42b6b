/*
 * Drives a screen that lists audio tracks and controls their playback through a bound audio
 * service, alongside a second bound service that caches downloaded tracks. The playlist is built
 * at once from resource arrays, or, when expandable, loaded from and saved to a JSON file by a
 * playlist manager service that answers with local broadcasts. Each answer replaces the field
 * playlist, and the list is handed to the audio service when that service holds the same list or
 * none. Buttons, options items and a per-row context menu send intents or calls to the services,
 * while four receivers registered in onStart and removed in onStop keep the controls, rows and
 * title in step. Shuffle and repeat modes live in shared preferences and are read back on every
 * query, and a background task brings each track's cache state in line with its file and the
 * player.
 */
package com.evravel.sabyan.mp3.offline;

import android.Manifest;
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

import com.evravel.sabyan.mp3.offline.AudioService.PlaybackState;
import com.evravel.sabyan.mp3.offline.CacheItem.CacheState;
import com.evravel.sabyan.mp3.offline.Playlist.AdvanceReason;
import com.evravel.sabyan.mp3.offline.Playlist.RepeatMode;
import com.evravel.sabyan.mp3.offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click target for the control buttons and as the adapter's row-click and
 * context-menu listener, so button presses, row taps and menu entries all end in playTrack, in a
 * service call or in an intent sent to a service.
 */
public class Audio617693 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Holds the track rows. refreshList gives it an AudioListAdapter, and several paths cast the
     * adapter to that type or call notifyDataSetChanged so the rows redraw their cache and playing
     * marks.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private static boolean enabled = true;
    /**
     * Static, so one instance answers isParentReachable for every instance of this screen.
     */
    private static ParentReachability parentReachability = new ParentReachability();

    /**
     * Set only from a toolbar swatch that is not -1, and used as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means the theme color has not been resolved yet, and onCreate then looks it up.
     */
    int themeColor = -1;

    /**
     * The list shown in the rows. It can be swapped for the service's own list on connect, or for
     * a newly loaded or expanded list, so code compares lists with matches rather than by
     * reference.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheControl audioCacheControl;
    private Toast toast = null;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Reset to null by playTrack and onStop, so the next setTrackTitle looks the view up again in
     * the current layout.
     */
    private TextView trackTitleView;                // initialized when needed
    /**
     * Both tints start with the same value and are replaced by applyToolbarColor in onCreate.
     * activeTint colours the main controls and an enabled shuffle or repeat mode, and inactiveTint
     * marks a disabled mode.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and left null when no refresh action
     * is needed; the spinner methods test it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before the refresh item existed, so onCreateOptionsMenu
     * starts it later; it is saved across recreation under StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;

    /**
     * True when the track types call for a list built by the playlist manager. It chooses between
     * loading and saving through the manager and building from resource arrays, and onRestart and
     * onStop act only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the list is
     * expandable and restored from instance state otherwise.
     */
    private boolean needRefreshAction;

    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved in
     * instance state and compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;

    /**
     * True only between onServiceConnected and either a disconnect or onStop.
     */
    private boolean serviceBound = false;               // initialized to false
    private AudioService audioService;
    /**
     * Set once bindService has been called, so onStart does not bind twice and onStop still
     * unbinds before the connection callback has arrived.
     */
    private boolean bindRequested = false;              // initialized to false
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * These four flags decide which context-menu entries appear, and onContextItemSelected checks
     * them again. shareMenuVisible decides whether the toolbar share item is kept.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;

    /**
     * On connect it takes the service from the binder, refreshes the controls, restarts blinking
     * for a paused session of this list, shares the playlist with the service and then runs any
     * pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, and the checks below allow
            // audioService to be null after this line.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            updateControls();

            // A paused session of this list is shown by blinking the current-time label.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks simply receives this list, starting at offset zero with
                // no kept position.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setKeepPosition(false);
                } else if (playlist.matches(serviceList)) {
                    playlist = serviceList;
                    audioService.startOffset = 0;
                    audioService.setKeepPosition(false);
                    AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A track requested through the launch intent takes precedence over a pending
                // auto-play of track 0. Both are cleared once playback has been requested, so a
                // later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The icons are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service once it is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Binding the cache service selects the shared cache index, merges the older index that was
     * kept under this screen's name into it and deletes that older index, then starts a cache sync
     * so the rows reflect the merged states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");

            String oldCacheFileName = "Audio617693_cache.dat";
            audioCacheService.startMergeAndDelete(oldCacheFileName);

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The control object goes with the binding, while audioCacheService keeps its last
            // reference.
            audioCacheControl = null;
        }
    };

    /**
     * Flips on every blink tick. Because it starts false, the first tick hides the current time
     * and the second shows it again.
     */
    private boolean blinkState = false;

    /**
     * Runs on each timer tick, alternating the time label between visible and invisible.
     * stopBlinking stops the timer and leaves the label visible, so a stop never strands it
     * hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Each receiver is non-null only while registered: onStart creates and registers it when null,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there. The
     * metadata callbacks use it to touch dialogs and fields from wherever they were called.
     */
    private final Handler handler = new Handler();

    /**
     * Filled in onCreate from the default display, or -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * A track index to start once the service and list are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Copies the service's position into the seek bar and time label, then reposts itself one
     * second later only while the service is playing, so the loop ends on its own after a pause or
     * stop. A position of -1 means unknown: the bar gets -1 and the label reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int audioPosition = audioService.getCurrentPosition();
                if (audioPosition != -1) {
                    seekBar.setProgress(audioPosition);
                    setCurrentTime(TimeFormat.format(audioPosition));
                } else {
                    seekBar.setProgress(audioPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * At most one sync task is tracked. startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for dialog 2 and kept, so onPrepareDialog, onSaveInstanceState
     * and updateTrackInfoView can reach the scroll view and text views inside it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved only while the dialog shows, and is reset to
     * 0 each time new info is filled in.
     */
    int trackInfoScrollY;
    /**
     * The dialog's contents, saved and restored under TrackInfo-prefixed keys. A null or empty
     * field hides its section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment new info is filled in until the info dialog's OK button or a cancel.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is set before the lookup starts and cleared when a
     * result arrives or the wait is cancelled, and it is saved as GettingTrackInfo so a recreated
     * screen resumes the wait.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup. The waiting dialog's cancel and onDestroy cancel it with interruption.
     */
    MetadataTask trackInfoTask;
    /**
     * A stream address whose status is not queried again; isNewHtml compares against it. As a
     * volatile field, a write from any thread is visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for a track. The title comes first, then whichever of artist, album
     * and year are non-empty, comma separated inside parentheses, then the address when the item
     * has a link. Without a title the address is used alone. Example: title Song, artist Ann, no
     * album and year 1999 gives Song (Ann, 1999). The label is always wrapped in the listening_to
     * string before it is returned.
     */
    private String formatTrackLabel(AudioItem trackItem) {
        String title = "";
        if (trackItem != null) {
            if (trackItem.title != null && trackItem.title.length() > 0) {
                title = trackItem.title;
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of the three parts exists. The
                // branches below keep the order artist, album, year, so a lone year gives Song
                // (1999).
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // A linked item's address follows the label after one space.
                if (trackItem.hasLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += trackItem.uri;
                }
            } else {
                // No title available
                if (trackItem.uri != null && trackItem.uri.length() > 0) {
                    title = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    // For requesting permission to set ringtone
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * Stores the request so the asynchronous permission paths can resume it, then either asks for
     * storage write permission or, if it is already granted, sets the sound at once. Codes 1, 2
     * and 3 mean ringtone, notification and alarm, the same numbers as the context-menu groups,
     * and any other code does nothing. On the asking paths, the dialog below or
     * onRequestPermissionsResult clears the pending pair.
     */
    private void setTrackAsSound(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then request it again if the user agrees
                String prompt = getString(R.string.file_save_permission_request);
                // OK asks the system for the permission using pendingRequestCode, so the answer
                // reaches onRequestPermissionsResult with that same code. Cancel, or any other
                // button, drops the request.
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio617693.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                // Back or a touch outside the dialog also drops the request, so no later result
                // acts on a stale position.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showConfirmDialog(prompt, onClick, onCancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // Do not perform any action
                    break;
            }

            // Cleared after the granted path so a later permission or settings result cannot
            // replay this request.
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Needed when the system-settings write permission is missing, which canWriteSettings reports.
     * Agreeing opens the system's write-settings screen for this package with request code 50.
     * onActivityResult then checks the permission again and replays setTrackAsSound with the
     * stored code and position. Declining or cancelling drops the pending request.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // Request code 50 is the one onActivityResult watches for.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };
        showConfirmDialog(prompt, onClick, onCancel);
    }

    /**
     * Checks, in order, that storage is mounted, that a playlist exists, that the position is
     * valid, that the track is not a live stream and, for ringtones only, that the device has
     * telephony. Each failure shows a toast and returns. On success the item, the playlist folder
     * and the type go to SetRingtoneService, whose result comes back to SetRingtoneReceiver.
     */
    private void setTrackAs(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // The index is validated before getItem, so a position of -1 left by a reset reaches the
        // error toast instead of the list.
        AudioItem trackItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (trackItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (trackItem.sourceType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone is refused on devices whose phone type is NONE; notification and alarm sounds
        // are not.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.evravel.sabyan.mp3.offline.SetRingtoneService.AUDIO_ITEM", trackItem);
        intent.putExtra("com.evravel.sabyan.mp3.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.evravel.sabyan.mp3.offline.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Asks the playlist manager service to load the saved list file, passing maxAgeMs as the
     * maximum age. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.evravel.sabyan.mp3.offline.Audio617693.PlaylistManager.action.LOAD", null,
                this, Audio617693_PlaylistManager.class);
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.FILENAME", "Audio617693_playlist.json");
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * For TrackDetailsListener: shows the info of the item with the stream status it received.
     */
    static void showTrackInfo(Audio617693 owner, AudioItem trackItem, ShoutcastStatus shoutcastStatus) {
        owner.showTrackInfo(trackItem, shoutcastStatus);
    }

    /**
     * Empties the track info fields; a freshly filled info dialog starts at the top.
     */
    static void clearTrackInfo(Audio617693 owner) {
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = "";
        owner.trackInfoScrollY = 0;
    }

    /**
     * Moves the info dialog's text, if the dialog has been built, to trackInfoScrollY.
     */
    static void updateTrackInfoView(Audio617693 owner) {
        if (owner.trackInfoView != null) {
            View scrollView = owner.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, owner.trackInfoScrollY);
            }
        }
    }

    /**
     * A field left null (a tag the file doesn't carry) is stored as "", as an empty one is.
     */
    static void replaceNullTrackInfoFields(Audio617693 owner) {
        if (owner.trackInfoTitle == null) {
            owner.trackInfoTitle = "";
        }
        if (owner.trackInfoArtist == null) {
            owner.trackInfoArtist = "";
        }
        if (owner.trackInfoAlbum == null) {
            owner.trackInfoAlbum = "";
        }
        if (owner.trackInfoYear == null) {
            owner.trackInfoYear = "";
        }
        if (owner.trackInfoShoutcast == null) {
            owner.trackInfoShoutcast = "";
        }
        if (owner.trackInfoDescription == null) {
            owner.trackInfoDescription = "";
        }
    }

    /**
     * Called when a stream status lookup finishes. Task references are cleared at once, and the
     * dialog work is posted to handler so it runs on the main thread whichever thread made the
     * call. The waiting dialog is removed, the fields are filled, the scroll is reset and the info
     * dialog is shown.
     */
    private void showTrackInfo(AudioItem trackItem, ShoutcastStatus shoutcastStatus) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem item = trackItem;
            final ShoutcastStatus status = shoutcastStatus;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A status counts as present unless it is null or is the very object returned
                    // by empty(), since the test compares identity. A present status puts its song
                    // title under the item title after a blank line, and adds a five-line block:
                    // online or offline state (streamStatus non-zero means online), current and
                    // unique listeners, peak, maximum and bitrate.
                    if (status != null && status != ShoutcastStatus.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (status.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + status.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String scText = "";

                        if (status.streamStatus != 0) {
                            scText += getString(R.string.metadata_status_online);
                        } else {
                            scText += getString(R.string.metadata_status_offline);
                        }
                        scText += newline;
                        scText += getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners);
                        scText += newline;
                        scText += getString(R.string.metadata_peak_listeners, status.peakListeners);
                        scText += newline;
                        scText += getString(R.string.metadata_max_listeners, status.maxListeners);
                        scText += newline;
                        scText += getString(R.string.metadata_bitrate, status.bitrate);
                        trackInfoShoutcast = scText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // A stream has no tags, so artist, album and year are always cleared here, and
                    // only the item's description is kept.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the indicator has and only tints it active. Every other mode
     * resets the shuffle drawable and tints it inactive. Nothing happens when the layout has no
     * indicator.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, shuffling when shuffle is
     * turned on. The service list is shuffled again only when there is no screen list or its order
     * differs from the screen list after the shuffle above. The icon is then updated and the mode
     * name is stored under PLAYLIST_MODE, which getShuffleMode reads back, and a non-empty message
     * is toasted.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, so the next getShuffleMode, for example from
                // onPrepareOptionsMenu, reads the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable tinted active, ALL_TRACKS uses the plain repeat
     * drawable tinted active, and OFF or any other value uses the plain drawable tinted inactive.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first so the track that is playing follows the new mode, then the
     * screen's list, the icon and the REPEAT_MODE preference that getRepeatMode reads back.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button argument. Back or
     * a touch outside goes to onCancel instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored. Any other
     * position is played from this list and logged.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        Analytics.logEvent("Audio", "Play", "Audio617693");
    }

    /**
     * Each entry's item id carries the row position and its group id carries the action, and
     * onContextItemSelected decodes both: 6 is info, 1 to 3 are sound types, 4 is share, and 11 to
     * 19 are cache and playback actions. Entries appear only when they apply; with a null item
     * only the sound and share entries can be added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        if (trackItem != null) {
            // Cache and playback entries, as far as they apply to this track.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(trackItem.uri) : CacheItem.empty();
            // Without a bound cache service the empty cache item stands in, so no download or
            // delete entries depend on it.
            boolean downloading = cacheItem.state == CacheState.QUEUED || cacheItem.state == CacheState.DOWNLOADING;
            // True when this row is the current index of the list the service plays. It implies
            // audioService is non-null, which the calls below rely on.
            boolean currentTrack = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
            // Download entries are offered only for a downloadable, non-live track that is neither
            // being fetched nor already kept.
            if (trackItem.isDownloadable() && !trackItem.sourceType.isLiveStream() && !downloading && !cacheItem.permanent) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (downloading && audioCacheService != null) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // A paused current track gets Resume. Play appears for any other row, or for a current
            // track that is not playing, so a paused current track shows Resume but not Play.
            if (currentTrack && audioService.isPaused()) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else if (!currentTrack || !audioService.isPlaying()) {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (currentTrack && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            // Stop appears only for the current track while it is playing or paused.
            if (currentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart needs the service and either the current track, which it can seek, or a
            // cache service whose stored position it can reset.
            if (audioService != null && (currentTrack || audioCacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
            if (cacheItem.permanent) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617693_activity_title);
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

    /**
     * Code 50 returns from the write-settings screen. The permission is queried again rather than
     * read from resultCode. When it is granted and a request is pending, setTrackAsSound continues
     * with the storage check; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    setTrackAsSound(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and starts its current index, or 0 without a list. Prev
     * and next go to the service only while it plays this list; otherwise they just move this
     * list's current index and redraw the rows, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, the index sent is 0.
                    intent.putExtra("com.evravel.sabyan.mp3.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evravel.sabyan.mp3.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Analytics.logEvent("Audio", "Play", "Audio617693");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // With the service on this list, the service itself steps back, so its own shuffle
                // and repeat rules apply.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so one tap turns it off.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                RepeatMode repeatMode = getRepeatMode();
                // Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, with a
                // toast naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * The item id is the row position and the group id the action, as set in
     * onCreateItemContextMenu; an id of -1 goes to the superclass. The allowed flags are checked
     * again here. Every group handled here returns true, even when its checks left nothing to do.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // ringtone
                if (!ringtoneAllowed) {
                    break;
                }
                // With settings-write permission, setTrackAsSound goes straight on to the storage
                // permission. Without it, the settings request comes first and onActivityResult
                // resumes the chain.
                if (canWriteSettings()) {
                    setTrackAsSound(1, position);
                } else {
                    requestSettingsPermission(1, position);
                }
                break;

            case 2: // notification sound
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setTrackAsSound(2, position);
                } else {
                    requestSettingsPermission(2, position);
                }
                break;

            case 3: // alarm sound
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    setTrackAsSound(3, position);
                } else {
                    requestSettingsPermission(3, position);
                }
                break;

            case 4: // share
                if (!shareAllowed) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        String message = formatTrackLabel(trackItem);
                        // An empty label falls back to naming the theme colour.
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;

            case 6: // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        // Showing dialog 3 runs onPrepareDialog, which starts the lookup for
                        // pendingTrackItem.
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: // download and play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.sourceType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. The
                        // platform treats pending intents with the same request code and equal
                        // intents as one, so a shared code would reuse an earlier one.
                        int requestCode = IdGenerator.next();

                        String title = trackItem.title;

                        // This play request, with the track index, playlist id and manager prefix,
                        // is fired once the download ends.
                        Intent playTrackIntent = new Intent("com.evravel.sabyan.mp3.offline.audio.action.PLAY", null, this, AudioService.class);

                        playTrackIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.TRACK_INDEX", position);
                        playTrackIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.PLAYER_TYPE", 0);
                        playTrackIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.PLAYLIST_ID", playlist.id);

                        // So the audio service can get the current playlist
                        playTrackIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio617693_PlaylistManager.getActionPrefix());

                        // Set the display title
                        if (title != null && !title.isEmpty()) {
                            playTrackIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.TITLE", title);
                        }

                        // Lets the audio service reload the playlist
                        Intent loadPlaylistIntent = Audio617693_PlaylistManager.createLoadIntent(this, "Audio617693_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                        playTrackIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download starts directly. Otherwise a
                            // DOWNLOAD intent carries the address, the auto-play flag and the
                            // pending play intent to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evravel.sabyan.mp3.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            Analytics.logEvent("Audio", "Play", "Audio617693");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12: // download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.sourceType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.evravel.sabyan.mp3.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            // Play and Resume both go through playTrack, which starts the service at that index.
            case 14:
            case 15:
                playTrack(position);
                Analytics.logEvent("Audio", "Play", "Audio617693");
                break;

            case 16: // pause
                if (audioService != null && playlist != null) {
                    // Pause acts only when the row is the current track of the list the service
                    // plays. The offset and kept position are reset before the pause intent is
                    // sent.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startOffset = 0;
                        audioService.setKeepPosition(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startOffset = 0;
                        audioService.setKeepPosition(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18: // restart
                // For the playing track, the player seeks to 0 and the stored cache position is
                // reset. For any other row, only the stored position is reset, which needs the
                // cache service. The rows redraw only when something was reset.
                boolean restarted = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startOffset = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        restarted = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                            restarted = true;
                        }
                    }

                    if (restarted) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete goes to the bound cache service, or else as a DELETE intent carrying the
            // address.
            case 19: // delete cached track
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.evravel.sabyan.mp3.offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evravel.sabyan.mp3.offline.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * True for a non-null address that differs from lastBadHtml. For example, a stream whose
     * lookup failed, and was stored there, is shown next time with an empty status instead of
     * being queried again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws for any other value;
     * every caller here passes one of those three.
     */
    private String getSoundLabel(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * A preferences file named from the package, not from this class, which holds the shuffle and
     * repeat modes. List positions use getPreferences, a separate file.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(getPackageName() + ".AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF, and a stored name that is not a constant makes valueOf throw. The
     * result is null only when no preferences object is returned.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Same scheme as loadRepeatMode, with SEQUENTIAL as the default for a missing key.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * The stored preference wins. The playlist, the service and then OFF are consulted only when
     * loadRepeatMode returns null, so callers normally see the last value written by
     * setRepeatMode, or OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Below API 23 there is no per-app settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Defaults to true when no TelephonyManager is returned. A phone type of NONE, as on devices
     * without voice, makes it false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the controls and the list, restores dialog and status state, and then obtains the
     * playlist. When the manager is idle, an expandable list is requested from the file, and any
     * other list is built from resource arrays and shown at once. When the manager is busy, only
     * the flags are set and its broadcast will deliver the list. Auto-play is read from the intent
     * only on a fresh launch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio617693_activity_title);

        // The controls come from a stub. A null inflation result hides the stub so no empty space
        // remains.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedViewStub = viewStub.inflate();
            if (inflatedViewStub == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton button;

        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        trackList = findViewById(R.id.recycler);
        // Rows do not change the view's size, so adapter updates skip a full relayout.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Get the theme color
        if (themeColor == -1) {
            themeColor = ColorUtils.getThemeColor(this);
        }

        Intent intent;
        final String trackInfoKey = "TrackInfo";
        final String trackInfoTitleKey = trackInfoKey + "Title";
        final String trackInfoAlbumKey = trackInfoKey + "Album";
        final String trackInfoArtistKey = trackInfoKey + "Artist";
        final String trackInfoYearKey = trackInfoKey + "Year";
        final String trackInfoShoutcastKey = trackInfoKey + "Shoutcast";
        final String trackInfoDescriptionKey = trackInfoKey + "Description";

        boolean savedShowingTrackInfo = false;

        if (savedInstanceState != null) {
            // The key built here, ShowingTrackInfo, is the one onSaveInstanceState writes.
            savedShowingTrackInfo = savedInstanceState.getBoolean("Showing" + trackInfoKey);
            showingTrackInfo = savedShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A track whose info was still loading reopens the waiting dialog. That makes
            // savedShowingTrackInfo true, which also changes the playlist load below.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                savedShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(trackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(trackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(trackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(trackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(trackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(trackInfoDescriptionKey);
            // No saved scroll, because the dialog was not showing, gives 0.
            trackInfoScrollY = savedInstanceState.getInt(trackInfoKey + "ScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved status is shown again right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track should start automatically. A value of 0 or more is played once
            // the service is bound and the list is ready. A recreated screen doesn't ask again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;
        // Only when the manager is neither loading nor expanding does this screen start its own
        // load or build.
        if (!Audio617693_PlaylistManager.isLoadingOrExpanding(this)) {
            // Is the playlist expandable?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio617693_track_types,
                    R.array.Audio617693_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is a day, and 0 is passed while track info is being restored.
                loadPlaylist(savedShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id must match the one used in expandPlaylist so that matches treats the
                // built and the expanded lists as one list.
                builder.id = "Audio617693/playlist_1063591_919833_617693";
                builder.fromResources(this,
                        R.array.Audio617693_track_files,
                        R.array.Audio617693_track_titles,
                        R.array.Audio617693_track_descriptions,
                        R.array.Audio617693_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // While the manager is busy, a recreated screen keeps its saved flags, and a fresh one
            // computes them without starting another request.
            if (savedInstanceState == null) {
                // Is the playlist expandable?
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio617693_track_types,
                        R.array.Audio617693_track_files);
                needRefreshAction  = playlistExpandable;
            }
            // An expansion in progress shows the spinner now, or as soon as the menu exists.
            if (Audio617693_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set the audio stream as the default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Get and save the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        displayRotation  =  display != null ? display.getRotation() : -1;

        // Apply the toolbar and text colors
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs are built once per id and reused by showDialog until removeDialog discards
     * them. Their contents are therefore filled in onPrepareDialog on every show, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch (id) {
            case 2: // track info
                // Kept in a field so onPrepareDialog, onSaveInstanceState and updateTrackInfoView
                // can reach the views inside.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3: // waiting for track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait cancels the running lookup, if any, and removes the managed
                // dialog so it is not restored after a recreation.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item stays, always shown as an icon, only when shareMenuVisible is set. The
     * refresh item stays only when needRefreshAction is set, and a spinner requested before the
     * menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels any lookup with interruption, drops the service reference and stops blinking before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position first, so the rebuilt list can return to it. Shuffle items
     * leave consumed false, so the superclass is also offered them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio617693");
                consumed = true;
                break;

            case R.id.goto_current_track:
                // Scrolling needs this list to be the service's list and the service not to be
                // stopped.
                if (isCurrentPlaylistPlaying() && !audioService.isStopped() && layoutManager != null) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;

            // Prefers the prepared service's now-playing text, skipping the no_track placeholder,
            // then adds the current item's address when it has a link. Without a prepared service,
            // the current item of this list is formatted. With neither, the message names the
            // theme colour.
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message +=  audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatTrackLabel(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * The first fully visible row is saved on each pause, so refreshList can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the fields into the views, and each of
     * artist, album, year, stream status and description shows its heading, divider line and text
     * only when non-empty. For dialog 3 it starts the lookup for pendingTrackItem: a status query
     * for live streams, an asset read for packaged tracks, or a file info load otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                // A restored dialog that is no longer meant to show, or whose view was never
                // built, is left as it is.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll applies after the new text has been laid
                            // out.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;

            case 3: // waiting for track info
                final AudioItem trackItem = pendingTrackItem;
                // With no item to look up, the waiting dialog is removed on a later turn of the
                // main loop, since this code runs while it is being shown.
                if (trackItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                if (trackItem.sourceType.isLiveStream()) {
                    // A known-bad stream is not queried again; it is shown with an empty status
                    // instead.
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        // The listener shows the status and keeps a stream whose status page
                        // failed in lastBadHtml, so that stream isn't queried again.
                        StreamMetadataTask streamTask = new StreamMetadataTask(
                                new TrackDetailsListener(this, trackItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, ShoutcastStatus.empty());
                    }
                    break;
                }

                pendingTrackItem = trackItem;
                // Called when a metadata task ends. Like showTrackInfo, it clears the task fields
                // and posts the dialog work to handler. A non-empty tag title replaces the item's
                // title. Artist, album and year may be null, which onPrepareDialog treats as
                // empty.
                MetadataTask.Callback metadataCallback = new MetadataTask.Callback() {
                    @Override
                    public void onMetadataReceived(final String title, final String artist,
                                                   final String album, final String year) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (trackItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataCallback);
                    trackInfoTask = assetTask;

                    String path = trackItem.uri;
                    try {
                        String assetPath = path;
                        // A non-empty playlist folder prefixes the asset path: folder audio with
                        // address a.mp3 opens audio/a.mp3.
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                            assetPath = playlist.folder + "/" + path;
                        }
                        assetTask.execute(getAssets().openFd(assetPath));
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = trackItem.title;
                                    trackInfoDescription = trackItem.description;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                } else {
                    FileInfoLoader fileTask = new FileInfoLoader(metadataCallback);
                    trackInfoTask = fileTask;
                    fileTask.execute(trackItem.uri);
                }
                break;
        }
    }

    /**
     * Checks the submenu entry for the stored shuffle and repeat modes each time the menu is
     * prepared, so the marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleSubMenu = menuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleItem = shuffleSubMenu.findItem(
                        shuffleMode == ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatSubMenu = menuItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setTrackAsSound and set the matching sound when the first result is a
     * grant. The pending pair is cleared afterwards for every code, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * For an expandable list, the manager's stored status decides: EXPANDED starts a new
     * expansion, and SAVED reloads the file with a one-day maximum age. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio617693_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll is read from the dialog only while it shows, so a closed dialog saves no scroll
     * and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final String trackInfoKey = "TrackInfo";
        final String trackInfoTitleKey = trackInfoKey + "Title";
        final String trackInfoAlbumKey = trackInfoKey + "Album";
        final String trackInfoArtistKey = trackInfoKey + "Artist";
        final String trackInfoYearKey = trackInfoKey + "Year";
        final String trackInfoShoutcastKey = trackInfoKey + "Shoutcast";
        final String trackInfoDescriptionKey = trackInfoKey + "Description";

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(trackInfoKey + "ScrollY", trackInfoScrollY);
            }
        }
        outState.putString(trackInfoTitleKey, trackInfoTitle);
        outState.putString(trackInfoAlbumKey, trackInfoAlbum);
        outState.putString(trackInfoArtistKey, trackInfoArtist);
        outState.putString(trackInfoYearKey, trackInfoYear);
        outState.putString(trackInfoShoutcastKey, trackInfoShoutcast);
        outState.putString(trackInfoDescriptionKey, trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already bound or requested. It
     * also binds the cache service and registers the four receivers that onStop removes, then
     * refreshes the controls for whatever state the services are in.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.evravel.sabyan.mp3.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evravel.sabyan.mp3.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // Set at once, so a stop before the connection arrives still unbinds
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evravel.sabyan.mp3.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.evravel.sabyan.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evravel.sabyan.mp3.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.evravel.sabyan.mp3.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.evravel.sabyan.mp3.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evravel.sabyan.mp3.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evravel.sabyan.mp3.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evravel.sabyan.mp3.offline.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.evravel.sabyan.mp3.offline.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.evravel.sabyan.mp3.offline.AudioCache.broadcast.DELETED");
            filter.addAction("com.evravel.sabyan.mp3.offline.AudioCache.broadcast.ERROR");
            filter.addAction("com.evravel.sabyan.mp3.offline.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evravel.sabyan.mp3.offline.Audio617693.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evravel.sabyan.mp3.offline.Audio617693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evravel.sabyan.mp3.offline.Audio617693.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evravel.sabyan.mp3.offline.Audio617693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evravel.sabyan.mp3.offline.Audio617693.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateControls();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache sync, unbinds both services, unregisters every receiver, drops the cached views
     * and stops the spinner; onStart rebuilds all of these.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio617693_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // bindRequested covers a bind whose connection never arrived, which still has to be
        // unbound.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A background of -1 leaves the controls bar colour unchanged. The foreground colour is passed
     * on, where -1 triggers a lookup in the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the manager's answers. A loaded or expanded list replaces the field playlist, keeps
     * the stored modes, takes over the service's current track and redraws. NOT_LOADED starts an
     * expansion, SAVED is ignored, and ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evravel.sabyan.mp3.offline.Audio617693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so matches compares the service list with
                // the list this screen held before.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // The stored modes are reapplied to the new list, so modes read from the file do
                // not override the user's choice.
                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio617693_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    updatePlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is written back at once through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    updateControls();

                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.evravel.sabyan.mp3.offline.Audio617693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the list
                expandPlaylist();
            } else if ("com.evravel.sabyan.mp3.offline.Audio617693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // No save here: expandPlaylist asks the manager to save after expanding.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                RepeatMode oldRepeatMode = getRepeatMode();
                ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio617693_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    updatePlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.evravel.sabyan.mp3.offline.Audio617693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evravel.sabyan.mp3.offline.Audio617693.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown name. Only ERROR_EXPANDING acts, by stopping
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    private void updatePlaylistFromService(Playlist newPlaylist) {
        // Carries the service's current track and playback state over to newPlaylist, then hands
        // newPlaylist to the service. It returns early, leaving the service alone, when the
        // service is playing a list that is neither the field playlist nor the same list as
        // newPlaylist. Both callers assign newPlaylist to the field first, so the isIdentical check
        // compares against the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.beginSync();
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only when the item there is the one the
                    // service is playing. Otherwise the playing item is searched for in
                    // newPlaylist, first as an item and then by address. Example: if the service
                    // reports index 4 but is playing what sits at index 2 of the new list, 2 is
                    // used.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the lists are identical, so the new list
                // shows playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * The sound type defaults to ringtone when the broadcast lacks it. Success shows a short
     * toast, and failure a long one.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int type = intent.getIntExtra("com.evravel.sabyan.mp3.offline.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            if ("com.evravel.sabyan.mp3.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(Audio617693.this, getString(R.string.sound_set, getSoundLabel(type)), Toast.LENGTH_SHORT).show();
            } else if ("com.evravel.sabyan.mp3.offline.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio617693.this, getString(R.string.unable_to_set_sound, getSoundLabel(type)), Toast.LENGTH_LONG).show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A cache state changed: the rows show it.
            if (trackList != null && trackList.getAdapter() != null) {
                trackList.getAdapter().notifyDataSetChanged();
            }

            if ("com.evravel.sabyan.mp3.offline.AudioCache.broadcast.LOADED".equals(action)) {
                // The loaded index is checked against the files.
                startCacheSync();
            } else if ("com.evravel.sabyan.mp3.offline.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Audio617693.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service plays some other list, so another screen's session
     * never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            PlaybackState playbackState;
            String playbackStateString;

            if ("com.evravel.sabyan.mp3.offline.broadcast.STATE_CHANGED".equals(action)) {
                playbackStateString = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.STATE");
                // valueOf throws when the state extra is missing or unknown.
                playbackState = PlaybackState.valueOf(playbackStateString);
                switch (playbackState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A stop clears a real title but keeps the no_track placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A track being prepared shows its now-playing text and a reset bar, and the
                    // pause button appears before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evravel.sabyan.mp3.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.evravel.sabyan.mp3.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.evravel.sabyan.mp3.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.evravel.sabyan.mp3.offline.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    setTrackTitle(statusMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the cache files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's fields from
         * the background thread.
         */
        Audio617693 activity;

        @Override
        final protected Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isCachingAllowed = ConnectionSettings.isAllowed();
                boolean isDownloadingAllowed = ConnectionSettings.isDownloadingAllowed();

                if (activity.audioService != null) {
                    boolean isServiceList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays some other list, an empty item is used, so no track
                    // counts as current.
                    AudioItem audioItem = isServiceList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            boolean currentTrack = trackItem.isSameAs(audioItem);

                            if (activity.audioCacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A kept entry loses its permanent flag when caching is not
                                // allowed, or when its file name is empty or its file is missing.
                                if (cacheItem.permanent) {
                                    if (!isCachingAllowed || activity.audioCacheService == null ||
                                            (cacheItem.fileName == null
                                                    || cacheItem.fileName.length() == 0
                                                    || !new File(activity.audioCacheService.getFilePath(fromUri)).exists()
                                            )
                                    ) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean valid = false;
                                    if (isCachingAllowed &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File saveFile = new File(activity.audioCacheService.getFilePath(fromUri));
                                        valid = saveFile.exists();
                                    }

                                    if (valid) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                // The state comes from the item read before the changes above, so
                                // a download reset to NONE in this pass still shows its earlier
                                // state here.
                                CacheState cacheState = cacheItem.state;
                                if (isDownloadingAllowed && cacheState == CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.sourceType.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    if (!isServiceList || !currentTrack) {
                                        activity.audioCacheService.setItemState(fromUri, CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }

                            // The current track takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (isServiceList && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    CacheState cacheState = activity.audioService.isStreaming() ?
                                            CacheState.STREAMING :
                                            CacheState.PLAYING;
                                    activity.audioCacheService.setItemState(fromUri, cacheState);
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(fromUri, CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {// (audioService == null)
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && !isCancelled(); index++) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if (trackItem != null) {
                            String fromUri = trackItem.uri;
                            if (activity.audioCacheService.isInCache(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.permanent) {
                                    boolean valid = false;
                                    if (isCachingAllowed &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File saveFile = new File(activity.audioCacheService.getFilePath(fromUri));
                                        valid = saveFile.exists();
                                    }

                                    if (!valid) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean valid = false;
                                    if (isCachingAllowed &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File saveFile = new File(activity.audioCacheService.getFilePath(fromUri));
                                        valid = saveFile.exists();
                                    }

                                    if (valid) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(dataChanged);
        }

        @Override
        final protected void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean)result;
            boolean doRefresh = !isCancelled() && dataChanged != null && dataChanged.booleanValue();
            if (doRefresh) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        final protected void onCancelled() {
        }
    }

    /**
     * Cleared in onCreate and set back to false once an auto-play has been handled.
     */
    private boolean pendingAutoPlay;

    /**
     * Reuses the adapter when there is one, so only the list it holds changes. It then restores
     * the saved scroll, resyncs cache states and runs any pending auto-play.
     */
    private void refreshList() {
        // Use the existing adapter, if any
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio617693));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // The list may come after the cache index: its cache states are brought up to date.
        startCacheSync();

        // Playback starts only if the service is stopped, or is paused on a list other than this
        // one. A running or paused session on this list is never interrupted. pendingAutoPlay stays
        // set until a service and a playlist are both present.
        if (playlist != null && audioService != null) {
            // The launch index is dropped after this check even when playback was skipped, so it
            // is tried only once.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, the method ends here.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Builds an empty list with the same id as the one built in onCreate and this screen's modes,
     * and hands it to the manager as its current list. It then sends EXPAND with the resource
     * array ids and the file name, asking for a save afterwards, and shows the spinner. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evravel.sabyan.mp3.offline.Audio617693.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio617693_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio617693/playlist_1063591_919833_617693";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist newList = builder.build();
        Audio617693_PlaylistManager.setCurrentPlaylist(newList);

        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio617693_track_files);
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio617693_track_titles);
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio617693_track_descriptions);
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio617693_track_types);
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.FILENAME", "Audio617693_playlist.json");
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to 0, the top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * One Toast is reused, so rapid taps replace the text on screen instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // NO_POSITION means no row is fully visible, so the top of the list is stored instead.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        // Besides the scroll row, the list's playback state name and current index are stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // The cache states of the playlist's tracks are brought up to date.
    private void startCacheSync() {
        // The previous task is cancelled with interruption. The new one gets the activity before
        // execute, since doInBackground reads through it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * True when a service exists and its list matches this screen's list; most control updates
     * depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Looks the seek bar up again each time, since onStop drops it. With the service on this list,
     * it sets the bar and labels from the player and starts the progress loop while playing.
     * Otherwise it resets every control and the rows.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when there is no view yet, no text, or the
                    // placeholder, so an error message from the service stays on screen.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int audioPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (audioPosition != -1) {
                        seekBar.setProgress(audioPosition);
                        currentTime = TimeFormat.format(audioPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int audioDuration = audioService.getDuration();
                    String totalTime;
                    if (audioDuration != -1) {
                        totalTime = TimeFormat.format(audioDuration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop, which ends by itself once playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A drag seeks the service only while it plays this list, but the label follows
                // the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager is given this list as its current list before SAVE is sent, since the intent
     * itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evravel.sabyan.mp3.offline.Audio617693.PlaylistManager.action.SAVE", null,
                this, Audio617693_PlaylistManager.class);
        intent.putExtra("com.evravel.sabyan.mp3.offline.PlaylistManager.extra.FILENAME", "Audio617693_playlist.json");

        Audio617693_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The play button shows unless this list is the one playing, and the pause button shows
     * exactly when the play button is hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing until the time label has been found. Otherwise it stops the timer and leaves
     * the label visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The text is stored first, so statusText stays right even when the view is not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the list's current index first, so the row selection changes even without a service.
     * Playback needs an item at that adapter position and a service. If the service is not bound
     * yet, the same play intent is also used to bind, and the controls refresh on connect.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
        AudioItem audioItem = adapter != null ?
                adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setKeepPosition(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evravel.sabyan.mp3.offline.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is looked up again on the next update.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * A value of -1 takes the active colour from the toolbar theme, and any other value is used as
     * is. The inactive tint is then derived from the active one, and the play, pause, step buttons
     * and labels take the active tint while the mode indicators take the inactive one.
     */
    private void applyToolbarColor(int toolbarTitleColor) {
        if (toolbarTitleColor == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarTitleColor = ThemeAttrs.getActiveColor(ThemeAttrs.getThemedContext(this, themeId));
                activeTint = toolbarTitleColor;
            }
        } else {
            activeTint = toolbarTitleColor;
        }

        inactiveTint = activeTint;
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemedContext(this, themeId), activeTint);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeTint);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeTint);
        }
        ImageView previousView = findViewById(R.id.prev);
        if (previousView != null) {
            previousView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeTint);
        }
    }

    /**
     * If the refresh item exists, its action view becomes the progress layout and nothing is left
     * pending. Otherwise progressWhenReady is set so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        // "Activate" the refresh menu item
        boolean animate;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            animate = false;
        } else {
            animate = true;
        }
        progressWhenReady = animate;
    }

    /**
     * Also clears progressWhenReady, so a menu built later does not start a spinner for finished
     * work.
     */
    private void stopRefreshSpinner() {
        // Stop the spinner "activity"
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }
}
