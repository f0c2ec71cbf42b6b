/*
 * Tests the "Track info" dialog from a row's context menu: tags of bundled tracks, the status of a
 * live stream's server, cancelling the wait, and keeping the dialog across recreation.
 * pickTrackInfo long-presses a row and picks the first menu entry. openTrackInfo then polls the
 * main looper until the info dialog shows, since the lookup runs off the main thread. The server
 * passes 50, which shows up as "Max listeners: 50". setUp maps asset file descriptors to
 * "asset@offset" keys so that fake tags can be registered for one asset; tearDown resets that
 * mapping.
 */
package com.evravel.sabyan.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evravel.sabyan.mp3.offline.ScreenStartTest.row;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;

/**
 * Issue 6: "Track info" from a row's context menu shows the progress dialog, then the info
 * dialog with the track's tags or its live stream's status.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoJobsTest {
    /**
     * Line separator that joins the lines of the dialog's texts.
     */
    private static final String SEP = System.getProperty("line.separator");
    private final ContentServer server = new ContentServer(ContentServer.DEFAULT_PORT, 50);

    @Before
    public void startServer() {
        server.start();
        // The assets are told apart by their offset in the resource package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    }

    @After
    public void stopServer() {
        server.stop();
        // Removes the descriptor transform so it does not carry into other tests.
        DataSource.reset();
    }

    @Test
    public void bundledTrackShowsItsTagsOrItsPlaylistText() throws Exception {
        Audio617692 screen = ScreenStartTest.start(Audio617692.class);
        AssetFileDescriptor asset = screen.getAssets().openFd("audio/track01.mp3");
        // Built the same way as the transform's keys, from the asset's start offset, so the tags
        // below attach to track01.mp3.
        DataSource tagged = DataSource.toDataSource("asset@" + asset.getStartOffset());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Dialog info = openTrackInfo(screen, 0);
        assertEquals("Sunrise", text(info, R.id.title_text));
        // This screen shows only the title tag: its artist, album and year rows stay hidden
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("A short bundled tone", text(info, R.id.description_text));

        // A fresh screen, and row 2 has no tags registered, so its playlist title and description
        // are shown.
        info = openTrackInfo(ScreenStartTest.start(Audio617692.class), 2);
        assertEquals("Night Tone", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A bundled tone without tags", text(info, R.id.description_text));
    }

    @Test
    public void liveStreamShowsTheStatusOfItsServer() throws Exception {
        Dialog info = openTrackInfo(ScreenStartTest.start(Audio617693.class), 1);
        // The song is everything after the sixth comma; the limit of 7 keeps commas inside the
        // title.
        String song = server.statusLine().split(",", 7)[6];
        // Stream name, a blank line, then the current song.
        assertEquals("Live Stream" + SEP + SEP + song, text(info, R.id.title_text));
        assertEquals("Stream is online" + SEP + "Listeners: 0 (0 unique)" + SEP + "Peak listeners: 0"
                + SEP + "Max listeners: 50" + SEP + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void streamWithItsServerDownShowsItsOwnTextAndIsNotAskedAgain() throws Exception {
        Audio617693 screen = ScreenStartTest.start(Audio617693.class);
        // Stopped after the screen has its list, so the status request for the stream fails.
        server.stop();
        Dialog info = openTrackInfo(screen, 1);
        assertEquals("Live Stream", text(info, R.id.title_text));
        assertEquals("A live stream", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();
        // Robolectric prepares a dialog only when it creates it: drop it so it is built afresh
        screen.removeDialog(2);

        // With the server back, the test expects the stream not to be asked again, so the status
        // text stays hidden.
        server.start();
        info = openTrackInfo(screen, 1);
        assertEquals("Live Stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheWaitCancelsTheTask() throws Exception {
        Audio617693 screen = ScreenStartTest.start(Audio617693.class);
        server.stop();
        // A status server that never answers keeps the task waiting
        try (ServerSocket silent = new ServerSocket(ContentServer.DEFAULT_PORT)) {
            pickTrackInfo(screen, 1);
            // The screen's running lookup, kept so its state can be checked after the cancel.
            MetadataTask task = screen.trackInfoTask;
            Dialog waiting = ShadowDialog.getLatestDialog();
            // Cancelling the progress dialog must cancel the task and close the dialog.
            waiting.cancel();
            idle();
            assertTrue(task.isCancelled());
            assertFalse(waiting.isShowing());
        }
        // The request now fails, but the cancelled task hands nothing on
        Thread.sleep(200);
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No failed page is recorded from the cancelled task.
        assertNull(screen.lastBadHtml);
    }

    @Test
    public void rotationKeepsTheInfoDialog() throws Exception {
        ScreenStartTest.start(Audio617692.class); // answers the screen's service binds
        // A separate controller, so the same activity can be recreated as a rotation would.
        ActivityController<Audio617692> controller = Robolectric.buildActivity(Audio617692.class).setup();
        openTrackInfo(controller.get(), 1);
        controller.recreate();
        idle();
        Audio617692 rotated = controller.get();
        // The flag that the dialog was showing survives recreation.
        assertTrue(rotated.showingTrackInfo);
        // Android shows a managed dialog again after recreation; Robolectric's showDialog keeps
        // none, so the test shows it as Android would
        rotated.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Evening Tone", text(info, R.id.title_text));
        assertEquals("A second bundled tone", text(info, R.id.description_text));
    }

    /** Long-presses the row and picks "Track info", the first entry of its context menu. */
    static void pickTrackInfo(Activity screen, int position) {
        // In Robolectric the long press shows the context menu as an AlertDialog with a list.
        row(screen, position).performLongClick();
        idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(screen.getString(R.string.audio_context_menu_track_info),
                menu.getAdapter().getItem(0).toString());
        // Clicks position 0, which the assert above requires to be "Track info".
        menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
    }

    /** Picks "Track info" and waits for the info dialog. */
    static Dialog openTrackInfo(Activity screen, int position) throws InterruptedException {
        pickTrackInfo(screen, position);
        // A 10-second deadline; the loop sleeps 20 ms and idles until the latest dialog has a
        // title_text view and is showing, and it returns the latest dialog even on timeout, so the
        // caller's asserts then fail.
        long end = System.currentTimeMillis() + 10000;
        Dialog dialog;
        do {
            Thread.sleep(20);
            idle();
            dialog = ShadowDialog.getLatestDialog();
        } while ((dialog.findViewById(R.id.title_text) == null || !dialog.isShowing())
                && System.currentTimeMillis() < end);
        return dialog;
    }

    static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A hidden view fails here, so a caller only reads rows it expects to be shown.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
