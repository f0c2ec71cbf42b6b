/*
 * Tests that each screen starts with its toolbar title, idle music controls and the options-menu
 * items it owns, and holds the start and row helpers that the other tests reuse. start registers
 * binders from Robolectric-built AudioService and AudioCacheService instances, builds the
 * activity, then drains the started-service queue. Each playlist manager intent in that queue is
 * handled on the test thread, with the main looper idled after each. row measures and lays out the
 * track list so that a position maps to a child view. A content server on the default port runs
 * around each test because the online screen loads from it.
 */
package com.evravel.sabyan.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 2: each screen starts with its toolbar title and idle music controls, and its options menu
 * opens with its items. The tracks a screen starts with are checked in PlaylistJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
    /**
     * One server per test instance, started before and stopped after every test.
     */
    private final ContentServer server = new ContentServer(ContentServer.DEFAULT_PORT);

    @Before
    public void startServer() {
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void offlineScreenStarts() {
        Activity screen = start(Audio617692.class);
        assertStarted(screen, R.string.Audio617692_activity_title);
    }

    @Test
    public void onlineScreenStarts() {
        Activity screen = start(Audio617693.class);
        assertStarted(screen, R.string.Audio617693_activity_title);
    }

    @Test
    public void optionsMenuOpensWithItsItemsAndGoesToCurrentTrack() {
        Activity offline = start(Audio617692.class);
        Menu menu = menu(offline);
        assertMenu(menu);
        // Only the online screen has a refresh item.
        assertNull(menu.findItem(R.id.refresh));
        // With nothing playing, going to the current track only shows a toast.
        offline.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(offline.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        Menu online = menu(start(Audio617693.class));
        assertMenu(online);
        assertNotNull(online.findItem(R.id.refresh));
    }

    /**
     * Starts a screen as the device would: Robolectric creates no bound service and runs no
     * started one, so AudioService answers every bind, AudioCacheService the cache bind, and the
     * playlist managers' started intents are handled here.
     */
    static <T extends Activity> T start(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        // Registered by component name, so every bind to AudioService, whatever its extras, gets
        // this one binder.
        Intent audio = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(),
                Robolectric.buildService(AudioService.class, audio).create().get().onBind(audio));
        Intent cache = new Intent(app, AudioCacheService.class);
        // The cache binder is matched to this exact intent as well as its component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class, cache).create().get().onBind(cache));
        // setup runs the activity through creation to resumed, which is when its binds and service
        // starts happen.
        T screen = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Repeats until the queue is empty, so services started while handling one are handled
        // too; intents for other components, or with none (name ""), are only removed.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent() == null ? "" : started.getComponent().getClassName();
            if (name.equals(Audio617692_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio617692_PlaylistManager.class, started).create().get()
                        .onHandleIntent(started);
            } else if (name.equals(Audio617693_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio617693_PlaylistManager.class, started).create().get()
                        .onHandleIntent(started);
            }
            // Idles after each one so the results it posts reach the screen before the next is
            // handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    private static void assertStarted(Activity screen, int title) {
        assertEquals(screen.getString(title),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // A just-started screen has no track: "no track" text, 0:00 times and the play button
        // shown.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    private static void assertMenu(Menu menu) {
        for (int id : new int[] {R.id.stop, R.id.goto_current_track, R.id.shuffle_mode_off,
                R.id.shuffle_mode_on, R.id.repeat_mode_off, R.id.repeat_mode_single,
                R.id.repeat_mode_all}) {
            assertNotNull(menu.findItem(id));
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Menu menu(Activity screen) {
        // Idles first so pending menu work is done before the toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The row at the position in the screen's track list, laid out on a 1080x1920 screen so that
     * every row exists; null past the last row.
     */
    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Exact 1080x1920 specs make the list lay out a child for each row; getChildAt then counts
        // from row 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }
}
