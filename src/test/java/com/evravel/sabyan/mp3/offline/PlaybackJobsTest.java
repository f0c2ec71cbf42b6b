/*
 * Plays the bundled tracks of Audio617692 and the remote list of Audio617693 through taps,
 * buttons, toolbar items and the seek bar, and checks what AudioService and the screen show
 * afterwards. The shadow player makes every track last 3000 ms and take 100 ms to prepare, and its
 * create listener keeps the newest player in player. AudioService and AudioCacheService are
 * created directly and bound by intent; run() hands started AudioService and
 * Audio617693_PlaylistManager intents to them and then moves the main looper on, which is how
 * playback time passes. Tests that need the remote list start a ContentServer on port 8765 and
 * stop it in finally.
 */
package com.evravel.sabyan.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evravel.sabyan.mp3.offline.ScreenStartTest.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Issue 4: playback through the screens, with AudioService bound as the app binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    /**
     * Reassigned on each player creation, so it always refers to the player created last.
     */
    private ShadowMediaPlayer player;
    /**
     * Increasing start id for the onStartCommand calls made here.
     */
    private int startId;
    /**
     * Controller of the screen opened last, kept so a test can pause, destroy or recreate it.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void bindService() {
        // Every track lasts 3 s and takes 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new MediaInfo(3000, 100));
        // Captures the shadow of each new player as it is created.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
        service = Robolectric.buildService(AudioService.class).create().get();
        // The binder is registered for this exact intent, so the screen's bind intent must be
        // equal to it to reach this service.
        bind(new Intent("com.evravel.sabyan.mp3.offline.audio.action.START", null, app,
                AudioService.class), service);
        bind(new Intent(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get());
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        Activity screen = open();
        row(screen, 1).performClick();
        // 200 ms covers the 100 ms prepare, so the player has STARTED by the checks below.
        run(200);
        assertEquals(DataSource.toDataSource(app.getAssets().openFd("audio/track02.mp3")),
                player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        // The 3000 ms track reads "0:03".
        assertEquals("0:03", text(screen, R.id.time_total));
        assertPlaying(screen, true);
        assertTrue(row(screen, 1).isActivated());
    }

    @Test
    public void pauseResumeStopNextAndPrevious() {
        Activity screen = open();
        row(screen, 0).performClick();
        // 1200 ms in, so the paused position is at least 1000 ms.
        run(1200);
        click(screen, R.id.pause);
        assertPlaying(screen, false);
        TextView time = (TextView) screen.findViewById(R.id.time_current);
        // After 500 ms paused the current time is hidden, and pressing play shows it again.
        run(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(screen, R.id.play);
        assertPlaying(screen, true);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(player.getCurrentPositionRaw() >= 1000);

        click(screen, R.id.next);
        run(200);
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        run(200);
        assertEquals("Morning Tone", text(screen, R.id.track_title));
        assertTrue(row(screen, 0).isActivated());

        // Selects the stop item through the screen's options handler, as a toolbar tap would.
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.stop));
        run(0);
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
        assertPlaying(screen, false);
        assertTrue(service.isStopped());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Activity screen = open();
        row(screen, 0).performClick();
        run(200);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Reports the change as coming from the user, as a drag does; the player then sits at 2000
        // ms and the time reads "0:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        run(0);
        assertEquals(2000, player.getCurrentPositionRaw());
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void aTrackThatEndsMovesOnByRepeatAndShuffle() {
        Activity screen = open();
        row(screen, 1).performClick();
        // 3200 ms covers Evening Tone's prepare and play, so the next track, Night Tone, has
        // started.
        run(3200);
        assertEquals("Night Tone", text(screen, R.id.track_title));
        click(screen, R.id.indicator_repeat);          // repeat one
        run(3100);
        assertEquals("Night Tone", text(screen, R.id.track_title));
        assertPlaying(screen, true);
        click(screen, R.id.indicator_repeat);          // repeat all
        // Under repeat all the last track wraps round to the first.
        run(3100);
        assertEquals("Morning Tone", text(screen, R.id.track_title));

        // Under shuffle the track after Morning Tone is the next in the shuffled order; with three
        // tracks the two possible orders alternate, so the one that differs from the list order
        // is taken.
        click(screen, R.id.indicator_shuffle);
        // nextInOrder peeks at the next title; two more presses reshuffle when the order matches
        // the list order.
        if (nextInOrder().equals("Evening Tone")) {
            click(screen, R.id.indicator_shuffle);
            click(screen, R.id.indicator_shuffle);
        }
        assertEquals("Night Tone", nextInOrder());
        run(3100);
        assertEquals("Night Tone", text(screen, R.id.track_title));

        click(screen, R.id.indicator_shuffle);
        click(screen, R.id.indicator_repeat);          // off: the last track ends playback
        run(3100);
        // With shuffle and repeat off, the end of the last track stops the service.
        assertTrue(service.isStopped());
        assertPlaying(screen, false);
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void aTrackTappedUnderShuffleIsFollowedByEveryOtherTrackOnce() {
        Activity screen = open();
        click(screen, R.id.indicator_shuffle);
        // Whatever order the list had, each tapped track starts a new one
        for (int tapped = 0; tapped < 3; tapped++) {
            row(screen, tapped).performClick();
            Set<String> heard = new HashSet<String>();
            for (int track = 0; track < 3; track++) {
                // The first wait only covers preparing; each later 3100 ms lets one track end and
                // the next start.
                run(track == 0 ? 200 : 3100);
                heard.add(text(screen, R.id.track_title));
            }
            assertEquals(3, heard.size());
            // After the third track ends, with repeat off, playback stops before the next tap.
            run(3100);
            assertTrue(service.isStopped());
        }
    }

    @Test
    public void goToCurrentTrackScrollsTheListToThePlayingRow() {
        Activity screen = open();
        row(screen, 2).performClick();
        run(200);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Height of one row; laying the list out that tall leaves row 2 without a view.
        int oneRow = list.getChildAt(0).getHeight();
        layOut(list, oneRow);
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        assertNull(rows.findViewByPosition(2));

        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.goto_current_track));
        // Lays out again so the scroll takes effect; no toast means the playing row was found.
        layOut(list, oneRow);
        assertNotNull(rows.findViewByPosition(2));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlayerErrorShowsItsTextAndStops() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            MediaInfo info = new MediaInfo(3000, 100);
            // The player fails 500 ms into playback with what 1 and extra -1004, which the title
            // shows in parentheses.
            info.scheduleErrorAtOffset(500, 1, -1004);
            return info;
        });
        Activity screen = open();
        row(screen, 1).performClick();
        run(800);
        assertEquals("Unable to play Evening Tone (1, -1004)", text(screen, R.id.track_title));
        assertPlaying(screen, false);
        assertTrue(service.isStopped());
        // The error also ends foreground mode.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void reopeningTheScreenFromTheNotificationShowsTheTrackPlaying() {
        Activity screen = open();
        row(screen, 2).performClick();
        run(200);
        // The foreground notification's content intent reopens Audio617692 with fromNotification
        // set.
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        assertEquals(Audio617692.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        // The first screen is gone before the new one is built from the notification's intent.
        controller.pause().stop().destroy();

        Activity again = Robolectric.buildActivity(Audio617692.class, reopen).setup().get();
        run(0);
        assertEquals("Night Tone", text(again, R.id.track_title));
        assertEquals("0:03", text(again, R.id.time_total));
        assertPlaying(again, true);
        assertTrue(row(again, 2).isActivated());
    }

    @Test
    public void theOnlineScreenPlaysRemoteTracksAndLiveStreamsByUrl() {
        ContentServer server = new ContentServer(8765);
        server.start();
        try {
            controller = Robolectric.buildActivity(Audio617693.class).setup();
            run(0);
            Activity screen = controller.get();
            // Row 2 is a remote file served from the audio path and played by its URL.
            row(screen, 2).performClick();
            run(200);
            assertEquals("First Tone", text(screen, R.id.track_title));
            assertTrue(service.getCurrentItem().uri.startsWith("http://localhost:8765/audio/"));
            assertEquals(DataSource.toDataSource(service.getCurrentItem().uri), player.getDataSource());

            // Row 1 is the live stream: the service reports streaming and the total time reads
            // "0:00".
            row(screen, 1).performClick();
            run(200);
            assertEquals(DataSource.toDataSource("http://localhost:8765/stream"), player.getDataSource());
            assertTrue(service.isStreaming());
            assertEquals("0:00", text(screen, R.id.time_total));
            assertPlaying(screen, true);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aTrackAskedForAtLaunchIsNotAskedForAgainWhenTheScreenIsRecreated() {
        // AutoPlayTrack 2 plays Night Tone; after a pause and a recreate the service is still
        // paused, so the extra was not acted on again.
        controller = Robolectric.buildActivity(Audio617692.class,
                new Intent(app, Audio617692.class).putExtra("AutoPlayTrack", 2)).setup();
        run(200);
        assertEquals("Night Tone", service.getCurrentItem().title);
        click(controller.get(), R.id.pause);
        controller.recreate();
        run(200);
        assertTrue(service.isPaused());
    }

    @Test
    public void aTrackWaitingForTheOnlineListPlaysOnceTheListIsExpanded() {
        ContentServer server = new ContentServer(8765);
        server.start();
        try {
            // The PLAY that a finished "download and play" hands on, before the list was ever saved
            Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
            play.putExtra("com.evravel.sabyan.mp3.offline.extra.TRACK_INDEX", 2);
            play.putExtra("com.evravel.sabyan.mp3.offline.extra.PLAYLIST_ID",
                    "Audio617693/playlist_1063591_919833_617693");
            play.putExtra("com.evravel.sabyan.mp3.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app,
                    1, Audio617693_PlaylistManager.createLoadIntent(app, "Audio617693_playlist.json"), 0));
            // The PLAY reaches the service before any screen is open; First Tone starts only once
            // the screen is opened and run() brings in the list.
            service.onStartCommand(play, 0, ++startId);
            controller = Robolectric.buildActivity(Audio617693.class).setup();
            run(200);
            assertEquals("First Tone", service.getCurrentItem().title);
            assertTrue(service.isPlaying());
        } finally {
            server.stop();
        }
    }

    //---------------------------------------------------------------------------------------------

    private String nextInOrder() {
        // Steps the live playlist forward with MANUAL and back again to read the title after the
        // current one.
        Playlist order = service.getPlaylist();
        order.next(Playlist.AdvanceReason.MANUAL);
        String title = order.getCurrentItem().title;
        order.previous();
        return title;
    }

    private void bind(Intent intent, Service bound) {
        // Registers bound's binder for this intent and its component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), bound.onBind(intent));
    }

    private Activity open() {
        controller = Robolectric.buildActivity(Audio617692.class).setup();
        run(0);
        return controller.get();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        run(0);
    }

    // Hands the started intents for AudioService and the online playlist manager to them, then
    // lets the main looper run for ms.
    private void run(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Intents for any other service are dropped here.
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(Audio617693_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio617693_PlaylistManager.class).create().get()
                        .onHandleIntent(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Moves the main looper ms milliseconds on after the started work has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void layOut(RecyclerView list, int height) {
        // Fixed 1080-pixel width and the given height, both exact, so the list lays out only the
        // rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
    }

    private static void assertPlaying(Activity screen, boolean playing) {
        // Play and pause swap places: while playing only pause is visible, otherwise only play.
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
