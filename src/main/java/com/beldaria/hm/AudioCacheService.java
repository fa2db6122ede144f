/*
 * Keeps the in-memory audio cache map for the current cache file and drives helper services around
 * it: FileDownloader fetches items, AudioCacheLoader and AudioCacheSaver read and write cache
 * files, and AudioCacheUpdater records downloads in a cache file that is not current. Each helper
 * reports back through local broadcasts, which the four inner receivers turn into item status
 * changes, foreground bookkeeping and this service's own AudioCache broadcasts. State is shared
 * through cacheMap, currentFilename, the loading, saving and queued names, pendingDownloads, the
 * activeDownloads counter and the static caches map keyed by file name. Each download start that
 * goes foreground is paired with onDownloadFinished, and the last finish saves unsaved changes and
 * leaves the foreground.
 */
package com.beldaria.hm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
     * current one. A saved result is always rebroadcast as DOWNLOADED, but the foreground count is
     * only released when the key is still tracked as pending, so keys that were never counted here
     * do not lower it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent args) {
            String action = args.getAction();

            if ("com.beldaria.hm.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = args.getStringExtra("com.beldaria.hm.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = args.getStringExtra("com.beldaria.hm.extra.PATH");
                    boolean autoplay = args.getBooleanExtra("com.beldaria.hm.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent = args.getParcelableExtra("com.beldaria.hm.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // isDownloading is checked before removePendingDownload, because after the
                    // removal the key would no longer be found and the matching onDownloadFinished
                    // would be skipped.
                    if (isDownloading(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.beldaria.hm.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = args.getStringExtra("com.beldaria.hm.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            } else if ("com.beldaria.hm.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = args.getStringExtra("com.beldaria.hm.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    removePendingDownload(key);
                    onDownloadFinished();
                }
            }
        }
    }
    
    /**
     * Handles FileDownloader progress for one item. Each event is acted on only when the download
     * was started for the current cache file or the current map already holds the key, so reports
     * for other cache files leave this map alone.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent args) {
            String action = args.getAction();

            String cacheName = args.getStringExtra("com.beldaria.hm.extra.AUDIO_CACHE_FILENAME");
            // download() stamps each request with the currentFilename of that moment. If the user
            // switches cache files before the result arrives, this is false, and a finished item
            // is then handed to startUpdater for its own file.
            boolean currentlyActive = cacheName != null && cacheName.equals(currentFilename);

            if ("com.beldaria.hm.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = args.getStringExtra("com.beldaria.hm.extra.FROM_URI");

                if (from != null && from.length() > 0 &&
                    (currentlyActive || cacheMap.contains(from))) {
                    String to = args.getStringExtra("com.beldaria.hm.extra.TO_PATH");

                    // Only the pending set is updated here, not activeDownloads, so a DOWNLOADING
                    // report for a key never passed through download() adds no foreground count.
                    cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);

                    addPendingDownload(from);

                    broadcastDownloading(from, to);
                }
            }

            if ("com.beldaria.hm.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = args.getStringExtra("com.beldaria.hm.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    if ( currentlyActive || cacheMap.contains(from)) {

                        String to = args.getStringExtra("com.beldaria.hm.extra.TO_PATH");

                        // The merge flag is set before the DOWNLOADED status, so listeners
                        // reacting to the status change already see the item marked for merging.
                        cacheMap.setMergeFlag(from, true);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);

                        if (args.getBooleanExtra("com.beldaria.hm.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = args.getParcelableExtra("com.beldaria.hm.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Taken before removePendingDownload, which would otherwise make
                        // isDownloading false and skip the release of the foreground count.
                        boolean isPending = currentlyActive || isDownloading(from);

                        removePendingDownload(from);

                        broadcastDownloaded(from, to);

                        if (isPending) {
                            onDownloadFinished();
                        }
                    }

                    // This runs even when the current map also holds the key, so the item is
                    // recorded in the file it was started for as well; startUpdater does nothing
                    // when the cache name, key or path is missing or empty.
                    if (!currentlyActive) {
                        // Item is in another cached file
                        String to = args.getStringExtra("com.beldaria.hm.extra.TO_PATH");

                        startUpdater(cacheName, from, to, args);
                    }
                }
            } else if ("com.beldaria.hm.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = args.getStringExtra("com.beldaria.hm.extra.FROM_URI");

                if (from != null && from.length() > 0 &&
                    (currentlyActive || cacheMap.contains(from))) {
                    // A missing extra reads as 0. The notification title is the last path segment
                    // of TO_PATH, for example "/cache/audio/talk.mp3" gives "talk.mp3", and an
                    // absent path leaves the title empty.
                    long progress = args.getLongExtra("com.beldaria.hm.extra.PROGRESS_BYTES", 0);
                    long max = args.getLongExtra("com.beldaria.hm.extra.TOTAL_BYTES", 0);

                    String title = "";
                    String to = args.getStringExtra("com.beldaria.hm.extra.TO_PATH");
                    if (to != null) {
                        title = getFileName(to);
                    }

                    // The builder is shared by every progress update, so each call replaces the
                    // text and bar of the single notification posted under the download
                    // notification id.
                    Notification n = getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int)max, (int)progress, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, n);
                }

            }  else if ("com.beldaria.hm.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = args.getStringExtra("com.beldaria.hm.extra.FROM_URI");

                if (from != null && from.length() > 0 &&
                    (currentlyActive || cacheMap.contains(from))) {
                    cacheMap.setStatus(from, CacheItem.Status.CANCELLED);

                    if (currentlyActive || isDownloading(from)) {
                        removePendingDownload(from);
                        onDownloadFinished();
                    }
                }
            } else if ("com.beldaria.hm.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = args.getStringExtra("com.beldaria.hm.extra.FROM_URI");

                if (from != null && from.length() > 0 &&
                    (currentlyActive || cacheMap.contains(from))) {
                    cacheMap.setStatus(from, CacheItem.Status.ERROR);
                    // A message from the downloader is passed on under the same AudioCache ERROR
                    // action; without one, broadcastError sends the generic error with an empty
                    // FILE extra.
                    String errorMessage = args.getStringExtra("com.beldaria.hm.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent intent = new Intent();
                        intent.setAction("com.beldaria.hm.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.beldaria.hm.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(intent);
                    } else {
                        broadcastError();
                    }

                    if (currentlyActive || isDownloading(from)) {
                        removePendingDownload(from);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A load with the merge-and-delete flag folds another file
     * into the current map; a normal load only takes effect when it is for the current file name,
     * and any other result is matched against loadingFilename so that stale reports are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent args) {
            String action = args.getAction();

            if ("com.beldaria.hm.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = args.getStringExtra("com.beldaria.hm.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = args.getBooleanExtra("com.beldaria.hm.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // Touching lastChangeTime marks the merged map as unsaved, so the next
                        // save-if-changed writes it under the current name.
                        if (mergeAndDelete(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // switchToCache runs while loadingFilename still names this file, so if no
                        // map is held under the name, the loadCache it calls sees the same name
                        // already loading and does not start a second load.
                        switchToCache(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // No longer current: the loaded map stays held under its name.
                        loadingFilename = "";
                    }
                }
            } else if ("com.beldaria.hm.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = args.getStringExtra("com.beldaria.hm.extra.FILENAME");

                // A cancel for a name that is no longer loading is ignored and broadcasts nothing.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.beldaria.hm.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = args.getStringExtra("com.beldaria.hm.extra.FILENAME");
                boolean mergeAndDelete = args.getBooleanExtra("com.beldaria.hm.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // A merge source that is missing is recorded in preferences as not found, with
                    // no error broadcast.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if ("com.beldaria.hm.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = args.getStringExtra("com.beldaria.hm.extra.FILENAME");
                boolean mergeAndDelete = args.getBooleanExtra("com.beldaria.hm.extra.MERGE_AND_DELETE", false);

                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Each outcome only counts when it matches savingFilename;
     * clearing that name lets startSaver run again for the same file, and each outcome then starts
     * a queued load if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent args) {
            String action = args.getAction();

            if ("com.beldaria.hm.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = args.getStringExtra("com.beldaria.hm.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // Only a completed save moves lastSaveTime, so a cancelled or failed save
                    // leaves hasUnsavedChanges true. It moves to when the save started, so a
                    // change made while it ran is saved next time.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(filename);

                    savingFilename = "";

                    // Start the queued load, if any
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.beldaria.hm.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = args.getStringExtra("com.beldaria.hm.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    // Start the queued load, if any
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.beldaria.hm.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = args.getStringExtra("com.beldaria.hm.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    // Start the queued load, if any
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * One receiver per helper service; each is created and registered once in onCreate and
     * unregistered and cleared in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * In-process broadcasts, used both to receive helper results and to publish AudioCache events.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Millisecond timestamps: lastChangeTime moves on each edit, lastSaveTime only on a completed
     * save, and saveStartTime holds the start of the save in progress. hasUnsavedChanges compares
     * the first two.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Names of the file being loaded and saved, used to match helper results; both are null until
     * onCreate sets them to empty, and an empty value means none in progress.
     */
    private String loadingFilename;
    private String savingFilename;
    private String queuedFilename = "";

    /**
     * Keys of downloads awaiting a result; null while empty, and isDownloading treats null as
     * empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Static, so held maps outlive a single service instance and are shared with the helper
     * services, which only receive a file name; created on the first putCache.
     */
    private static Map<String, AudioCacheMap> caches;

    String currentFilename = "";
    private StatusListener statusListener;

    /**
     * Count of download starts that took the foreground; onDownloadFinished lowers it and leaves
     * the foreground when it reaches zero.
     */
    private int activeDownloads;

    /**
     * The fixed capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Each call must be matched by one onDownloadFinished, or the service stays in the foreground
     * with the notification shown.
     */
    private void showForegroundNotification(Notification n) {
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Asks AudioCacheUpdater to record a finished download in the named cache file. All extras of
     * the downloader broadcast, including the autoplay ones, are copied first, then the cache
     * name, key and path are written over them so these three always reflect the arguments.
     */
    private void startUpdater(String cacheName, String key, String toPath, Intent args) {
        if (cacheName != null && !cacheName.isEmpty() &&
            key != null && !key.isEmpty() &&
            toPath != null && !toPath.isEmpty()) {

            Intent serviceIntent = new Intent("com.beldaria.hm.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

            if (args != null) {
                serviceIntent.putExtras(args.getExtras());
            }

            serviceIntent.putExtra("com.beldaria.hm.extra.AUDIO_CACHE_FILENAME", cacheName);
            serviceIntent.putExtra("com.beldaria.hm.extra.KEY", key);
            serviceIntent.putExtra("com.beldaria.hm.extra.PATH", toPath);

            ContextCompat.startForegroundService(this, serviceIntent);
        }
    }

    /**
     * Each not-found file gets its own boolean preference named with this prefix, for example
     * "notfound_" plus "old.cache" gives "notfound_old.cache".
     */
    private static String PREFS_NAME = "AudioCacheService";
    private static String PREF_NOTFOUND = "notfound_";

    /**
     * Holds the map under the name, or removes the name when the map is null; a null or empty name
     * is ignored.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns the text after the last '/', falling back to the last '\' only when there is no '/'.
     * Example: "dir/sub/a.mp3" gives "a.mp3", "C:\\x\\b.ogg" gives "b.ogg", "song" stays "song"
     * and null gives "".
     */
    static String getFileName(String path) {
        String name = "";

        if (path != null) {
            name = path;
            int pos = path.lastIndexOf('/');

            if (pos < 0) {
                pos = path.lastIndexOf('\\');
            }

            if (pos >= 0) {
                name = path.substring(pos + 1);
            }
        }

        return name;
    }

    /**
     * The name must not be null; an empty name reads as not found false without touching
     * preferences.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(PREF_NOTFOUND + filename, false);
            }
        }

        return notFound;
    }

    /**
     * A start for the name already being saved is skipped. The intent carries only the file name,
     * so the map is published in the static caches under that name first, and saveStartTime is
     * taken before the saver starts so that edits made while it runs stay newer than the eventual
     * lastSaveTime.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent serviceIntent = new Intent(this, AudioCacheSaver.class);

                putCache(filename, cache);

                serviceIntent.putExtra("com.beldaria.hm.extra.FILENAME", filename);

                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, serviceIntent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map is held, or when nothing is held under
     * the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                return caches.get(filename);
            }
        }

        return null;
    }

    /**
     * apply() writes the preference in the background, so a read right after may still see the old
     * value only in another process, not through this SharedPreferences instance.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Turns deletion results reported by the maps into DELETED broadcasts, or into an error
     * message that names the target path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String from, String to, boolean success) {
            if (success) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * Java runs field initializers in textual order, so deleteListener above is already set here;
     * statusChangeListener is declared below, so it is attached to this map in onCreate instead.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Every status change in the active map marks it unsaved, is rebroadcast as STATUS_CHANGE, and
     * is then forwarded to statusListener when one is set.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Folds the map loaded for another file into the current file and retires that file. Example:
     * current file "a" and a merge-and-delete load of "b": b's map is given the current map
     * through merge, becomes cacheMap, is held under "a", file "b" is deleted in the background,
     * marked not found and dropped from caches. Returns false, changing nothing, when the name is
     * the current one or no map is held for it.
     */
    private boolean mergeAndDelete(String filename) {
        boolean success = false;

        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap cache = getCache(filename);

            if (cache != null) {
                if (cache != null) {
                    cache.deleteListener = deleteListener;
                    cache.statusChangeListener = statusChangeListener;

                    // Merging a map into itself is skipped, as is merging when there is no current
                    // map.
                    if (cache != cacheMap && cacheMap != null) {
                        cache.merge(cacheMap);
                    }

                    cacheMap = cache;

                    // The merged map is held under the current name, so later saves and loads for
                    // that name use it.
                    putCache(currentFilename, cacheMap);
                }

                File cacheFile = getFileStreamPath(filename);
                String cachePath = cacheFile.getAbsolutePath();

                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                        }
                    }).execute(cachePath);
                }

                markNotFound(this, filename);

                // Remove cache
                if (filename != null && filename.length() > 0) {
                    if (caches != null) {
                        caches.remove(filename);
                    }
                }

                success = true;
            }
        }

        return success;
    }

    /**
     * Saves the active map under the given name, which may differ from currentFilename.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Only the current file is saved; with no edits since the last completed save nothing starts.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Each AudioCache broadcast carries CATEGORY_DEFAULT, the same category this service adds to
     * every filter it registers.
     */
    private void broadcastDownloading(String from, String to) {
    	Intent args = new Intent();
        args.setAction("com.beldaria.hm.AudioCache.broadcast.DOWNLOADING");
        args.addCategory(Intent.CATEGORY_DEFAULT);
        args.putExtra("com.beldaria.hm.extra.FROM_URI", from);
        args.putExtra("com.beldaria.hm.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(args);
    }

    final void broadcastDownloaded(String from, String to) {
    	Intent args = new Intent();
    	args.setAction("com.beldaria.hm.AudioCache.broadcast.DOWNLOADED");
    	args.addCategory(Intent.CATEGORY_DEFAULT);
    	args.putExtra("com.beldaria.hm.extra.FROM_URI", from);
    	args.putExtra("com.beldaria.hm.extra.TO_PATH", to);
    	broadcastManager.sendBroadcast(args);
    }

    /**
     * Sent instead of DOWNLOADED when download() finds the file already on disk, so receivers can
     * tell that no transfer took place.
     */
    private void broadcastAlreadyInCache(String from, String to) {
    	Intent args = new Intent();
    	args.setAction("com.beldaria.hm.AudioCache.broadcast.ALREADY_IN_CACHE");
    	args.addCategory(Intent.CATEGORY_DEFAULT);
    	args.putExtra("com.beldaria.hm.extra.FROM_URI", from);
    	args.putExtra("com.beldaria.hm.extra.TO_PATH", to);
    	broadcastManager.sendBroadcast(args);
    }

    final void broadcastDeleted(String from, String to) {
    	Intent args = new Intent();
    	args.setAction("com.beldaria.hm.AudioCache.broadcast.DELETED");
    	args.addCategory(Intent.CATEGORY_DEFAULT);
    	args.putExtra("com.beldaria.hm.extra.FROM_URI", from);
    	args.putExtra("com.beldaria.hm.extra.TO_PATH", to);
    	broadcastManager.sendBroadcast(args);
    }

    /**
     * The generic error names no file, leaving FILE empty.
     */
    final void broadcastError() {
        Intent args = new Intent();
        args.setAction("com.beldaria.hm.AudioCache.broadcast.ERROR");
        args.addCategory(Intent.CATEGORY_DEFAULT);
        args.putExtra("com.beldaria.hm.extra.FILE", "");
        broadcastManager.sendBroadcast(args);
    }

    final void broadcastCancelled(String filename) {
        Intent args = new Intent();
        args.setAction("com.beldaria.hm.AudioCache.broadcast.CANCELLED");
        args.addCategory(Intent.CATEGORY_DEFAULT);
        args.putExtra("com.beldaria.hm.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(args);
    }

    final void broadcastLoaded(String filename) {
        Intent args = new Intent();
        args.setAction("com.beldaria.hm.AudioCache.broadcast.LOADED");
        args.addCategory(Intent.CATEGORY_DEFAULT);
        args.putExtra("com.beldaria.hm.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(args);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.beldaria.hm.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldaria.hm.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.beldaria.hm.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.beldaria.hm.extra.STATUS", status.name());
        intent.putExtra("com.beldaria.hm.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError but sets both the message and the item key.
     */
    final void broadcastErrorMessage(String from, String errorMessage) {
    	Intent intent = new Intent();
    	intent.setAction("com.beldaria.hm.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.beldaria.hm.extra.ERROR_MESSAGE", errorMessage);
    	intent.putExtra("com.beldaria.hm.extra.FILE", from);
    	broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: an edit at 1000, then a save that started at 1500 completes, so lastSaveTime is
     * 1500 and this is false; an edit at 1600 made during that save makes it true again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on the "audio_cache" channel created in onCreate and then reused, so every call
     * returns the same builder with its last content text and progress still set.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            int icon = android.R.drawable.stat_sys_download;
            CharSequence title = getString(R.string.status_downloading);
            CharSequence ticker = "";

            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(title)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Dropping the set when it empties keeps the null-means-empty rule that isDownloading relies
     * on.
     */
    private void removePendingDownload(String from) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(from);

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads raise the count to 2; the first finish leaves 1 and the service stays
     * in the foreground; the second reaches 0, starts a save if anything changed and removes the
     * notification. The clamp holds the count at zero when more finishes arrive than starts.
     */
    private void onDownloadFinished() {
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(from);
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isDownloading(String from) {
        return pendingDownloads != null &&
               from != null && pendingDownloads.contains(from);
    }

    /**
     * A plain download: the cache check applies and nothing is played afterwards.
     */
    @Override
    public final boolean enqueueDownload(String from) {
        return download(from, false, false, null);
    }

    @Override
    public final boolean download(String from, boolean asUpdate, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(from)) {
            // Nothing to do
            return true;
        }

        Notification n = getNotificationBuilder()
                         .setContentText("")
                         .build();
        // The service goes foreground before any check, so the cached and offline returns below
        // give their count back through onDownloadFinished.
        showForegroundNotification(n);

        if (cacheMap != null && from != null && from.length() > 0) {
            // isCached alone is not enough; the file must also exist on disk, otherwise the item
            // is downloaded again.
            if (!asUpdate && cacheMap.isCached(from)) {
                String to = cacheMap.getFilePath(from);

                File toFile = new File(to);
                if (toFile.exists()) {
                    // Already in cache
                    cacheMap.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, to);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                    onDownloadFinished();
                    return true;
                }
            }

            if (NetworkChecker.isOnline()) {
                cacheMap.setStatus(from, CacheItem.Status.QUEUED);

                // The cache folder is created before the downloader writes to it; mkdirs does
                // nothing if it already exists.
                new File(cacheMap.getPath()).mkdirs();

                String tempPath = cacheMap.createTempPath(from);
                cacheMap.setTempPath(from, tempPath);

                Intent serviceIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                serviceIntent.putExtra("com.beldaria.hm.extra.FROM_URI", from);
                serviceIntent.putExtra("com.beldaria.hm.extra.TO_PATH", cacheMap.getFilePath(from));
                serviceIntent.putExtra("com.beldaria.hm.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.beldaria.hm.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request and comes back in every
                // downloader broadcast, which is how FileDownloaderReceiver decides whether a
                // result belongs to the active map.
                serviceIntent.putExtra("com.beldaria.hm.extra.AUDIO_CACHE_FILENAME", currentFilename);
                serviceIntent.putExtra("com.beldaria.hm.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    serviceIntent.putExtra("com.beldaria.hm.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                serviceIntent.putExtra("com.beldaria.hm.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("com.beldaria.hm.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                startService(serviceIntent);

                // The key becomes pending only after the request is sent; the foreground count
                // taken above stays until a DOWNLOADED, CANCELLED or ERROR result releases it.
                addPendingDownload(from);

                return true;
            }
        }

        // Balances the showForegroundNotification call for every path that started nothing.
        onDownloadFinished();
        return false;
    }

    @Override
    public final boolean deleteItem(String from) {
        boolean success = false;

        if (cacheMap != null && from != null && from.length() > 0) {
            if (NetworkChecker.isOnline() && cacheMap.isCached(from)) {
                String to = cacheMap.getFilePath(from);

                if (to != null && to.length() > 0) {
                    File toFile = new File(to);
                    if (toFile.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // On success the item goes back to READY with its merge flag
                                    // cleared, the same state set directly when the file is
                                    // already missing.
                                    cacheMap.setMergeFlag(from, false);
                                    cacheMap.setStatus(from, CacheItem.Status.READY);

                                    broadcastDeleted(from, to);
                                } else {
                                    broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
                                }
                            }
                        }).execute(to);
                    } else {
                        cacheMap.setMergeFlag(from, false);
                        cacheMap.setStatus(from, CacheItem.Status.READY);
                    }
                }

                success = true;
            }
        }

        return success;
    }

    @Override
    public final String getCachePath() {
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getPath();
        }

        return path;
    }

    public final CacheItem getItem(String key) {
        CacheItem item;

        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }

        return item;
    }

    public final boolean hasItem(String key) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.contains(key);
        }

        return result;
    }

    @Override
    public final boolean isItemCached(String key) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        }

        return result;
    }

    @Override
    public final String getItemPath(String key) {
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getFilePath(key);
        }

        return path;
    }

    @Override
    public final String getItemTempPath(String key) {
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getTempPath(key);
        }

        return path;
    }

    @Override
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setItemProgress(String from, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(from, progress);
        }
    }

    @Override
    public final void setItemProgressAndStatus(String from, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(from, progress, status);
        }
    }

    @Override
    public final void setItemMergeFlag(String from, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setMergeFlag(from, flag);
        }
    }

    /**
     * Sets the state the screen shows for the key (the sync task writes play states and resets).
     */
    public final void setState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Sets the saved playback position of the key's item, when the map holds one.
     */
    public final void setPlaybackPosition(String key, int ms) {
        // A key the map does not hold is ignored and does not mark the map unsaved.
        if (cacheMap != null && cacheMap.contains(key)) {
            cacheMap.getItem(key).playbackPosition = ms;
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * Drops the map held under the name and deletes its file.
     */
    public final void deleteCache(String filename) {
        // Only the held map and the file are removed; cacheMap stays active even when the name is
        // the current one. The delete task gets no callback, so nothing is broadcast.
        if (filename != null && filename.length() > 0) {
            putCache(filename, null);

            File cacheFile = getFileStreamPath(filename);
            if (cacheFile.exists()) {
                new FileDeleteTask(null).execute(cacheFile.getPath());
            }
        }
    }

    /**
     * The path of a file in the cache folder.
     */
    public final String getFilePath(String fileName) {
        // Resolved against the folder of AudioCacheMap.DEFAULT, not the active map, for example
        // "x.mp3" becomes that folder followed by "/x.mp3".
        return new File(AudioCacheMap.DEFAULT.getPath(), fileName).getPath();
    }

    /**
     * Makes the named file current. With no held map, an empty map becomes active and is held
     * under the name at once, and the load that follows later replaces it through the LOADED
     * handler. With a held map, the listeners are moved onto it and, when merge is true, it is
     * given the previous map through merge. currentFilename is set last in both cases.
     */
    final void switchToCache(String filename, boolean merge) {
        // Set new cache
        AudioCacheMap cache = getCache(filename);

        if (cache == null) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteListener);
            cacheMap.statusChangeListener = statusChangeListener;
            putCache(filename, cacheMap);

            loadCache(filename);
        } else {
            if (cache != null) {
                cache.deleteListener = deleteListener;
                cache.statusChangeListener = statusChangeListener;

                if (merge && cacheMap != null) {
                    if (cache != cacheMap) {
                        cache.merge(cacheMap);
                    }
                }

                cacheMap = cache;
            }
        }

        currentFilename = filename;
    }

    /**
     * A request for the name already loading is skipped. loadingFilename is set before the loader
     * starts, so its result broadcasts can be matched; a queued request for the same name is
     * cleared because this load covers it.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent serviceIntent = new Intent(this, AudioCacheLoader.class);

                serviceIntent.putExtra("com.beldaria.hm.extra.FILENAME", filename);

                loadingFilename = filename;

                startService(serviceIntent);

                if (filename != null && filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared DEFAULT map is replaced with a fresh one, so status
        // listeners are never attached to DEFAULT.
        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteListener);
        }

        cacheMap.statusChangeListener = statusChangeListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beldaria.hm.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.beldaria.hm.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.beldaria.hm.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.beldaria.hm.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.beldaria.hm.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beldaria.hm.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.beldaria.hm.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.beldaria.hm.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);

                // The saving and loading names start empty only once their receiver exists, so no
                // result can be matched before it could be received.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beldaria.hm.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.beldaria.hm.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.beldaria.hm.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.beldaria.hm.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);

                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beldaria.hm.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.beldaria.hm.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.beldaria.hm.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusChangeListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.beldaria.hm.AudioCache.action.START")) {
        } else if (action.equals("com.beldaria.hm.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.beldaria.hm.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            boolean ifChanged = intent.getBooleanExtra("com.beldaria.hm.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, a save runs only when there are edits newer than the last
            // completed save.
            if (!ifChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.beldaria.hm.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.beldaria.hm.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadCache(filename);
        } else if (action.equals("com.beldaria.hm.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.beldaria.hm.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.beldaria.hm.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.beldaria.hm.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.beldaria.hm.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.beldaria.hm.extra.AUTOPLAY_INTENT");

            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.beldaria.hm.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.beldaria.hm.extra.FROM_URI");

            deleteItem(from);
        }

        // The system does not recreate the service after killing it unless new start requests
        // arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
