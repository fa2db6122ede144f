package com.beldaria.hm;

/**
 * Told of every status written to a cache item.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
