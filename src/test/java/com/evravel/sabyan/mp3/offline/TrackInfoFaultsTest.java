package com.evravel.sabyan.mp3.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static com.evravel.sabyan.mp3.offline.TrackInfoJobsTest.openTrackInfo;
import static com.evravel.sabyan.mp3.offline.TrackInfoJobsTest.text;

import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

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
        ShoutcastStatus status = ShoutcastStatus.parse("<html><head></head><BODY>3,0,7,50,2,64,"
                + "Song, with commas</BODY></html>");
        assertEquals(3, status.currentListeners);
        assertEquals(0, status.streamStatus);
        assertEquals(7, status.peakListeners);
        assertEquals(50, status.maxListeners);
        assertEquals(2, status.uniqueListeners);
        assertEquals(64, status.bitrate);
        assertEquals("Song, with commas", status.getSongTitle());
        assertEquals("", ShoutcastStatus.parse("<body>1,1,1,1,1,128,</body>").getSongTitle());

        assertSame(ShoutcastStatus.empty(), ShoutcastStatus.parse("<html><body>1,1,5</body></html>"));
        assertSame(ShoutcastStatus.empty(), ShoutcastStatus.parse("<html><body>one,1,2,3,4,5,Song</body></html>"));
        assertSame(ShoutcastStatus.empty(), ShoutcastStatus.parse(
                "<html><body><p>This page is HTML, not audio.</p></body></html>"));
    }

    @Test
    public void streamWhosePageIsNoStatusPageShowsItsOwnTextAndIsRemembered() throws Exception {
        Audio617693 screen = ScreenStartTest.start(Audio617693.class);
        server.stop();
        HttpServer pageServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                ContentServer.DEFAULT_PORT), 0);
        pageServer.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        pageServer.start();
        try {
            Dialog info = openTrackInfo(screen, 1);
            assertEquals("Live Stream", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("http://localhost:8765/stream", screen.lastBadHtml);
        } finally {
            pageServer.stop(0);
        }
    }

    @Test
    public void remoteFileThatCannotBeReadShowsItsPlaylistText() throws Exception {
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource("http://localhost:8765/audio/morning.wav"),
                new IllegalArgumentException("not audio"));
        Dialog info = openTrackInfo(ScreenStartTest.start(Audio617693.class), 0);
        assertEquals("Morning Download", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A remote audio file that can be downloaded", text(info, R.id.description_text));
    }
}
