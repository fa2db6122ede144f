/*
 * Robolectric tests of the audio cache: the AudioCacheMap's eviction, status and merge rules, and
 * the AudioCacheService with the saver, loader, updater and FileDownloader services it starts.
 * setUp runs AsyncTasks inline, starts a local HttpServer on port 8765 and collects each matching
 * local broadcast into broadcasts. Robolectric only records the services the app starts, so each
 * test pops the intent with next, runs the worker itself through onHandleIntent, then idles the
 * main looper so the resulting broadcasts arrive. tearDown frees the port and clears the
 * statically kept maps of both cache files so no test sees another's state.
 */
package com.beldaria.hm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The cache map's rules, the saver, loader, updater and downloader services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every extra key the services use in these tests.
     */
    static final String X = "com.beldaria.hm.extra.";
    /**
     * Served by startServer below; host and port must match its bind address.
     */
    static final String TONE = "http://localhost:8765/audio/tone.ogg";
    /**
     * 40000 bytes, enough for more than one PROGRESS broadcast.
     */
    static final byte[] BODY = new byte[40000];

    static {
        // Each byte is i*7 cut to a byte, e.g. i = 37 gives 259, stored as 3, so a chunk written
        // at the wrong offset fails assertArrayEquals.
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 7);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Holds /audio/slow.ogg halfway; counted down by cancelStopsRunningDownload and by tearDown so
     * no handler thread is left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    /** Serves BODY as audio/ogg at /audio/tone.ogg and /audio/slow.ogg (half, then waits), as text/html at /page.html. */
    static HttpServer startServer(CountDownLatch release) throws IOException {
        // Fixed port: server.stop(0) in tearDown must free it before the next test binds it again.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/audio/tone.ogg", ex -> answer(ex, "audio/ogg", null));
        server.createContext("/audio/slow.ogg", ex -> answer(ex, "audio/ogg", release));
        server.createContext("/page.html", ex -> answer(ex, "text/html; charset=utf-8", null));
        // A thread pool keeps a handler blocked on the latch from holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static void answer(HttpExchange ex, String type, CountDownLatch release) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Announcing the full length as Content-Length lets the downloader report a TOTAL_BYTES of
        // 40000 even while only half has been sent.
        ex.sendResponseHeaders(200, BODY.length);
        try (OutputStream out = ex.getResponseBody()) {
            // With a latch, 20000 bytes go out and are flushed so the client's .part file grows
            // before the wait.
            int half = release != null ? BODY.length / 2 : BODY.length;
            out.write(BODY, 0, half);
            out.flush();
            if (release != null) {
                // Waits at most 10 s, then sends the rest even if the latch was never counted
                // down.
                release.await(10, TimeUnit.SECONDS);
                out.write(BODY, half, BODY.length - half);
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    @Before
    public void setUp() throws IOException {
        // Runs AsyncTask work on the calling thread, so the services' background work is done when
        // the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = startServer(release);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR", "AudioCacheLoader.broadcast.LOADED", "AudioCacheUpdater.broadcast.SAVED"}) {
            filter.addAction("com.beldaria.hm." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Keeps every matching broadcast in arrival order; received filters them by action.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Comes before stopping the server so a slow handler stops waiting.
        release.countDown();
        server.stop(0);
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        // putCache is static, so a map left by one test would otherwise carry over to the next.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("t.dat", null);
    }

    private AudioCacheService cacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        // The saver, loader and serviceIntentsStartTheirWorkers checks all expect this to be the
        // current file.
        controller.get().currentFilename = "audio_cache.dat";
        return controller.get();
    }

    /** The next service intent the app started, which must be for the given class. */
    private Intent next(Class<?> type) {
        // Pops the recorded starts in order; the assertion checks which worker each one is for.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void download(Intent request) {
        // Calling onHandleIntent on the test thread makes the download finish before the looper is
        // idled to deliver its broadcasts.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matching the end of the action lets tests pass short names such as "LOADED".
            if (intent.getAction().endsWith(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void mapDropsLeastRecentlyUsedItemAndItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (from, to, success) -> deleted.add(from + " " + success));
        for (String key : new String[] {"http://h/a.ogg", "http://h/b.ogg"}) {
            map.setMergeFlag(key, true);
            new File(map.getPath()).mkdirs();
            assertTrue(new File(map.getFilePath(key)).createNewFile());
        }
        String pathB = map.getFilePath("http://h/b.ogg");
        map.getItem("http://h/a.ogg");
        map.setStatus("http://h/c.ogg", CacheItem.Status.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(map.contains("http://h/a.ogg"));
        assertFalse(map.contains("http://h/b.ogg"));
        assertTrue(map.contains("http://h/c.ogg"));
        assertEquals(Arrays.asList("http://h/b.ogg true"), deleted);
        assertFalse(new File(pathB).exists());
        assertTrue(new File(map.getFilePath("http://h/a.ogg")).exists());
    }

    @Test
    public void statusSetsMatchingStateAndMergeKeepsDownloads() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        List<CacheItem.Status> told = new ArrayList<>();
        map.statusChangeListener = (key, status) -> told.add(status);
        // READY, CANCELLED and ERROR all leave the state NONE; the listener gets one call per
        // setStatus, six in all.
        String[][] pairs = {{"QUEUED", "QUEUED"}, {"DOWNLOADING", "DOWNLOADING"}, {"DOWNLOADED", "DOWNLOADED"},
                {"READY", "NONE"}, {"CANCELLED", "NONE"}, {"ERROR", "NONE"}};
        for (String[] pair : pairs) {
            map.setStatus(TONE, CacheItem.Status.valueOf(pair[0]));
            assertEquals(CacheItem.CacheState.valueOf(pair[1]), map.getState(TONE));
        }
        assertEquals(6, told.size());

        // Merging keeps the DOWNLOADED entry over the other map's QUEUED one and adds keys only
        // the other map has; merging back copies the cached state the other way.
        AudioCacheMap mine = new AudioCacheMap(10, null);
        mine.setMergeFlag(TONE, true);
        mine.setStatus(TONE, CacheItem.Status.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus(TONE, CacheItem.Status.QUEUED);
        other.setStatus("http://h/new.ogg", CacheItem.Status.QUEUED);
        mine.merge(other);
        assertTrue(mine.isCached(TONE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, mine.getState(TONE));
        assertEquals(CacheItem.CacheState.QUEUED, mine.getState("http://h/new.ogg"));
        other.merge(mine);
        assertTrue(other.isCached(TONE));
    }

    @Test
    public void mapSurvivesRestartThroughSaverAndLoader() {
        AudioCacheService service = cacheService();
        // Uses t.dat, whose kept map tearDown clears.
        service.currentFilename = "t.dat";
        service.setItemMergeFlag(TONE, true);
        service.setItemStatus(TONE, CacheItem.Status.DOWNLOADED);
        service.setPlaybackPosition(TONE, 1234);
        service.saveCache("t.dat");
        Intent save = next(AudioCacheSaver.class);
        // Runs the saver the service asked for, which writes t.dat into the app's files.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        assertTrue(app.getFileStreamPath("t.dat").exists());

        // Clearing the kept map forces the restarted service to read t.dat from disk through the
        // loader.
        AudioCacheService.putCache("t.dat", null);
        AudioCacheService restarted = cacheService();
        restarted.switchToCache("t.dat", false);
        Intent load = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("t.dat", received("LOADED").get(0).getStringExtra(X + "FILENAME"));
        assertTrue(restarted.isItemCached(TONE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.cacheMap.getState(TONE));
        // The playback position 1234 must come back along with the status and merge flag.
        assertEquals(1234, restarted.getItem(TONE).playbackPosition);
    }

    @Test
    public void lateSaveAndLoadResultsKeepLaterWork() throws Exception {
        AudioCacheService service = cacheService();
        service.saveCache("t.dat");
        Intent save = next(AudioCacheSaver.class);
        // Puts the status change at least a millisecond after the save was requested.
        Thread.sleep(2);
        service.setItemStatus(TONE, CacheItem.Status.QUEUED);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        shadowOf(Looper.getMainLooper()).idle();
        // A change made while the save ran is saved when the next download finishes.
        assertFalse(service.enqueueDownload(""));
        next(AudioCacheSaver.class);

        // A load that ends after another file became current leaves its file loadable again.
        AudioCacheService.putCache("t.dat", null);
        service.switchToCache("t.dat", false);
        Intent load = next(AudioCacheLoader.class);
        // Moving to another file before the loader runs makes the t.dat result arrive late.
        service.switchToCache("audio_cache.dat", false);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        // The check is that a new load of t.dat starts a loader.
        service.loadCache("t.dat");
        next(AudioCacheLoader.class);
    }

    @Test
    public void updaterRecordsDownloadOfAnotherCacheFile() throws IOException {
        AudioCacheService service = cacheService();
        // A download finished for a cache file that is not the current one ("other.dat").
        Intent done = new Intent("com.beldaria.hm.FileDownloader.broadcast.DOWNLOADED")
                .putExtra(X + "FROM_URI", TONE).putExtra(X + "TO_PATH", "/cache/1234_tone.ogg")
                .putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat");
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = next(AudioCacheUpdater.class);
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        shadowOf(Looper.getMainLooper()).idle();

        // The updater wrote into other.dat on disk; the stored file name is the last segment of
        // TO_PATH.
        AudioCacheMap other = AudioCacheMap.loadFrom(app.getFileStreamPath("other.dat"));
        assertTrue(other.isCached(TONE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState(TONE));
        assertEquals("1234_tone.ogg", other.getItem(TONE).fileName);
        assertEquals(TONE, received("SAVED").get(0).getStringExtra(X + "KEY"));
        // The current service's map gains no entry for the key.
        assertFalse(service.hasItem(TONE));
    }

    @Test
    public void downloadsIntoCacheFolderWithProgress() throws IOException {
        AudioCacheService service = cacheService();
        // The enqueue succeeds and leaves the item QUEUED; the FileDownloader start is taken by
        // next and run here.
        assertTrue(service.enqueueDownload(TONE));
        assertEquals(CacheItem.CacheState.QUEUED, service.cacheMap.getState(TONE));
        download(next(FileDownloader.class));

        assertTrue(service.isItemCached(TONE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.cacheMap.getState(TONE));
        File file = new File(service.getItemPath(TONE));
        assertEquals(service.getCachePath(), file.getParent());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        List<Intent> progress = received("PROGRESS");
        // 40000 bytes give more than one PROGRESS broadcast, and the last one reports all 40000 of
        // 40000 bytes.
        assertTrue(progress.size() > 1);
        Intent last = progress.get(progress.size() - 1);
        assertEquals(BODY.length, last.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(BODY.length, last.getLongExtra(X + "TOTAL_BYTES", 0));
    }

    @Test
    public void refusesHtmlAnswer() {
        AudioCacheService service = cacheService();
        String page = "http://localhost:8765/page.html";
        service.enqueueDownload(page);
        download(next(FileDownloader.class));

        // The message names the refused content type. The status becomes ERROR and no file is left
        // at the item's path.
        assertTrue(received("ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(service.isItemCached(page));
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String slow = "http://localhost:8765/audio/slow.ogg";
        File to = new File(app.getExternalFilesDir(null), "slow.ogg");
        File part = new File(to.getPath() + ".part");
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // onStartCommand, unlike onHandleIntent, keeps the download on the service's own worker,
        // so the test thread can cancel it midway.
        downloader.onStartCommand(new Intent(app, FileDownloader.class)
                .putExtra(X + "FROM_URI", slow).putExtra(X + "TO_PATH", to.getPath()), 0, 1);
        // Polls up to 500 × 20 ms = 10 s for the first half to reach the .part file.
        for (int i = 0; i < 500 && part.length() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(part.length() > 0);
        // The cancel names the same uri and carries the current time.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", slow).putExtra(X + "TIMESTAMP", System.currentTimeMillis()), 0, 2);
        // Lets the server send the rest so the downloader is not left waiting on a half-sent body.
        release.countDown();
        for (int i = 0; i < 500 && received("CANCELLED").isEmpty(); i++) {
            Thread.sleep(20);
            // Broadcasts from the worker are delivered only when the main looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(slow, received("CANCELLED").get(0).getStringExtra(X + "FROM_URI"));
        // Neither the target nor its .part file may remain.
        assertFalse(to.exists());
        assertFalse(part.exists());
    }

    @Test
    public void serviceIntentsStartTheirWorkers() {
        AudioCacheService service = cacheService();
        // DOWNLOAD targets getItemPath; SAVE_CACHE and LOAD_CACHE without a FILENAME use the
        // current file.
        service.onStartCommand(new Intent("com.beldaria.hm.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", TONE), 0, 1);
        assertEquals(service.getItemPath(TONE), next(FileDownloader.class).getStringExtra(X + "TO_PATH"));
        service.onStartCommand(new Intent("com.beldaria.hm.AudioCache.action.SAVE_CACHE"), 0, 2);
        assertEquals("audio_cache.dat", next(AudioCacheSaver.class).getStringExtra(X + "FILENAME"));
        service.onStartCommand(new Intent("com.beldaria.hm.AudioCache.action.LOAD_CACHE"), 0, 3);
        assertEquals("audio_cache.dat", next(AudioCacheLoader.class).getStringExtra(X + "FILENAME"));
    }

    @Test
    public void offlineDownloadIsRefused() {
        AudioCacheService service = cacheService();
        // No active network makes NetworkChecker report offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(NetworkChecker.isOnline());
        assertFalse(service.enqueueDownload(TONE));
        assertNull(shadowOf(app).getNextStartedService());
        // The refused download starts no worker and takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
