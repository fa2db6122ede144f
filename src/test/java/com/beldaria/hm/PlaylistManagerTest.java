/*
 * Tests the playlist manager service by calling onHandleIntent on the test thread and idling the
 * main looper, so that its local broadcasts reach a receiver that records them in order.
 * expandIntent puts a current playlist in place and builds an EXPAND intent naming the track
 * resources and the save file. loadIntent builds a LOAD intent for the same file. The tests check
 * the expanded tracks, the saved file and a later fresh load, the NOT_FOUND and STALE statuses,
 * failure with no server, and a cancel sent while the feed request is waiting.
 */
package com.beldaria.hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager's LOAD age check and EXPAND of the mcc001 track list, whose podcast entry
 * is served by a localhost feed on port 8765.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001")
public class PlaylistManagerTest {

    /**
     * Actions are PREFIX plus "action.X" and broadcasts are PREFIX plus "broadcast.X"; extras use
     * EXTRA, which lacks the screen name.
     */
    static final String PREFIX = "com.beldaria.hm.Audio539492.PlaylistManager.";
    static final String EXTRA = "com.beldaria.hm.PlaylistManager.extra.";
    /**
     * Stored in the app's private files directory, where getFileStreamPath finds it.
     */
    static final String FILE = "Audio539492_playlist.json";
    /**
     * Holds two items with enclosures and one without. The item with no enclosure yields no track,
     * so the expansion is the chime plus two episodes. An item without its own author takes the
     * channel's author, and the CDATA description keeps its tags as text.
     */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
            + "<channel><title>Local talk</title><itunes:author>Beldaria</itunes:author>"
            + "<item><title>Episode 2</title><description><![CDATA[Second <b>one</b>]]></description>"
            + "<enclosure url=\"http://localhost:8765/audio/ep2.ogg\" type=\"audio/ogg\" length=\"1\"/></item>"
            + "<item><title>Episode 1</title><itunes:author>Guest</itunes:author>"
            + "<enclosure url=\"http://localhost:8765/audio/ep1.ogg\" type=\"audio/ogg\" length=\"1\"/></item>"
            + "<item><title>Notes only</title></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio539492_PlaylistManager manager;
    private HttpServer server;

    /** Serves FEED at http://localhost:8765/feed.xml, running onRequest first when given. */
    static HttpServer startFeedServer(final Runnable onRequest) throws Exception {
        // The port is fixed, so only one server can run at a time, and every test that starts one
        // must stop it in tearDown.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/feed.xml", exchange -> {
            // The hook runs on the server's thread before the reply, while the manager is still
            // waiting on the request.
            if (onRequest != null) {
                onRequest.run();
            }
            byte[] body = FEED.getBytes("UTF-8");
            // The length is sent first, and closing the body stream ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Robolectric keeps static singletons from test to test, where a device starts a new process:
     * screens that other tests left open would still receive the manager's broadcasts.
     */
    static void newBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Setting the private static field to null makes the next getInstance call build a new
        // manager.
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        newBroadcastManager();
        // The current playlist is static, so it is cleared here; otherwise one from an earlier
        // test would remain.
        Audio539492_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(Audio539492_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Broadcasts are kept in the order they arrive; action and lastAction index into
                // this list.
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Null when the test never started a server, as in failedExpansionReportsErrorExpanding.
        if (server != null) {
            server.stop(0);
        }
    }

    /** What the device does with a started intent: the worker handles it, then broadcasts arrive. */
    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        // Runs the broadcasts the manager queued on the main looper, so they are recorded before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String action(int index) {
        String action = broadcasts.get(index).getAction();
        // For example, PREFIX plus "broadcast.PLAYLIST_SAVED" yields "PLAYLIST_SAVED".
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private String lastAction() {
        return action(broadcasts.size() - 1);
    }

    private Intent expandIntent() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio539492/playlist_0";
        builder.activityClassName = Audio539492.class.getName();
        // EXPAND works on the static current playlist, so one with this id and screen class is set
        // before the intent is built.
        Audio539492_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, context,
                Audio539492_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio539492_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio539492_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio539492_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio539492_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Saving after expanding is why a PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent() {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context,
                Audio539492_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    @Test
    public void expandFetchesThePodcastAndSavesTheFile() throws Exception {
        // The mcc001 qualifier selects a track list that can be expanded.
        assertTrue(Playlist.isExpandable(context));
        server = startFeedServer(null);
        handle(expandIntent());

        assertEquals("PLAYLIST_EXPANDED", action(0));
        assertEquals("PLAYLIST_SAVED", lastAction());
        assertEquals(PlaylistStatus.SAVED, Audio539492_PlaylistManager.readStatus(manager));
        Playlist expanded = Audio539492_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // Item 0 is the bundled asset, and items 1 and 2 are the episodes in feed order.
        assertEquals("chime.ogg", expanded.getUri(0));
        assertEquals(TrackType.ASSET, expanded.getItem(0).type);
        AudioItem episode = expanded.getItem(1);
        assertEquals("http://localhost:8765/audio/ep2.ogg", episode.uri);
        assertEquals("Episode 2", episode.title);
        assertEquals("Second <b>one</b>", episode.description);
        assertEquals("Beldaria", episode.artist);
        assertEquals(TrackType.FILE, episode.type);
        assertEquals("Guest", expanded.getItem(2).artist);
        assertTrue(context.getFileStreamPath(FILE).exists());

        // A saved file at most a day old is loaded.
        broadcasts.clear();
        handle(loadIntent());
        assertEquals("PLAYLIST_LOADED", lastAction());
        assertEquals(PlaylistStatus.FRESH, Audio539492_PlaylistManager.readStatus(manager));
        // Loading the file gives back the same items that expansion produced.
        assertEquals(expanded.items, Audio539492_PlaylistManager.getCurrentPlaylist().items);
    }

    @Test
    public void loadRejectsAFileOlderThanADayAndAMissingOne() throws Exception {
        // No file exists yet, so the first broadcast carries NOT_FOUND.
        handle(loadIntent());
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.id = "Audio539492/playlist_0";
        // Saves a playlist with no tracks, then moves its timestamp 25 hours back, one hour past
        // the limit.
        new Playlist.PlaylistFile(builder.build()).save(context, FILE);
        File file = context.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        broadcasts.clear();
        handle(loadIntent());
        assertEquals("PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // A stale file is not made the current playlist.
        assertNull(Audio539492_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void failedExpansionReportsErrorExpanding() {
        // No server is running, so the feed request fails and nothing is saved.
        handle(expandIntent());
        assertEquals("ERROR", lastAction());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelDuringExpansionStopsIt() throws Exception {
        final Intent cancel = new Intent(PREFIX + "action.CANCEL", null, context,
                Audio539492_PlaylistManager.class);
        // The server's hook passes CANCEL through onStartCommand, with start id 2, while
        // onHandleIntent waits for the feed.
        server = startFeedServer(() -> manager.onStartCommand(cancel, 0, 2));
        handle(expandIntent());
        assertEquals("ERROR", lastAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancellation broadcast also names the playlist it stopped.
        assertNotNull(broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertFalse(context.getFileStreamPath(FILE).exists());
    }
}
