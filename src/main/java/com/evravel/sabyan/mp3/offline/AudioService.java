package com.evravel.sabyan.mp3.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * A started and bound service that plays the tracks of one {@link Playlist} with a
 * {@link MediaPlayer}. The screens bind to it through a {@link LocalBinder}, hand it their
 * playlist, send it the actions below with startService and follow it through local broadcasts.
 * While a track plays (or is being prepared) the service runs in the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Paused, Playing, Preparing }

    private static final String PREFIX = "com.evravel.sabyan.mp3.offline.";

    // Actions. The screens bind with a ...audio.action.START intent; binding alone does all it
    // needs, so START has no branch in onStartCommand.
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    // Extras of the PLAY intent
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    // Broadcasts and their extras
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    // The screens read this extra from the intent that the notification opens.
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    // The cache index the screens select; a downloaded track in it is played from its file.
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    // The running service, for the static playlist callbacks. Set and cleared on the main thread.
    private static AudioService instance;

    /**
     * Position in milliseconds at which the next prepared track starts; used once, then 0.
     */
    public int startOffset;
    // When set, a stop keeps the current position in startOffset for the next play.
    private boolean keepPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private int playerType;

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    // A pause that arrives while the track is being prepared
    private boolean pauseWhenPrepared;

    // A PLAY for a playlist this service doesn't hold waits here until that playlist is loaded.
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;

    private LocalBroadcastManager broadcastManager;

    // ------------------------------------------------------ service functions

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Without keepPosition the next play starts at the beginning
            startOffset = keepPosition && prepared ? mediaPlayer.getCurrentPosition() : 0;
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            // At either end of a list that doesn't repeat, the current track goes on
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                changeTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                changeTrack();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        playbackState = PlaybackState.Stopped;
        if (playlist != null) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // ------------------------------------------------------ actions

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * A PLAY naming a playlist id other than the held playlist's fires the playlist's load
     * intent; the track starts when onPlaylistLoaded (or onPlaylistExpanded) delivers that list.
     */
    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        // A direct play replaces one that waits for its playlist
        pendingPlaylistId = null;
        pendingTitle = null;
        play(index);
    }

    // Plays the track at index of the held playlist; the track already loaded is resumed.
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                index = 0;
            }
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (mediaPlayer != null && playbackState != PlaybackState.Stopped &&
                AudioItem.areSame(item, currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        // A track started under shuffle begins a new order, so every other track follows once
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }
        startTrack(item);
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing && mediaPlayer != null) {
            mediaPlayer.pause();
            keepTrackPosition(mediaPlayer.getCurrentPosition());
            setState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            pauseWhenPrepared = false;
            setState(PlaybackState.Preparing);
        }
    }

    // After next/previous: a stopped service only moves its cursor, otherwise the new track plays.
    private void changeTrack() {
        if (playbackState == PlaybackState.Stopped) {
            // Redraws the rows on the screens
            setState(PlaybackState.Stopped);
        } else {
            AudioItem item = playlist.getCurrentItem();
            if (item != null) {
                startTrack(item);
            }
        }
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    // ------------------------------------------------------ player

    private void startTrack(AudioItem item) {
        releasePlayer();
        currentItem = item;
        pauseWhenPrepared = false;
        // A cached track starts where it was left
        AudioCacheMap map = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        if (startOffset == 0 && map != null && map.isInCache(item.uri)) {
            startOffset = map.getPosition(item.uri);
        }
        nowPlayingText = getTrackText(item);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            setDataSource(mediaPlayer, item);
        } catch (IOException e) {
            onPlayerError(getString(R.string.unable_to_play, nowPlayingText));
            return;
        } catch (IllegalArgumentException e) {
            onPlayerError(getString(R.string.unable_to_play, nowPlayingText));
            return;
        } catch (IllegalStateException e) {
            onPlayerError(getString(R.string.unable_to_play, nowPlayingText));
            return;
        } catch (SecurityException e) {
            onPlayerError(getString(R.string.unable_to_play, nowPlayingText));
            return;
        }
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        broadcastManager.sendBroadcast(intent);
        setState(PlaybackState.Preparing);
        intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
        mediaPlayer.prepareAsync();
    }

    /**
     * Assets are opened from the playlist's folder; any other track is played from its
     * downloaded cache file if the audio cache holds one, else from its path or URL.
     */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist != null ? playlist.folder : null;
            String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(afd);
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } finally {
                afd.close();
            }
        } else {
            String path = isLiveStream(item) ? null : getCachedFilePath(item.uri);
            player.setDataSource(path != null ? path : item.uri);
        }
    }

    // The path of the downloaded file of uri, or null when the audio cache holds none
    private static String getCachedFilePath(String uri) {
        AudioCacheMap map = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        if (map != null) {
            CacheItem cacheItem = map.getItem(uri);
            if (cacheItem.permanent || cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                String path = map.getFilePath(uri);
                if (path.length() > 0 && new File(path).exists()) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * A cached track keeps its playback position in its cache item; live streams and tracks that
     * the audio cache doesn't hold keep none.
     */
    private void keepTrackPosition(int position) {
        AudioCacheMap map = AudioCacheService.getCacheMap(AUDIO_CACHE_FILENAME);
        if (map != null && currentItem != null && !isLiveStream(currentItem) && map.isInCache(currentItem.uri)) {
            map.setPosition(currentItem.uri, position);
        }
    }

    // A track that is stopped or left keeps its position
    private void releasePlayer() {
        if (mediaPlayer != null) {
            if (prepared) {
                keepTrackPosition(mediaPlayer.getCurrentPosition());
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        prepared = true;
        if (startOffset > 0 && !isLiveStream(currentItem)) {
            mp.seekTo(startOffset);
        }
        startOffset = 0;
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist advances by its repeat and shuffle modes; when it has
     * no next track, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        // A track that played to its end starts from the beginning next time
        prepared = false;
        keepTrackPosition(0);
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            AudioItem item = playlist.getCurrentItem();
            if (item != null) {
                startTrack(item);
                return;
            }
        }
        stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mediaPlayer) {
            onPlayerError(getString(R.string.unable_to_play, nowPlayingText) + " (" + what + ", " + extra + ")");
        }
        return true;
    }

    // Stops first, so the Stopped broadcast doesn't blank the error text the screens show.
    private void onPlayerError(String message) {
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            // A paused track keeps its notification
            stopForeground(state == PlaybackState.Stopped);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    // Tapping the notification reopens the screen that owns the playlist.
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        if (playlist != null) {
            if (playlist.name != null) {
                builder.setContentText(playlist.name);
            }
            if (playlist.ownerClassName != null) {
                Intent intent = new Intent();
                intent.setClassName(this, playlist.ownerClassName);
                intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
            }
        }
        return builder.build();
    }

    private String getTrackText(AudioItem item) {
        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }
        if (pendingTitle != null) {
            return pendingTitle;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        return name != null ? name : item.uri;
    }

    private static boolean isLiveStream(AudioItem item) {
        return item != null && item.sourceType != null && item.sourceType.isLiveStream();
    }

    // ------------------------------------------------------ queries and controls

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A list that replaces another one no longer plays; the new list takes this service's state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (playlist != null && playlist != newPlaylist) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (playlist != null) {
            playlist.playbackState = playbackState;
        }
    }

    public void setKeepPosition(boolean keep) {
        keepPosition = keep;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return playbackState != PlaybackState.Stopped && isLiveStream(currentItem);
    }

    // -1 while nothing is prepared
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    // -1 while nothing is prepared, and for live streams
    public int getDuration() {
        return prepared && !isLiveStream(currentItem) ? mediaPlayer.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // ------------------------------------------------------ playlist callbacks

    /**
     * Called by the playlist managers on their worker threads; the list is handed over on the
     * main thread.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    private static void deliverPlaylist(final Playlist p) {
        if (p == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.onPlaylistArrived(p);
                }
            }
        });
    }

    // Starts the PLAY that waited for this playlist
    private void onPlaylistArrived(Playlist p) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(p.id)) {
            int index = pendingTrackIndex;
            pendingPlaylistId = null;
            setPlaylist(p);
            play(index);
            pendingTitle = null;
        }
    }
}
