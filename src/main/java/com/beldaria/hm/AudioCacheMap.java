package com.beldaria.hm;

import android.app.ActivityThread;
import android.app.Application;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URL. It holds at most capacity items: adding one
 * more drops the least recently used item and deletes its downloaded file. Downloaded files live
 * in one folder, "audio_cache" under the app's external files dir (its files dir when there is no
 * external storage); each file is named after its URL. The map is saved and loaded with Java
 * serialization by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap implements Serializable {
    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDeleted(String from, String to, boolean success);
    }

    /** The map a service holds before it makes its own. */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

    private final int capacity;
    /** In access order: the first entry is the least recently used one. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public transient DeleteListener deleteListener;
    public transient StatusListener statusChangeListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the items of other. An item of other replaces the one held here, except that a
     * downloaded item is not replaced by one that is not.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
                    put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The item for the key, or CacheItem.empty() when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** True when the item's download is recorded (its merge flag is set). */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** The cache folder. */
    public String getPath() {
        Application app = ActivityThread.currentApplication();
        File base = app.getExternalFilesDir(null);
        if (base == null) {
            base = app.getFilesDir();
        }
        return new File(base, "audio_cache").getPath();
    }

    /** Where the key's file is (or will be) in the cache folder. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return new File(getPath(), item != null ? item.fileName : fileNameFor(key)).getPath();
    }

    /** A download is written here and renamed to getFilePath when it is complete. */
    public String createTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.tempPath : "";
    }

    /** Sets the status and the state that goes with it, then tells statusChangeListener. */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).setStatus(status);
        }
        notifyStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.setStatus(status);
        }
        notifyStatus(key, status);
    }

    public synchronized void setMergeFlag(String key, boolean flag) {
        item(key).downloaded = flag;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
    }

    /** Saves through a temporary file, so a failed save leaves the old file. */
    void saveTo(File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            out.writeObject(this);
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to rename " + temp);
        }
    }

    /** Throws FileNotFoundException when there is no such file. */
    static AudioCacheMap loadFrom(File file) throws IOException {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
    }

    /** A name made of the URL's hash and its last path segment, so the extension is kept. */
    static String fileNameFor(String key) {
        String path = key.split("[?#]", 2)[0];
        String name = AudioCacheService.getFileName(path).replaceAll("[^\\w.-]", "_");
        return String.format(Locale.US, "%08x_%s", key.hashCode(), name);
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        StatusListener listener = statusChangeListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Gets or adds the key's item. Called with the lock held. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileNameFor(key);
            put(key, item);
        }
        return item;
    }

    /** Adds or replaces an item, dropping the least recently used ones past the capacity. */
    private void put(String key, CacheItem item) {
        if (!items.containsKey(key)) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while (items.size() >= capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> eldest = it.next();
                deleteFile(eldest.getKey(), eldest.getValue());
                it.remove();
            }
        }
        items.put(key, item);
    }

    /** Deletes a dropped item's downloaded file and tells deleteListener how it went. */
    private void deleteFile(final String key, CacheItem item) {
        final String path = new File(getPath(), item.fileName).getPath();
        if (item.downloaded && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }
}
