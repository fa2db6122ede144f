/*
 * Tests the SHOUTcast statistics parser, the metadata fetch task and the "Track info" entry of the
 * player's context menu under Robolectric. setUp runs async tasks inline and starts a local HTTP
 * server on port 8765 that serves PAGE at /7.html, so a fetch's result arrives once the main
 * looper is idled. Tests open the screen, pick a menu entry by its text and read text views from
 * the latest dialog. tearDown clears the server, the file-descriptor mapping and the playlist so
 * each test starts fresh.
 */
package com.beldaria.hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;

/** Track info from a file's tags and from a SHOUTcast server's statistics page. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Six comma-separated numbers come first, then the title, which itself holds a comma and an
     * entity, so the parser must take everything after the sixth comma and turn &amp; into &.
     */
    static final String PAGE = "<html><body>3,1,7,100,2,128,Band - Song, live &amp; loud</body></html>";

    private HttpServer server;

    /** Opens the player screen, bound to the real services. */
    static Audio539492 open() {
        new ScreenTest().bindServices();
        Audio539492 activity = Robolectric.buildActivity(Audio539492.class).setup().get();
        // Runs whatever setup posted to the main thread before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Long-presses a row and picks the entry of its context menu that reads so; false if none does. */
    static boolean pick(Audio539492 activity, int row, String entry) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The long press is expected to leave the context menu as the latest dialog; entries are
        // matched by their exact text.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (entry.equals(menu.getItemAtPosition(i).toString())) {
                shadowOf(menu).performItemClick(i);
                // Idling runs what the click posts, including the progress and info dialogs, since
                // tasks run inline.
                shadowOf(Looper.getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    static String shown(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        // Tasks work on the test thread; their results wait on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/7.html", exchange -> {
            // Only a User-Agent starting with "Mozilla/" gets the page; any other gets an empty
            // body, which does not parse, so the live-stream test also checks the agent the fetch
            // sends.
            byte[] body = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla/")
                    ? PAGE.getBytes("ISO-8859-1") : new byte[0];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 releases port 8765 at once for the next test.
        server.stop(0);
        DataSource.reset();
        // The playlist is set through a static method, so clearing it keeps one test's playlist
        // from carrying into the next.
        AudioService.setPlaylist(null);
    }

    @Test
    public void parsesStatisticsPage() {
        Track track = MetadataFetchTask.parsePage(PAGE);
        // Fields follow page order: 3 current, status 1, peak 7, max 100, 2 unique, bitrate 128.
        assertEquals("3 1 7 100 2 128", track.currentListeners + " " + track.status + " " + track.peakListeners
                + " " + track.maxListeners + " " + track.uniqueListeners + " " + track.bitrate);
        assertEquals("Band - Song, live & loud", track.getSongTitle());
        // A body with no comma list, a non-numeric first field or a raw ICY reply each give null.
        assertNull(MetadataFetchTask.parsePage("<html><body>It works!</body></html>"));
        assertNull(MetadataFetchTask.parsePage("<html><body>a,1,7,100,2,128,Song</body></html>"));
        assertNull(MetadataFetchTask.parsePage("ICY 200 OK"));
    }

    @Test
    public void failedFetchGivesEmptyMetadata() {
        StreamMetadata[] result = new StreamMetadata[2];
        new MetadataFetchTask(metadata -> result[0] = metadata).execute("http://localhost:1/stream");
        // The second fetch reaches the server but finds no handler for /7.html.
        server.removeContext("/7.html");
        new MetadataFetchTask(metadata -> result[1] = metadata).execute("http://localhost:8765/stream");
        shadowOf(Looper.getMainLooper()).idle();
        // Both failures hand back the one shared empty instance, compared by identity.
        assertSame(StreamMetadata.empty(), result[0]);
        assertSame(StreamMetadata.empty(), result[1]);
    }

    @Test
    public void bundledTrackShowsItsTags() {
        // Every file descriptor maps to the key "bundled", so the tags added below are what the
        // retriever reports for row 0's bundled asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime tag");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Beldaria");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sounds");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        pick(open(), 0, "Track info");
        // The context menu, the progress dialog, the info dialog
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        assertEquals("Chime tag", shown(R.id.title_text));
        assertEquals("Beldaria", shown(R.id.artist_text));
        assertEquals("Sounds", shown(R.id.album_text));
        assertEquals("2024", shown(R.id.year_text));
    }

    @Test
    public void liveStreamShowsServerStatistics() {
        pick(open(), 2, "Track info");
        assertEquals("Live radio\n\nBand - Song, live & loud", shown(R.id.title_text));
        // Status 1 reads as online; the other lines restate 3 current with 2 unique, peak 7, max
        // 100 and 128 kbps.
        assertEquals("Server is online\nCurrent listeners: 3 (2 unique)\nPeak listeners: 7\n"
                + "Max listeners: 100\nBitrate: 128 kbps", shown(R.id.shoutcast_text));
    }

    @Test
    public void assetThatCannotBeOpenedEndsInToast() {
        Audio539492 activity = open();
        RecyclerView list = activity.findViewById(R.id.recycler);
        ((AudioItem) ((AudioTrackAdapter) list.getAdapter()).getItem(0)).uri = "missing.ogg";
        pick(activity, 0, "Track info");
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // No info dialog follows the progress dialog (Robolectric's removeDialog leaves it up)
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
