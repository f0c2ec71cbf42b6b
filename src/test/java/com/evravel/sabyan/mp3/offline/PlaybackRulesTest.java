/*
 * Drives AudioService by calling onStartCommand directly with the same action intents the screens
 * send, then advances the main looper so the Robolectric MediaPlayer shadow finishes preparing.
 * Each test sets a list with setPlaylist, sends play, pause, next or previous, and checks the
 * service state, the data source of the newest player and any error broadcasts. Shared state:
 * `player` always holds the shadow of the most recently created MediaPlayer, and `errors` collects
 * error messages from local broadcasts. A cache map installed through
 * AudioCacheService.putCacheMap is cleared after each test.
 */
package com.evravel.sabyan.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 4: the rules AudioService plays by, driven with the intents the screens send.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    /**
     * Port 8765 is the port PlaylistJobsTest's ContentServer uses; remoteList builds every track
     * URI under this prefix.
     */
    private static final String URL = "http://localhost:8765/audio/";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> errors = new ArrayList<>();
    private AudioService service;
    private ShadowMediaPlayer player;

    @Before
    public void createService() {
        // Every data source reports a 3000 ms duration and takes 100 ms to prepare, so run(200) is
        // enough for one preparation to finish.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(3000, 100));
        // Overwritten on each new MediaPlayer, so assertSame and assertNotSame on `player` show
        // whether a track reused its player or got a new one.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Each ERROR broadcast adds its message to `errors`, in the order sent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.evravel.sabyan.mp3.offline.extra.ERROR_MESSAGE"));
            }
        }, new IntentFilter("com.evravel.sabyan.mp3.offline.broadcast.ERROR"));
    }

    @After
    public void dropCache() {
        // The cache map is held statically under this name, so clearing it stops one test's map
        // from reaching the next.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThenPlays() throws Exception {
        // The bundled list is saved to the same file name that the load intent below passes to the
        // manager.
        Playlist saved = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Audio617692_track_files, R.array.Audio617692_track_titles,
                R.array.Audio617692_track_descriptions, R.array.Audio617692_track_types).build();
        saved.id = "Audio617692/playlist_1063591_919833_617692";
        new Playlist.PlaylistLoader(saved).save(app, "Audio617692_playlist.json");
        // The service starts on a different list, so the play intent's PLAYLIST_ID does not match.
        service.setPlaylist(remoteList("a", "b"));

        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.evravel.sabyan.mp3.offline.extra.TRACK_INDEX", 2);
        play.putExtra("com.evravel.sabyan.mp3.offline.extra.PLAYLIST_ID", saved.id);
        play.putExtra("com.evravel.sabyan.mp3.offline.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, Audio617692_PlaylistManager.newLoadIntent(app,
                        "Audio617692_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        // For a foreign playlist id the service is expected to stay stopped and send the
        // PendingIntent, which starts the manager's load.
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isStopped());

        // The manager loads on its worker thread and hands the list over.
        final Intent load = shadowOf(app).getNextStartedService();
        final Audio617692_PlaylistManager manager = Robolectric.buildService(
                Audio617692_PlaylistManager.class, load).create().get();
        // The load runs off the main thread, as IntentService would run it.
        Thread worker = new Thread(() -> manager.onHandleIntent(load));
        worker.start();
        worker.join(5000);
        // Delivers the handover posted to the main looper and lets the 100 ms preparation
        // complete.
        run(200);
        assertEquals(saved.id, service.getPlaylist().id);
        // TRACK_INDEX 2 selects the third bundled title, "Night Tone".
        assertEquals("Night Tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndOneWithoutFileFromItsUrl() throws Exception {
        File file = new File(app.getFilesDir(), "a.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        // a: just downloaded; b: kept; c: kept, but its file is gone.
        AudioCacheMap map = new AudioCacheMap(3, null);
        for (String name : new String[] {"a", "b", "c"}) {
            // Track c's path names a file that does not exist.
            map.setPath(URL + name + ".wav", name.equals("c") ? file.getPath() + ".gone" : file.getPath());
            map.setFlag(URL + name + ".wav", !name.equals("a"));
        }
        map.setState(URL + "a.wav", CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        service.setPlaylist(remoteList("a", "b", "c"));

        // Expected sources by index: a and b play from the file, and c falls back to its URL
        // because its file is gone.
        String[] sources = {file.getPath(), file.getPath(), URL + "c.wav"};
        for (int i = 0; i < sources.length; i++) {
            play(i);
            assertEquals(DataSource.toDataSource(sources[i]), player.getDataSource());
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void aSourceThatFailsStopsWithItsErrorAndTheNextPlayWorks() {
        // setDataSource for track a's URL throws this IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "a.wav"), new IOException("refused"));
        service.setPlaylist(remoteList("a", "b"));
        play(0);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // One broadcast whose message names the track title "a".
        assertEquals("[Unable to play a]", errors.toString());
        play(1);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPauseWhilePreparingHoldsTheTrackUntilPlay() {
        service.setPlaylist(remoteList("a", "b"));
        // No looper run yet, so the player is still in its 100 ms preparation.
        send(service.getPlayAction(), 0);
        // Index -1 leaves out TRACK_INDEX.
        send(service.getPauseAction(), -1);
        run(200);
        assertTrue(service.isPaused());
        // Preparation finished but playback was held, so the state is PREPARED, not STARTED.
        assertEquals(ShadowMediaPlayer.State.PREPARED, player.getState());
        ShadowMediaPlayer prepared = player;
        play(0);
        assertSame(prepared, player);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void nextMovesOnlyTheCursorWhenStoppedAndKeepsTheLastTrackAtTheEnd() {
        Playlist list = remoteList("a", "b");
        service.setPlaylist(list);
        send(service.getNextAction(), -1);
        // While stopped, next only moves the cursor from 0 to 1 and starts no player.
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isStopped());

        play(1);
        ShadowMediaPlayer last = player;
        send(service.getNextAction(), -1);
        // At the last track, next keeps the same player and playback goes on.
        assertSame(last, player);
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        run(200);
        // Previous goes back to "a" with a newly created player.
        assertNotSame(last, player);
        assertEquals("a", service.getNowPlayingText());
    }

    //---------------------------------------------------------------------------------------------

    // Remote tracks named name.wav, titled name
    private static Playlist remoteList(String... names) {
        String[] files = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = URL + names[i] + ".wav";
            types[i] = "remote";
        }
        // new String[n] has all-null entries, so every track has a null description.
        return new Playlist.PlaylistExpander("remote", "Remote").expand(files, names,
                new String[names.length], types).build();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
        // Waits past the 100 ms preparation so the play has taken effect.
        run(200);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // Actions that take no track pass a negative index so that the extra is left out.
        if (index >= 0) {
            intent.putExtra("com.evravel.sabyan.mp3.offline.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
    }

    private void run(long ms) {
        // Advances the main looper's clock by `ms`, running every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
