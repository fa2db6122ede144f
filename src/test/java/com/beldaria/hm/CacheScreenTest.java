/*
 * Opens the Audio539492 screen with the cache service and audio service bound through preset
 * shadow binders, a local HTTP server from AudioCacheTest and AsyncTasks that run inline. The
 * tests then check how the screen loads the saved cache map files and what the context-menu groups
 * 11 to 19 do. Service intents the screen starts are drained through started(). The worker
 * services AudioCacheLoader and FileDownloader are built by hand, their onHandleIntent runs on the
 * test thread, and an idle of the main looper then delivers the results. The static cache maps for
 * both file names are cleared before and after each test.
 */
package com.beldaria.hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The cache from the screen: binding the cache service, the sync, and the context-menu groups 11 to 19. */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
    static final String X = AudioCacheTest.X;
    static final String TONE = AudioCacheTest.TONE;
    static final String SHARED = "audio_cache.dat";
    /**
     * Both names are files in the app's private files folder, read through getFileStreamPath.
     */
    static final String OLD = "Audio539492_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioCacheService cache;
    private ActivityController<Audio539492> screen;
    /**
     * A copy of the download notification taken at each progress broadcast, so tests can check the
     * last progress value.
     */
    private final List<Notification> progressShown = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Runs each AsyncTask at once on the calling thread, so its results are ready when the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Screens and services of earlier tests in this JVM stay registered and keep their maps
        PlaylistManagerTest.newBroadcastManager();
        // putCache with null drops the in-memory map for that file name, so open() cannot find a
        // map left by an earlier test.
        AudioCacheService.putCache(SHARED, null);
        AudioCacheService.putCache(OLD, null);
        // The latch is already at zero, so anything that awaits it goes on at once.
        server = AudioCacheTest.startServer(new CountDownLatch(0));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // The binders the screen's two bindService calls get
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        // The intent must match the screen's binding intent, START action included, for the screen
        // to get this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.beldaria.hm.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        server.stop(0);
        if (screen != null) {
            // Running the screen through pause, stop and destroy lets it unbind and unregister
            // before the cache service is destroyed.
            screen.pause().stop().destroy();
        }
        cache.onDestroy();
        AudioCacheService.putCache(SHARED, null);
        AudioCacheService.putCache(OLD, null);
    }

    private Audio539492 open() {
        screen = Robolectric.buildActivity(Audio539492.class).setup();
        // Runs work that the screen posted while starting up.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Takes every service intent started so far and returns those for the given class. */
    private List<Intent> started(Class<?> type) {
        List<Intent> found = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so intents of other classes are
        // dropped too and a later call sees only newer starts.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                found.add(i);
            }
        }
        return found;
    }

    private void select(int group, int position) {
        // The position becomes the menu item's id next to the group id.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void download() {
        // Uses the first FileDownloader request and drops any other started intents.
        Intent request = started(FileDownloader.class).get(0);
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingScreenLoadsSharedFileAndRetiresOldOne() throws IOException {
        // The shared map holds a queued item and TONE marked as downloaded; the old map holds one
        // downloaded item.
        AudioCacheMap shared = new AudioCacheMap(10, null);
        shared.setStatus("http://h/other.ogg", CacheItem.Status.QUEUED);
        // Tone is saved as downloaded, but its file is gone
        shared.setMergeFlag(TONE, true);
        shared.setStatus(TONE, CacheItem.Status.DOWNLOADED);
        shared.saveTo(app.getFileStreamPath(SHARED));
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setMergeFlag("http://h/old.ogg", true);
        old.setStatus("http://h/old.ogg", CacheItem.Status.DOWNLOADED);
        old.saveTo(app.getFileStreamPath(OLD));

        open();
        List<Intent> loads = started(AudioCacheLoader.class);
        // The screen starts one loader for each of the two files.
        assertEquals(2, loads.size());
        for (Intent load : loads) {
            Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // After both loads the shared file is current, the old file's entry has merged into it,
        // and the old file is deleted and marked not found.
        assertEquals(SHARED, cache.currentFilename);
        assertTrue(cache.hasItem("http://h/other.ogg"));
        assertTrue(cache.isItemCached("http://h/old.ogg"));
        assertTrue(cache.hasItem(TONE));
        assertFalse(cache.isItemCached(TONE));
        assertFalse(app.getFileStreamPath(OLD).exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, OLD));
    }

    /** A second open finds the map already in memory. */
    @Test
    public void syncClearsDownloadWhoseFileIsGone() {
        AudioCacheMap shared = new AudioCacheMap(10, null);
        shared.setMergeFlag(TONE, true);
        shared.setStatus(TONE, CacheItem.Status.DOWNLOADED);
        // Putting the map in memory means open() uses it without a loader, and the sync still
        // drops TONE's cached state.
        AudioCacheService.putCache(SHARED, shared);

        open();
        assertTrue(cache.hasItem(TONE));
        assertFalse(cache.isItemCached(TONE));
    }

    @Test
    public void contextMenuGroupsDriveTheCache() {
        open();
        // Object matches no started intent's class name, so this only empties the queue of started
        // intents.
        started(Object.class);
        IntentFilter progress = new IntentFilter("com.beldaria.hm.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after open, so only progress from this test's downloads is recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressShown.add(shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification));
            }
        }, progress);

        // 12 buffer: downloads into the cache folder with a progress notification
        select(12, 1);
        download();
        File file = new File(cache.getItemPath(TONE));
        assertTrue(cache.isItemCached(TONE));
        assertTrue(file.exists());
        Notification last = progressShown.get(progressShown.size() - 1);
        // The last progress value equals the body the server sends.
        assertEquals(AudioCacheTest.BODY.length, last.extras.getInt(Notification.EXTRA_PROGRESS));

        // 18 reset position, 19 delete
        cache.setPlaybackPosition(TONE, 5000);
        select(18, 1);
        assertEquals(0, cache.getItem(TONE).playbackPosition);
        select(19, 1);
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(TONE));

        // 12 then 13: the queued download is cancelled
        select(12, 1);
        assertEquals(CacheItem.CacheState.QUEUED, cache.cacheMap.getState(TONE));
        // The queued request is kept so it can be handled after the cancel.
        List<Intent> requests = started(FileDownloader.class);
        select(13, 1);
        Intent cancel = started(FileDownloader.class).get(0);
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The cancel reaches the downloader before the queued request is handled, so the request
        // ends with no file and the item's state back to NONE.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(requests.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.NONE, cache.cacheMap.getState(TONE));
        assertFalse(file.exists());

        // 11 buffer and play: downloads, then the play intent reaches the audio service
        select(11, 1);
        download();
        assertTrue(cache.isItemCached(TONE));
        Intent play = started(AudioService.class).get(0);
        assertEquals("com.beldaria.hm.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(X + "TRACK_INDEX", -1));
        // 11 on the downloaded track plays it at once
        select(11, 1);
        assertEquals(1, started(AudioService.class).get(0).getIntExtra(X + "TRACK_INDEX", -1));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // 14/15 play now; 16/17 pause and stop leave a row that is not playing alone
        select(15, 0);
        assertEquals(0, started(AudioService.class).get(0).getIntExtra(X + "TRACK_INDEX", -1));
        // Pause and stop on row 2, which is not playing, start no audio service intent.
        select(16, 2);
        select(17, 2);
        assertTrue(started(AudioService.class).isEmpty());
    }
}
