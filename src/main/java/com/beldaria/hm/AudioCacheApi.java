/*
 * Declares the calls a client makes on the audio cache: queueing or starting downloads, deleting
 * items, looking up whether a key is cached and its final or temporary path, and setting an item's
 * status, progress and merge flag.
 */
package com.beldaria.hm;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its clients for downloads and cache items.
 */
public interface AudioCacheApi {
    boolean enqueueDownload(String from);

    boolean download(String from, boolean asUpdate, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(String from);

    String getCachePath();

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemTempPath(String key);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String from, int progress);

    void setItemProgressAndStatus(String from, int progress, CacheItem.Status status);

    void setItemMergeFlag(String from, boolean flag);
}
