/*
 * Runs the two playlist screens (Audio617692 with bundled tracks, Audio617693 with a list expanded
 * from a server) together with their playlist managers, then checks Playlist's own rules for
 * movement, shuffle, saving and expansion. Before each test the AudioService and AudioCacheService
 * binders are registered with the application shadow, so the screens can bind them. Both managers'
 * static current playlists are cleared before and after every test. Manager requests the screens
 * start are queued by Robolectric rather than run, so runManagers handles each queued intent in
 * turn and flushes the main looper between them to deliver broadcasts. A ContentServer on port
 * 8765 serves remote lists where a test needs them and is stopped afterwards.
 */
package com.evravel.sabyan.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evravel.sabyan.mp3.offline.ScreenStartTest.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Issue 3: the track list and playlists, through the screens, then the playlist rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * Action prefix for the expandable manager; EXTRA is the extras prefix its expand intent
     * reads.
     */
    private static final String M93 = "com.evravel.sabyan.mp3.offline.Audio617693.PlaylistManager.";
    private static final String EXTRA = "com.evravel.sabyan.mp3.offline.PlaylistManager.extra.";
    private static final String FILE93 = "Audio617693_playlist.json";
    /**
     * Rows expected after expansion, with "*" marking the activated first row.
     */
    private static final List<String> EXPANDED = Arrays.asList("*Morning Download", "Live Stream",
            "First Tone", "Second Tone", "Third Tone");

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;
    private AudioService audioService;

    /**
     * Robolectric creates no bound service by itself: the screens bind these two. The cache
     * service answers its own intent; every other bind gets the AudioService.
     */
    @Before
    public void bindServicesAndClearManagers() {
        // The current playlists are static, so a list left by an earlier test would otherwise show
        // up at once.
        Audio617692_PlaylistManager.setCurrentPlaylist(null);
        Audio617693_PlaylistManager.setCurrentPlaylist(null);
        Intent audioIntent = new Intent(app, AudioService.class);
        audioService = Robolectric.buildService(AudioService.class, audioIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(audioIntent));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        Service cache = Robolectric.buildService(AudioCacheService.class, cacheIntent).create().get();
        // This binding matches only the cache intent; the one registered above answers every other
        // bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
    }

    @After
    public void stopServerAndClearManagers() {
        // Null for tests that never start a server.
        if (server != null) {
            server.stop();
        }
        Audio617692_PlaylistManager.setCurrentPlaylist(null);
        Audio617693_PlaylistManager.setCurrentPlaylist(null);
    }

    //---------------------------------------------------------------------------------------------
    // Jobs through the screens
    //---------------------------------------------------------------------------------------------

    @Test
    public void bundledTracksShowInOrderWithCurrentRowMarked() {
        // setup() takes the activity through create, start and resume and makes it visible.
        Audio617692 screen = Robolectric.buildActivity(Audio617692.class).setup().get();
        assertEquals(Arrays.asList("*Morning Tone", "Evening Tone", "Night Tone"), rows(screen));
        // A long press opens that row's context menu.
        assertTrue(row(screen, 1).performLongClick());
        // The dialog is titled after the long-pressed row 1, "Evening Tone".
        assertEquals("Evening Tone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void expandableListExpandsWhenStaleSavesLoadsFreshAndRefreshes() throws Exception {
        // A saved copy older than a day is not shown: the list is expanded from the server.
        Playlist old = builder("Audio617693/playlist_1063591_919833_617693").build();
        new Playlist.PlaylistLoader(old).save(app, FILE93);
        JSONObject json = new JSONObject(readFile(FILE93));
        // Moves the saved timestamp back 2 × 86,400,000 ms (two days), past the one-day limit, so
        // the copy counts as stale.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        writeFile(FILE93, json.toString());
        server = new ContentServer(8765);
        server.start();
        Audio617693 first = Robolectric.buildActivity(Audio617693.class).setup().get();
        runManagers();
        assertEquals(EXPANDED, rows(first));
        // After expanding, the manager is expected to save the list and report SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio617693_PlaylistManager.readStatus(first));

        // Refresh expands again, with the progress on the menu item until PLAYLIST_EXPANDED.
        MenuItem refresh = menu(first).findItem(R.id.refresh);
        first.onOptionsItemSelected(refresh);
        // While the expansion runs, the refresh item shows a progress action view.
        assertNotNull(refresh.getActionView());
        runManagers();
        assertNull(refresh.getActionView());
        assertEquals(EXPANDED, rows(first));

        // The fresh saved copy is loaded without the server; a refresh then fails quietly.
        server.stop();
        // The copy saved by the expansion above is less than a day old, so this screen loads it
        // and needs no server.
        Audio617693 second = Robolectric.buildActivity(Audio617693.class).setup().get();
        runManagers();
        assertEquals(EXPANDED, rows(second));
        refresh = menu(second).findItem(R.id.refresh);
        second.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        runManagers();
        // With the server stopped, the refresh fails with ERROR_EXPANDING but keeps the rows and
        // clears the progress view.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio617693_PlaylistManager.readStatus(second));
        assertNull(refresh.getActionView());
        assertEquals(EXPANDED, rows(second));
    }

    @Test
    public void prevAndNextMoveTheMarkedRowOrToastWithoutPlaylist() {
        Audio617692 screen = Robolectric.buildActivity(Audio617692.class).setup().get();
        // The service holds a different list, yet the buttons are expected to move this screen's
        // marked row.
        audioService.setPlaylist(builder("another screen's list").build());
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.prev).performClick();
        // Starting at row 0: next to 1, next to 2, prev back to 1, so "Evening Tone" is marked.
        assertEquals(Arrays.asList("Morning Tone", "*Evening Tone", "Night Tone"), rows(screen));

        // The expandable screen has no playlist until its manager answers.
        Audio617693 waiting = Robolectric.buildActivity(Audio617693.class).setup().get();
        waiting.findViewById(R.id.next).performClick();
        // Audio617693's manager has not been run, so the screen has no list yet and shows this
        // toast.
        assertEquals(waiting.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatModesAreShownSavedAndSurviveRestart() {
        // The controller is kept so this screen can be destroyed before the restart below.
        ActivityController<Audio617692> controller = Robolectric.buildActivity(Audio617692.class).setup();
        Audio617692 screen = controller.get();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        // The tint before shuffle is turned on, used to show the indicator changed.
        Object offTint = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(offTint, shuffle.getColorFilter());
        // The mode is stored under PLAYLIST_MODE in the AudioActivity preferences, which the
        // restarted screen reads back.
        assertEquals("SHUFFLE", modePrefs().getString("PLAYLIST_MODE", null));
        // The service shares the screen's list, which now plays in a shuffled order.
        assertFalse(audioService.getPlaylist().hasSameOrder(new Playlist.PlaylistBuilder(app)
                .fromResources(app, R.array.Audio617692_track_files, R.array.Audio617692_track_titles,
                        R.array.Audio617692_track_descriptions, R.array.Audio617692_track_types).build()));

        // Starting from OFF, each click steps ONE_TRACK, ALL_TRACKS, OFF; ALL_TRACKS and OFF
        // expect the same icon.
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < modes.length; i++) {
            repeat.performClick();
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(modes[i], modePrefs().getString("REPEAT_MODE", null));
        }

        // The submenu sets a mode the same way, and a restarted screen shows both modes.
        screen.onOptionsItemSelected(menu(screen).findItem(R.id.repeat_mode_single));
        // The screen is fully destroyed, so the restarted one can get its modes only from the
        // preferences.
        controller.pause().stop().destroy();
        Audio617692 restarted = Robolectric.buildActivity(Audio617692.class).setup().get();
        Menu menu = menu(restarted);
        // Sets the checked states from the stored modes: shuffle from the earlier click, repeat
        // single from the submenu.
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageButton) restarted
                .findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void managerStatusRoundTripsAndCancelStopsLoadAndRunningExpansion() throws Exception {
        // A server that accepts and never answers keeps the expansion running.
        try (ServerSocket silent = new ServerSocket(8765, 5, InetAddress.getLoopbackAddress())) {
            // Caps accept at 10 s so the test fails rather than hangs if the expander never
            // connects.
            silent.setSoTimeout(10000);
            final Audio617693_PlaylistManager manager = newManager93();
            Audio617693_PlaylistManager.setCurrentPlaylist(builder("x").build());
            final Intent expand = expandIntent93();
            // The expansion blocks on the socket, so it runs on its own thread while the main
            // thread cancels it.
            Thread worker = new Thread(() -> manager.onHandleIntent(expand));
            worker.start();
            // accept returns once the expander has connected, so the expansion is known to be
            // running during the checks.
            try (Socket fetch = silent.accept()) {
                assertTrue(Audio617693_PlaylistManager.isExpanding(app));
                assertTrue(Audio617693_PlaylistManager.isLoadingOrExpanding(app));
                assertTrue(Audio617693_PlaylistManager.isSavingOrExpanding(app));
                // The cancel arrives through onStartCommand while onHandleIntent is still blocked
                // on the worker thread.
                manager.onStartCommand(new Intent(M93 + "action.CANCEL"), 0, 1);
                worker.join(5000);
            }
            // The cancel must end the blocked expansion within the 5 s join.
            assertFalse(worker.isAlive());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio617693_PlaylistManager.readStatus(app));
        }

        // A load after a cancel is dropped.
        Audio617693_PlaylistManager manager = newManager93();
        // A cancel sent before a load is expected to make the later load end as CANCELLED_LOADING.
        manager.onStartCommand(new Intent(M93 + "action.CANCEL"), 0, 2);
        manager.onHandleIntent(Audio617693_PlaylistManager.createLoadIntent(app, FILE93));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio617693_PlaylistManager.readStatus(app));
        // Once dropped, the load no longer counts as loading.
        assertFalse(Audio617693_PlaylistManager.isLoadingOrExpanding(app));
    }

    //---------------------------------------------------------------------------------------------
    // Playlist rules
    //---------------------------------------------------------------------------------------------

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // A track's end under each repeat mode is PlaybackJobsTest's; previous() before the first
        // track wraps only in ALL_TRACKS mode, and an empty list has no track to move to.
        Playlist p = threeTracks();
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        // In ALL_TRACKS mode, previous from index 0 wraps to index 2, the last of three.
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        // In OFF mode previous at the first track returns false and leaves the index at 0.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        Playlist empty = builder("e").build();
        // An empty list has no track to move to, so next and previous both return false.
        assertFalse(empty.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.previous());
    }

    @Test
    public void shuffleModeVisitsEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist.PlaylistBuilder b = builder("s");
        for (int i = 0; i < 6; i++) {
            // Six FILE items, t0 to t5.
            b.items.add(new AudioItem("t" + i, "T" + i, null, AudioItem.SourceType.FILE));
        }
        // As the screens do for a loaded or expanded list: only the field is set.
        Playlist p = b.build();
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> visited = new ArrayList<>();
        visited.add(p.getCurrentIndex());
        // next returns false once every track has been played, which ends the loop.
        while (p.next(Playlist.AdvanceReason.MANUAL)) {
            visited.add(p.getCurrentIndex());
        }
        // Six distinct indices and six visits together mean each track came up exactly once.
        assertEquals(6, new java.util.HashSet<>(visited).size());
        assertEquals(6, visited.size());
        assertEquals(3, (int) visited.get(0));
        // A fresh build from the same builder keeps the insertion order, so the shuffled list's
        // order must differ from it.
        assertFalse(p.hasSameOrder(b.build()));
    }

    @Test
    public void loaderRoundTripsAndReportsMissingOrBrokenFiles() throws Exception {
        Playlist p = threeTracks();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        p.next(Playlist.AdvanceReason.MANUAL);
        // A field set after building, to check that the loader saves and restores it.
        p.getItem(2).artist = "Artist";
        new Playlist.PlaylistLoader(p).save(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        Playlist loaded = loader.getPlaylist(app);
        assertTrue(loaded.isIdentical(p));
        assertEquals("Artist", loaded.getItem(2).artist);
        // The saved timestamp must be within 60,000 ms of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000L);

        try {
            new Playlist.PlaylistLoader().load(app, "missing.json");
            // Reached only if load returns without throwing for the missing file.
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
            // the managers report NOT_FOUND
        }
        // Unterminated JSON: load is expected not to throw and to mark the loader failed, with no
        // playlist.
        writeFile("broken.json", "{\"items\": 3");
        loader = new Playlist.PlaylistLoader();
        loader.load(app, "broken.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.getPlaylist(app));
    }

    @Test
    public void expanderTurnsRemotePlaylistIntoTracksAndHonoursCancel() {
        server = new ContentServer(8765);
        server.start();
        // A stream entry and a playlist entry that the expander fetches from the server.
        String[] files = {"http://localhost:8765/stream", "http://localhost:8765/playlist.m3u"};
        String[] titles = {"Live", "List"};
        String[] descriptions = {"", "From the list"};
        String[] types = {"stream", "playlist"};
        Playlist p = new Playlist.PlaylistExpander("id", "name").expand(files, titles, descriptions, types).build();
        // The stream stays one item and the playlist entry becomes three tracks, giving four
        // items.
        assertEquals(4, p.size());
        AudioItem first = p.getItem(1);
        assertEquals("First Tone", first.title);
        assertEquals("http://localhost:8765/audio/first.wav", first.uri);
        // A track expanded from a list takes its description from the list's entry.
        assertEquals("From the list", first.description);
        assertTrue(first.isDownloadable());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
        cancelled.cancel();
        // A cancel made before expand makes build return null.
        assertNull(cancelled.expand(files, titles, descriptions, types).build());
        assertTrue(cancelled.isCancelled());
    }

    //---------------------------------------------------------------------------------------------
    // Helpers
    //---------------------------------------------------------------------------------------------

    /**
     * Handles each playlist-manager request the screens started, as the IntentService would, and
     * delivers its broadcasts, until no request is left.
     */
    private void runManagers() {
        // Runs pending main-looper work so the screens issue their start requests.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents with no component are skipped.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.equals(Audio617693_PlaylistManager.class.getName())) {
                // A new manager handles each intent.
                newManager93().onHandleIntent(intent);
            } else if (name.equals(Audio617692_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio617692_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
            }
            // Delivers that request's broadcasts, which may start more requests, so the loop
            // checks the queue again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Audio617693_PlaylistManager newManager93() {
        return Robolectric.buildService(Audio617693_PlaylistManager.class).create().get();
    }

    private Intent expandIntent93() {
        // Expand request naming the four resource arrays of the expandable screen.
        Intent i = new Intent(M93 + "action.EXPAND");
        i.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio617693_track_files);
        i.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio617693_track_titles);
        i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio617693_track_descriptions);
        i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio617693_track_types);
        return i;
    }

    /** Row titles of the screen's list, the current row marked with "*". */
    private static List<String> rows(Activity screen) {
        List<String> rows = new ArrayList<>();
        View row;
        // row returns null past the last row, which ends the loop.
        while ((row = row(screen, rows.size())) != null) {
            // An activated row is the current one and gets the "*" prefix.
            rows.add((row.isActivated() ? "*" : "") + ((TextView) row.findViewById(R.id.title)).getText());
        }
        return rows;
    }

    private static Menu menu(Activity screen) {
        // Runs pending main-looper work before the toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private android.content.SharedPreferences modePrefs() {
        // Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("com.evravel.sabyan.mp3.offline.AudioActivity", 0);
    }

    private Playlist.PlaylistBuilder builder(String id) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.id = id;
        return b;
    }

    private Playlist threeTracks() {
        Playlist.PlaylistBuilder b = builder("three");
        for (String uri : new String[]{"a", "b", "c"}) {
            // Three FILE items with URIs a, b, c and titles A, B, C.
            b.items.add(new AudioItem(uri, uri.toUpperCase(), null, AudioItem.SourceType.FILE));
        }
        return b.build();
    }

    private String readFile(String name) throws Exception {
        // Reads the whole saved file from app storage as UTF-8.
        return new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(name).toPath()), "UTF-8");
    }

    private void writeFile(String name, String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any existing file of that name.
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
