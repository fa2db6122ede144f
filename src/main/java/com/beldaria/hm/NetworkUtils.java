package com.beldaria.hm;

/**
 * The name PlaylistCacheSyncTask uses for NetworkChecker.isOnline().
 */
public class NetworkUtils {

    public static boolean isConnected() {
        return NetworkChecker.isOnline();
    }
}
