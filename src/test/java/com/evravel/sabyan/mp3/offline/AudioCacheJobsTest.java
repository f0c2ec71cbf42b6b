/*
 * Drives AudioCacheService through the two list screens and through direct calls, then checks the
 * cache states, saved index files, local broadcasts and files on disk that result. Setup clears
 * the static LocalBroadcastManager instance and the service's static cache maps, binds a freshly
 * created AudioService and AudioCacheService to the application, records every cache broadcast and
 * starts a ContentServer on port 8765. Started services are not run by Robolectric on their own,
 * so drain, await and runUntilSave take each started intent and pass it to handOver, which routes
 * it to a matching service instance. Worker services are built on their first intent and kept for
 * the test, and cleanup destroys them before the cache service and the server.
 */
package com.evravel.sabyan.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evravel.sabyan.mp3.offline.ScreenStartTest.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.evravel.sabyan.mp3.offline.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Issue 5: the audio cache and downloads through the screens, then its rules. Downloads come
 * from the content server stand-in; the worker services run as the system would start them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheJobsTest {
    /**
     * Row 0 of the Audio617693 screen downloads this URI, as the tests that select an entry on row
     * 0 and then look the item up under it show.
     */
    private static final String REMOTE = "http://localhost:8765/audio/morning.wav";
    /**
     * The index that both screens select; tests read it from memory through getCacheMap and from
     * disk through savedIndex.
     */
    private static final String INDEX = "audio_cache.dat";
    /**
     * An index under the old per-screen name; opening Audio617693 merges its items into INDEX and
     * deletes it.
     */
    private static final String OLD_INDEX = "Audio617693_cache.dat";
    /**
     * Services that handOver runs as reusable workers, one instance per class; the playlist
     * managers, AudioService and AudioCacheService are matched by name before this list is tried.
     */
    private static final List<Class<? extends Service>> WORKERS = Arrays.asList(FileDownloader.class,
            AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One started instance per worker class, created on its first intent and reused, so a worker
     * keeps its state across intents within a test.
     */
    private final Map<Class<?>, Service> workers = new HashMap<>();
    /**
     * Every data source the shadow player was asked to prepare, in order; the last entry is the
     * source played most recently.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Every local broadcast of the four cache actions, in arrival order, counted by broadcasts().
     */
    private final List<Intent> cacheBroadcasts = new ArrayList<>();
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private AudioService audioService;
    private ContentServer server;
    /**
     * One increasing start id shared by every onStartCommand call that handOver makes, so no two
     * starts reuse an id.
     */
    private int startId;
    /**
     * Set by handOver when the "autoplay" PendingIntent of a finished download reaches
     * AudioService.
     */
    private boolean autoplayed;
    private boolean destroyed;

    /**
     * Order matters: the broadcast manager is reset before the services are created, so they
     * register on the new instance, and the test's receiver joins the same instance afterwards.
     */
    @Before
    public void bindServicesAndStartServer() throws Exception {
        // The local broadcast manager is a static singleton: services of earlier tests would
        // still hear this test's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        // The field is static, so set takes null as its object; the next getInstance then builds a
        // fresh manager.
        instance.setAccessible(true);
        instance.set(null, null);
        // Clears the maps of the four index names these tests select, merge from or write, so a
        // map left by an earlier test cannot leak in.
        for (String name : Arrays.asList(INDEX, OLD_INDEX, "Audio617692_cache.dat", "other.dat")) {
            AudioCacheService.putCacheMap(name, null);   // maps outlive a test in the static field
        }
        // Every source prepared lasts 3000 ms and takes 100 ms to prepare; recording it lets tests
        // see which file was actually played.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new MediaInfo(3000, 100);
        });
        // AudioService is only created, not started; onStartCommand is called by handOver for each
        // intent the app starts.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Screens that bind to AudioService by component get this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        startCacheService();
        IntentFilter filter = new IntentFilter();
        // Each action is the cache broadcast prefix plus one suffix, the same suffixes
        // broadcasts() counts.
        for (String action : Arrays.asList("ERROR", "DELETED", "ALREADY_IN_CACHE", "LOADED")) {
            filter.addAction("com.evravel.sabyan.mp3.offline.AudioCache.broadcast." + action);
        }
        // An intent's categories must all appear in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts sent with that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacheBroadcasts.add(intent);
            }
        }, filter);
        // The remote list and the download URIs of these tests point at port 8765.
        server = new ContentServer(8765);
        server.start();
    }

    @After
    public void stopWorkersAndServer() {
        // Destroys each worker that handOver built during this test.
        for (Service worker : workers.values()) {
            worker.onDestroy();
        }
        // A test that destroyed the cache service itself sets destroyed, so the controller is not
        // destroyed a second time.
        if (!destroyed) {
            cacheController.destroy();
        }
        server.stop();
    }

    //---------------------------------------------------------------------------------------------
    // Jobs through the screens
    //---------------------------------------------------------------------------------------------

    @Test
    public void downloadFromTheRowMenuIsQueuedDownloadedMarkedSavedAndShownOnTheRow() throws Exception {
        Audio617693 screen = open93();
        // Group 12 is the row's download entry: right after it is selected the item is already
        // QUEUED, before any worker has run.
        select(screen, 0, 12);
        assertEquals(CacheState.QUEUED, cache.getItem(REMOTE).state);
        // The index file appears only once the finished download has been saved, so waiting for it
        // waits for the whole job.
        await(() -> app.getFileStreamPath(INDEX).exists());

        CacheItem item = cache.getItem(REMOTE);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.permanent);
        // The download lands in the cache directory under the path the cache reports for the URI.
        File file = new File(cache.getFilePath(REMOTE));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertTrue(file.length() > 44);   // more than a WAV header
        assertEquals(CacheState.DOWNLOADED, savedIndex(INDEX).getState(REMOTE));
        // The row now offers to delete the download instead of downloading it
        assertNull(entry(screen, 0, 12));
        assertNotNull(entry(screen, 0, 19));
        // and the row shows the download
        shadowOf(Looper.getMainLooper()).idle();
        View row = screen.trackList.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.cache_state).getVisibility());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        Audio617693 screen = open93();
        // Group 11 downloads and then plays: playback starts from the cached file, while the
        // current item keeps the remote URI as its key.
        select(screen, 0, 11);
        await(() -> audioService.isPlaying());
        assertEquals(REMOTE, audioService.getCurrentItem().uri);
        assertEquals(DataSource.toDataSource(cache.getFilePath(REMOTE)), played.get(played.size() - 1));
        assertTrue(new File(cache.getFilePath(REMOTE)).exists());
    }

    @Test
    public void queuedAndRunningDownloadsAreCancelledWithTheProgressShownMeanwhile() {
        Audio617693 screen = open93();
        // The endless stream keeps the downloader busy, so the row's download waits in the queue.
        String stream = "http://localhost:8765/stream";
        cache.startDownload(stream, false, false, null);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the download notification reports progress above 0, so the stream is surely
        // running before the row's download is asked for.
        await(() -> {
            Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        select(screen, 0, 12);
        // drain runs every started intent, yet the row's download stays QUEUED behind the busy
        // stream.
        drain();
        assertEquals(CacheState.QUEUED, cache.getItem(REMOTE).state);
        // Group 13 cancels the queued download; the running stream is untouched and stays
        // DOWNLOADING.
        select(screen, 0, 13);
        await(() -> cache.getItem(REMOTE).state == CacheState.CANCELLED);
        assertEquals(CacheState.DOWNLOADING, cache.getItem(stream).state);

        // Cancelling the running download removes its partial ".part" file as well as leaving no
        // final file.
        cache.cancelDownload(stream);
        await(() -> cache.getItem(stream).state == CacheState.CANCELLED);
        assertFalse(new File(cache.getFilePath(stream) + ".part").exists());
        assertFalse(new File(cache.getFilePath(REMOTE)).exists());
    }

    @Test
    public void deletingADownloadKeepsTheItemUnflaggedAndReady() {
        Audio617693 screen = open93();
        select(screen, 0, 12);
        // The download has been recorded once the item is flagged permanent.
        await(() -> cache.getItem(REMOTE).permanent);
        String path = cache.getFilePath(REMOTE);
        // Group 19 deletes the downloaded file; the item falls back to READY with the flag
        // cleared, and the download entry is offered again.
        select(screen, 0, 19);
        await(() -> broadcasts("DELETED") == 1);
        assertFalse(new File(path).exists());
        CacheItem item = cache.getItem(REMOTE);
        assertEquals(CacheState.READY, item.state);
        assertFalse(item.permanent);
        assertNotNull(entry(screen, 0, 12));
    }

    @Test
    public void anHtmlAnswerOrADownServerMarksTheItemErrorAndBroadcastsIt() {
        Audio617693 screen = open93();
        String page = "http://localhost:8765/page.html";
        // Error counts are taken relative to this baseline, since opening the screen may already
        // have broadcast some.
        int errors = broadcasts("ERROR");
        // The server answers this path with an HTML page; the download treats that answer as an
        // error rather than saving it.
        cache.startDownload(page, false, false, null);
        await(() -> cache.getItem(page).state == CacheState.ERROR);
        assertEquals(errors + 1, broadcasts("ERROR"));
        // With the server stopped the row's download cannot connect, which also ends in ERROR, a
        // second ERROR broadcast and a toast.
        server.stop();
        select(screen, 0, 12);
        await(() -> cache.getItem(REMOTE).state == CacheState.ERROR);
        assertEquals(errors + 2, broadcasts("ERROR"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to download " + REMOTE));
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(new File(cache.getFilePath(REMOTE)).exists());
        assertNotNull(entry(screen, 0, 12));   // it can be tried again
    }

    @Test
    public void restartRewindsTheCurrentTrackAndClearsSavedPositions() {
        // Opens Audio617692, taps row 0 and lets it play 1200 ms, so the current position is past
        // 1000 ms.
        Audio617692 screen = Robolectric.buildActivity(Audio617692.class).setup().get();
        drain();
        row(screen, 0).performClick();
        drain();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        String first = audioService.getPlaylist().getItem(0).uri;
        String second = audioService.getPlaylist().getItem(1).uri;
        // Saved positions are set by hand on both tracks, so the test can see that a rewind clears
        // only its own row's position.
        cache.setPlaybackPosition(first, 1200);
        cache.setPlaybackPosition(second, 700);
        assertTrue(audioService.getCurrentPosition() >= 1000);

        // Group 18 on the playing row rewinds it below 100 ms and keeps it playing; row 1 keeps
        // its 700 until group 18 is chosen on row 1 too.
        select(screen, 0, 18);
        assertTrue(audioService.getCurrentPosition() < 100);
        assertTrue(audioService.isPlaying());
        AudioCacheMap map = AudioCacheService.getCacheMap(INDEX);
        assertEquals(0, map.getPosition(first));
        assertEquals(700, map.getPosition(second));
        select(screen, 1, 18);
        assertEquals(0, map.getPosition(second));
    }

    @Test
    public void aDownloadedTrackResumesWhereItWasLeftUntilPlayedFromTheStart() {
        Audio617693 screen = open93();
        select(screen, 0, 12);
        await(() -> cache.getItem(REMOTE).permanent);
        // Plays the downloaded track 1200 ms, then switches to row 2; switching away saves the
        // track's position in the index.
        play(screen, 0, 1200);
        play(screen, 2, 0);                     // leaving the track keeps its place
        assertTrue(AudioCacheService.getCacheMap(INDEX).getPosition(REMOTE) >= 1000);
        // Tapped again, the track resumes from its saved position, so after 200 more ms it is
        // still at 1000 ms or beyond.
        play(screen, 0, 200);
        assertTrue(audioService.getCurrentPosition() >= 1000);

        play(screen, 2, 0);
        // Group 18 clears the saved position, so the next play of row 0 starts near the beginning.
        select(screen, 0, 18);
        play(screen, 0, 200);
        assertTrue(audioService.getCurrentPosition() < 1000);
    }

    @Test
    public void afterARestartATrackWhoseFileWasDeletedIsNoLongerShownDownloaded() throws Exception {
        // Writes an index that claims a flagged, DOWNLOADED file which doesn't exist, before any
        // service loads it.
        AudioCacheMap saved = new AudioCacheMap(4, null);
        saved.setPath(REMOTE, new File(app.getFilesDir(), "deleted.wav").getPath());
        saved.setState(REMOTE, CacheState.DOWNLOADED);
        saved.setFlag(REMOTE, true);
        AudioCacheSaver.writeMap(app.getFileStreamPath(INDEX), saved);

        Audio617693 screen = open93();
        // After the index is loaded and LOADED broadcast, the missing file costs the item its
        // flag, so the row shows no cache state and offers the download again.
        await(() -> broadcasts("LOADED") > 0 && !cache.getItem(REMOTE).permanent);
        assertNotNull(entry(screen, 0, 12));
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.cache_state).getVisibility());
    }

    @Test
    public void aChangeMadeWhileTheIndexIsBeingSavedIsSavedByALaterSave() throws Exception {
        cache.selectCache(INDEX);
        cache.startDownload(REMOTE, false, false, null);
        // runUntilSave stops at the save intent that ends the download; handing it over starts
        // that save on the saver.
        handOver(runUntilSave());               // the end of the download saves the index
        // Polls the file directly rather than through await, whose drain would hand over later
        // starts too early.
        while (!app.getFileStreamPath(INDEX).exists()) {
            Thread.sleep(20);
        }
        Thread.sleep(20);
        cache.setPlaybackPosition(REMOTE, 1500);   // before that save's SAVED is in
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the cache service must save again, and only that later save can carry the
        // 1500 set meanwhile.
        cacheController.destroy();
        destroyed = true;
        // savedPosition gives -1 while the file cannot be read, so the wait simply keeps polling.
        await(() -> savedPosition(REMOTE) == 1500);
    }

    @Test
    public void theIndexSurvivesAServiceRestartAndTheOldScreenFileIsMergedOnce() throws Exception {
        // Builds an index in the old format with one READY item and writes it under the old screen
        // file name.
        AudioCacheMap old = new AudioCacheMap(4, null);
        old.setState("http://localhost:8765/audio/old.wav", CacheState.READY);
        File oldFile = app.getFileStreamPath(OLD_INDEX);
        AudioCacheSaver.writeMap(oldFile, old);
        open93();
        // The merge deletes the old file once its items are in the cache.
        await(() -> !oldFile.exists());
        assertTrue(cache.isInCache("http://localhost:8765/audio/old.wav"));

        // The service ends (and saves); the process forgets its maps; a new service loads it.
        cacheController.destroy();
        destroyed = true;
        await(() -> app.getFileStreamPath(INDEX).exists());
        // Drops the in-memory map so the next service has to load INDEX from disk.
        AudioCacheService.putCacheMap(INDEX, null);
        AudioCacheSaver.writeMap(oldFile, old);   // a stale copy is not merged again
        startCacheService();
        open93();
        // The URI is back from the saved INDEX; the rewritten old file is left in place, as the
        // merge has already happened.
        await(() -> cache.isInCache("http://localhost:8765/audio/old.wav"));
        assertTrue(oldFile.exists());
    }

    @Test
    public void cacheSyncCorrectsStaleStatesWhenTheCacheIsSelected() {
        // Track URIs of the bundled list; the map is in memory before the screen selects it.
        String first = "track01.mp3", second = "track02.mp3", third = "track03.mp3";
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setPath(first, new File(app.getFilesDir(), "gone.mp3").getPath());
        map.setFlag(first, true);
        map.setState(first, CacheState.DOWNLOADED);
        map.setState(second, CacheState.DOWNLOADED);
        map.setState(third, CacheState.PLAYING);
        // With the map already in memory, selecting INDEX uses it instead of reading the file, and
        // the sync runs over it.
        AudioCacheService.putCacheMap(INDEX, map);

        Robolectric.buildActivity(Audio617692.class).setup();
        // After the sync a PLAYING state becomes STOPPED, a DOWNLOADED item with no path becomes
        // NONE and a flagged item whose file is gone loses its flag.
        await(() -> map.getState(third) == CacheState.STOPPED);
        assertFalse(map.getItem(first).permanent);
        assertEquals(CacheState.NONE, map.getState(second));
    }

    //---------------------------------------------------------------------------------------------
    // Rules
    //---------------------------------------------------------------------------------------------

    @Test
    public void aCachedFileIsAnsweredAtOnceAndAMissingOneIsFetchedAgain() {
        cache.selectCache(INDEX);
        cache.startDownload(REMOTE, false, false, null);
        await(() -> cache.getItem(REMOTE).permanent);
        drain();
        // Asking again for a file that is on disk broadcasts ALREADY_IN_CACHE, sets READY and
        // starts no service.
        cache.startDownload(REMOTE, false, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.READY, cache.getItem(REMOTE).state);
        assertEquals(1, broadcasts("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());   // no download, no notification

        // With the file deleted, the same request is QUEUED and fetched again.
        assertTrue(new File(cache.getFilePath(REMOTE)).delete());
        cache.startDownload(REMOTE, false, false, null);
        assertEquals(CacheState.QUEUED, cache.getItem(REMOTE).state);
        await(() -> new File(cache.getFilePath(REMOTE)).exists());
    }

    @Test
    public void aDownloadAskedForBeforeTheIndexIsSelectedEndsInTheIndex() {
        // No cache is selected yet; the request is kept and ends in INDEX once INDEX is selected.
        cache.startDownload(REMOTE, false, false, null);
        cache.selectCache(INDEX);
        assertEquals(CacheState.QUEUED, cache.getItem(REMOTE).state);
        await(() -> cache.getItem(REMOTE).permanent);
        assertTrue(new File(cache.getFilePath(REMOTE)).exists());
    }

    @Test
    public void aDownloadThatEndsAfterTheCacheChangedIsRecordedInItsOwnCacheAndStillAutoplays() throws Exception {
        cache.selectCache("other.dat");
        drain();
        // The request carries a PendingIntent to AudioService with the action "autoplay", which
        // handOver only records when it fires.
        cache.startDownload(REMOTE, false, true, android.app.PendingIntent.getService(app, 1,
                new Intent("autoplay", null, app, AudioService.class), 0));
        // Takes the downloader's intent before INDEX is selected, so the download runs only after
        // the switch.
        Intent download = shadowOf(app).getNextStartedService();
        cache.selectCache(INDEX);   // before the downloader has even started
        drain();
        handOver(download);
        await(() -> autoplayed);
        // The result is written to other.dat, the cache that was selected when the request was
        // made, and not to INDEX.
        AudioCacheMap other = savedIndex("other.dat");
        assertEquals(CacheState.DOWNLOADED, other.getState(REMOTE));
        assertTrue(new File(other.getFilePath(REMOTE)).exists());
        assertFalse(cache.isInCache(REMOTE));
    }

    //---------------------------------------------------------------------------------------------

    private void startCacheService() {
        // Only create() runs: onStartCommand is called later by handOver. A new controller also
        // resets destroyed.
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        destroyed = false;
        cache = cacheController.get();
        // Screens that bind to AudioCacheService with this intent get this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    private Audio617693 open93() {
        // Waits until row 2 exists, which needs the remote list to have been loaded into the
        // screen.
        Audio617693 screen = Robolectric.buildActivity(Audio617693.class).setup().get();
        await(() -> row(screen, 2) != null);
        return screen;
    }

    // Runs the started services as the system would, and lets the main looper run.
    private void drain() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // A service handed an intent may start others, so the loop runs until none is left, idling
        // the looper after each one.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            handOver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void handOver(Intent intent) {
        // An intent without a component gets an empty name, matches no branch and is dropped.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
        // The playlist managers get a new instance per intent, whose onHandleIntent runs the work
        // right away on this thread.
        if (name.equals(Audio617693_PlaylistManager.class.getName())) {
            Robolectric.buildService(Audio617693_PlaylistManager.class).create().get().onHandleIntent(intent);
        } else if (name.equals(Audio617692_PlaylistManager.class.getName())) {
            Robolectric.buildService(Audio617692_PlaylistManager.class).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioService.class.getName())) {
            // The autoplay intent of a finished download is only recorded, not passed to
            // AudioService.
            if ("autoplay".equals(intent.getAction())) {
                autoplayed = true;
            } else {
                audioService.onStartCommand(intent, 0, ++startId);
            }
        } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
            cache.onStartCommand(intent, 0, ++startId);
        } else {
            for (Class<? extends Service> type : WORKERS) {
                if (name.equals(type.getName())) {
                    Service worker = workers.get(type);
                    if (worker == null) {
                        worker = Robolectric.buildService(type).create().get();
                        workers.put(type, worker);
                    }
                    // Each start gets the next id from the shared counter.
                    worker.onStartCommand(intent, 0, ++startId);
                }
            }
        }
    }

    private void await(BooleanSupplier condition) {
        // Ten-second deadline; each round drains started services, checks the condition, then
        // sleeps 20 ms of real time for background threads and moves the looper 20 ms on.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            drain();
            // The condition is checked after a drain, so even a condition that already holds lets
            // pending starts run once.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // A condition that never holds fails the test instead of hanging it.
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    // Runs the started services until a save of the index starts; returns that save's intent
    private Intent runUntilSave() throws InterruptedException {
        // Unlike drain, stops at the first AudioCacheSaver intent without handing it over, so the
        // caller chooses when that save runs.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // Nothing started yet: waits for background work, such as the downloader, to start
            // more.
            if (intent == null) {
                Thread.sleep(20);
            } else if (intent.getComponent().getClassName().equals(AudioCacheSaver.class.getName())) {
                return intent;
            } else {
                handOver(intent);
            }
        }
        throw new AssertionError("timed out");
    }

    // Taps the row, then lets the track play for ms
    private void play(Activity screen, int position, long ms) {
        row(screen, position).performClick();
        drain();
        // Moves the main looper ms milliseconds on, which is how playback time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int savedPosition(String key) {
        try {
            // Reads the position from the file on disk, not from the in-memory map.
            return savedIndex(INDEX).getPosition(key);
        } catch (Exception e) {
            return -1;   // not written yet
        }
    }

    private int broadcasts(String action) {
        int count = 0;
        for (Intent intent : cacheBroadcasts) {
            // Matching a dot plus the action at the end counts one of the four action names and
            // not a longer action ending in the same letters.
            if (intent.getAction().endsWith("." + action)) {
                count++;
            }
        }
        return count;
    }

    private AudioCacheMap savedIndex(String name) throws Exception {
        // Reads the file as saved, so it throws while the file is missing or cannot yet be read.
        try (FileInputStream in = new FileInputStream(app.getFileStreamPath(name))) {
            return AudioCacheMap.readFrom(in);
        }
    }

    // The row's context menu entry of the group, as a long press builds it; null if not offered.
    private static MenuItem entry(Activity screen, int position, int group) {
        // Builds the menu as a long press would, so entries the row's state hides are absent.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item of the group; the loop returns null when no item has it.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(Activity screen, int position, int group) {
        MenuItem item = entry(screen, position, group);
        // Fails the test, naming the group, when the row doesn't offer that entry.
        assertNotNull("menu group " + group, item);
        // Calls the screen's handler directly, then idles so work it posted runs before the test
        // goes on.
        screen.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
