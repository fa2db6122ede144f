package com.beldaria.hm;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes the map AudioCacheService.getCache(FILENAME) to that file in the app's files and
 * broadcasts SAVED, CANCELLED (no map under that name) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.beldaria.hm.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "CANCELLED";
        if (cache != null) {
            try {
                cache.saveTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (InterruptedIOException e) {
                result = "CANCELLED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent args = new Intent("com.beldaria.hm.AudioCacheSaver.broadcast." + result);
        args.addCategory(Intent.CATEGORY_DEFAULT);
        args.putExtra("com.beldaria.hm.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(args);
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, so from
     * Android O on they must show a notification while they work (on the channel it created).
     */
    static void startForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification n = new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .build();
            service.startForeground(R.id.audio_cache_file_notification, n);
        }
    }
}
