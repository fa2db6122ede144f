/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread. Each request
 * loads one saved cache map, hands it to AudioCacheService and reports the outcome in a local
 * broadcast.
 */
package com.beldaria.hm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads the cache file named by FILENAME from the app's files, publishes the map with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the
 * request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a request there is no file name, so nothing is loaded and no broadcast is sent.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.beldaria.hm.extra.FILENAME");
        String result;
        try {
            // putCache runs only when loadFrom returns a map, so a failed load leaves the
            // service's maps untouched.
            AudioCacheService.putCache(filename, AudioCacheMap.loadFrom(getFileStreamPath(filename)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The outcome becomes the action's last segment, e.g. a missing file gives
        // "com.beldaria.hm.AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent args = new Intent("com.beldaria.hm.AudioCacheLoader.broadcast." + result);
        args.addCategory(Intent.CATEGORY_DEFAULT);
        args.putExtra("com.beldaria.hm.extra.FILENAME", filename);
        // The request's flag is passed back unchanged, or false when the request lacks it.
        args.putExtra("com.beldaria.hm.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.beldaria.hm.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(args);
    }
}
