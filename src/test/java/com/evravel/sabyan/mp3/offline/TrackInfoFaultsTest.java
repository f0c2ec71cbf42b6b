/*
 * Tests the Shoutcast status-line rules and what "Track info" shows when reading a remote file's
 * tags fails. Parsing is checked directly on ShoutcastStatus.parse. The failure path goes through
 * TrackInfoJobsTest.openTrackInfo on the online screen, with a content server running around each
 * test.
 */
package com.evravel.sabyan.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static com.evravel.sabyan.mp3.offline.TrackInfoJobsTest.openTrackInfo;
import static com.evravel.sabyan.mp3.offline.TrackInfoJobsTest.text;

import android.app.Dialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Issue 6: the status line rules and the failure paths behind "Track info".
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoFaultsTest {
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
    public void statusLineIsParsedOnlyWhenItHoldsAllSevenFields() {
        // Seven comma-separated fields inside the body: six numbers, then the song title, which
        // keeps its own commas, e.g. "Song, with commas" stays whole.
        ShoutcastStatus status = ShoutcastStatus.parse("<html><head></head><BODY>3,0,7,50,2,64,"
                + "Song, with commas</BODY></html>");
        assertEquals(3, status.currentListeners);
        assertEquals(0, status.streamStatus);
        assertEquals(7, status.peakListeners);
        assertEquals(50, status.maxListeners);
        assertEquals(2, status.uniqueListeners);
        assertEquals(64, status.bitrate);
        assertEquals("Song, with commas", status.getSongTitle());
        // An empty seventh field gives an empty title, not a failure.
        assertEquals("", ShoutcastStatus.parse("<body>1,1,1,1,1,128,</body>").getSongTitle());

        // Fewer than seven fields, a non-number field, or a page with no status line all return
        // the same empty() instance, hence assertSame.
        assertSame(ShoutcastStatus.empty(), ShoutcastStatus.parse("<html><body>1,1,5</body></html>"));
        assertSame(ShoutcastStatus.empty(), ShoutcastStatus.parse("<html><body>one,1,2,3,4,5,Song</body></html>"));
        assertSame(ShoutcastStatus.empty(), ShoutcastStatus.parse(
                "<html><body><p>This page is HTML, not audio.</p></body></html>"));
    }

    @Test
    public void remoteFileThatCannotBeReadShowsItsPlaylistText() throws Exception {
        // The metadata retriever throws for row 0's remote URI, so the dialog falls back to the
        // playlist's title and description and hides the artist row.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource("http://localhost:8765/audio/morning.wav"),
                new IllegalArgumentException("not audio"));
        Dialog info = openTrackInfo(ScreenStartTest.start(Audio617693.class), 0);
        assertEquals("Morning Download", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A remote audio file that can be downloaded", text(info, R.id.description_text));
    }
}
