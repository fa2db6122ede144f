/*
 * Runs the track-list screen together with the playlist manager service under Robolectric, where
 * started services never run by themselves. setUp gives the screen real audio and cache service
 * binders and starts the local feed server. runManager then plays the device's part: it drains the
 * started-service queue, runs each manager intent and returns the action names in order. rows and
 * progressShown read the screen by walking its view tree. The tests check which manager actions
 * each part of the screen's life starts and what the list and the refresh spinner show afterwards.
 */
package com.beldaria.hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The mcc001 track list holds a podcast feed (served here on localhost:8765), so the screen
 * goes through the playlist manager: expand and save, load within a day, refresh. The screen is
 * phone-sized (411dp wide), so the refresh item sits in the action bar, where its spinner shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc001-w411dp-h731dp")
public class ExpandableScreenTest {
    /**
     * The shadow of this application holds the queue of services the screen started, which
     * runManager drains.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Gives each test a new broadcast singleton, so only the screen built here receives the
        // manager's broadcasts.
        PlaylistManagerTest.newBroadcastManager();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The audio binder matches only the intent that carries the START action, and the cache
        // binder matches only the plain component intent, so each service is bound only when the
        // screen binds with that exact intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.beldaria.hm.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        // With null there is no hook, so every request is answered at once with the feed.
        server = PlaylistManagerTest.startFeedServer(null);
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees port 8765 at once, so the next test's setUp can bind it
        // again.
        server.stop(0);
    }

    /** The device's part: the manager handles each intent the screen started, in order. */
    private List<String> runManager() {
        List<String> actions = new ArrayList<>();
        // Runs the main-looper tasks the screen has posted first, since those are what start its
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Drains the whole queue; intents for any other service, such as the audio service, are
        // taken off and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && Audio539492_PlaylistManager.class.getName()
                    .equals(intent.getComponent().getClassName())) {
                // Keeps the part after the last dot, so an action ending in "action.EXPAND" is
                // recorded as "EXPAND".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // Each intent gets a new service instance, and onHandleIntent runs on the test
                // thread, so the work ends before the loop goes on.
                Robolectric.buildService(Audio539492_PlaylistManager.class, intent).create().get()
                        .onHandleIntent(intent);
                // Delivers the manager's broadcasts to the screen here, and any intent the screen
                // starts in reply is picked up by the same loop; this is how a single call can
                // return both LOAD and EXPAND.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return actions;
    }

    /**
     * Depth-first and pre-order, and the root is included when it matches, so the results follow
     * the view tree's order.
     */
    private static void collect(View view, Class<?> type, List<View> out) {
        if (type.isInstance(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /**
     * Gives the adapter's item count, then the text of each TextView under the recycler joined by
     * '|', for example "3|Chime|…"; only rows that have views contribute text.
     */
    private static String rows(Audio539492 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<View> texts = new ArrayList<>();
        collect(list, TextView.class, texts);
        StringBuilder shown = new StringBuilder().append(list.getAdapter().getItemCount());
        for (View text : texts) {
            shown.append('|').append(((TextView) text).getText());
        }
        return shown.toString();
    }

    /** The refresh item's spinner: a plain ProgressBar (the seek bar is one too). */
    private static boolean progressShown(Audio539492 activity) {
        // Idles first so that UI updates posted by broadcasts show before the check.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> bars = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), ProgressBar.class, bars);
        for (View bar : bars) {
            // The exact-class test skips ProgressBar subclasses such as the seek bar, and isShown
            // also requires every ancestor to be visible.
            if (bar.getClass() == ProgressBar.class && bar.isShown()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void expandsSavesLoadsAndRefreshes() throws Exception {
        // With no saved file yet, the LOAD the screen starts does not load, and the screen then
        // asks for EXPAND.
        ActivityController<Audio539492> first = Robolectric.buildActivity(Audio539492.class).setup();
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager());
        String shown = rows(first.get());
        // Three rows: the bundled chime and the two feed episodes that have enclosures. The feed
        // entry itself is gone, since it is replaced by its episodes.
        assertTrue(shown, shown.startsWith("3|") && shown.contains("Chime") && shown.contains("Episode 2")
                && shown.contains("Episode 1") && !shown.contains("Podcast"));
        File file = app.getFileStreamPath("Audio539492_playlist.json");
        assertTrue(file.exists());
        assertFalse(progressShown(first.get()));
        // Modes chosen on the screen go into the file that closing the screen saves.
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        // One click on each indicator sets shuffle to SHUFFLE and repeat to ONE_TRACK, as the
        // saved file checked below shows.
        first.get().findViewById(R.id.indicator_repeat).performClick();
        // Closing the screen starts only a SAVE, which runManager then runs.
        first.pause().stop().destroy();
        assertEquals(Arrays.asList("SAVE"), runManager());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("SHUFFLE", json.getString("shuffleMode"));
        assertEquals("ONE_TRACK", json.getString("repeatMode"));
        // The shuffle order has one entry for each of the three tracks.
        assertEquals(3, json.getJSONArray("shuffleOrder").length());

        // Within a day the saved playlist is loaded, not expanded.
        ActivityController<Audio539492> second = Robolectric.buildActivity(Audio539492.class).setup();
        // A file less than a day old is loaded and then saved, with no EXPAND.
        assertEquals(Arrays.asList("LOAD", "SAVE"), runManager());
        // The loaded list shows exactly the same count and texts as the expanded one.
        assertEquals(shown, rows(second.get()));

        // The refresh item expands again, its progress shown until the expanded list arrives.
        shadowOf(second.get()).clickMenuItem(R.id.refresh);
        // The spinner is already visible after the click, before the manager has run.
        assertTrue(progressShown(second.get()));
        assertEquals(Arrays.asList("EXPAND"), runManager());
        assertFalse(progressShown(second.get()));
        // The refresh expands with saving enabled, so the stored status ends as SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio539492_PlaylistManager.readStatus(app));

        // On return the saved status makes the screen reload.
        second.pause().stop();
        // Runs whatever stopping the screen started, so that restart begins with an empty queue.
        runManager();
        second.restart();
        // On restart the SAVED status makes the screen load again, and the load is followed by a
        // save.
        assertEquals(Arrays.asList("LOAD", "SAVE"), runManager());
        second.pause().stop().destroy();
        runManager();

        // A file older than a day is expanded again.
        json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // 25 hours back, one hour past the one-day limit.
        json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        ActivityController<Audio539492> third = Robolectric.buildActivity(Audio539492.class).setup();
        // The load of the old file is rejected, so the screen falls back to EXPAND.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), runManager());
        third.pause().stop().destroy();
    }

    @Test
    public void failedRefreshStopsTheProgress() {
        ActivityController<Audio539492> controller = Robolectric.buildActivity(Audio539492.class).setup();
        Audio539492 activity = controller.get();
        runManager();
        // With the server gone, the feed request fails during the EXPAND that the refresh starts.
        server.stop(0);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(progressShown(activity));
        assertEquals(Arrays.asList("EXPAND"), runManager());
        // A failed expansion is stored as ERROR_EXPANDING, and its broadcast is what hides the
        // spinner.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio539492_PlaylistManager.readStatus(app));
        assertFalse(progressShown(activity));
        controller.pause().stop().destroy();
    }
}
