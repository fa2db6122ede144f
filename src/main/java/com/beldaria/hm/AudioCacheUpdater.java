package com.beldaria.hm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Records a download finished for a cache file that is not the current one (action SET_DOWNLOADED:
 * AUDIO_CACHE_FILENAME, KEY, PATH): marks KEY downloaded in that file's map (held in memory, else
 * loaded from the file, else new) and saves it. Broadcasts SAVED, CANCELLED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.beldaria.hm.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.beldaria.hm.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.beldaria.hm.extra.KEY");
        String path = intent.getStringExtra("com.beldaria.hm.extra.PATH");
        String result;
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = file.exists() ? AudioCacheMap.loadFrom(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            cache.setMergeFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.getItem(key).fileName = AudioCacheService.getFileName(path);
            cache.saveTo(file);
            result = "SAVED";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent args = new Intent("com.beldaria.hm.AudioCacheUpdater.broadcast." + result);
        args.addCategory(Intent.CATEGORY_DEFAULT);
        args.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(args);
    }
}
