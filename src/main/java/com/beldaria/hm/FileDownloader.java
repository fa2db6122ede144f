package com.beldaria.hm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time. The body goes to TO_PATH + ".part"
 * (AudioCacheMap.createTempPath) and is renamed when complete. Broadcasts DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each with the
 * request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...).
 * An answer whose MIME type is in UNACCEPTABLE_MIME_TYPES is refused. The action CANCEL (FROM_URI)
 * cancels the running download of that URL and the queued ones made before it.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.beldaria.hm.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.beldaria.hm.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.beldaria.hm.extra.TIMESTAMP";

    /** When each URL was last cancelled: requests made up to then are not downloaded. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread while onHandleIntent works, so a cancel is seen at once. The cancel
     * request is queued too, so the service stops only after its last request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (!intent.hasExtra(EXTRA_TIMESTAMP)) {
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            }
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction()) && from != null) {
                cancelTimes.put(from, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        File toFile = new File(intent.getStringExtra("com.beldaria.hm.extra.TO_PATH"));
        File temp = new File(toFile.getPath() + ".part");
        if (isCancelled(intent)) {
            send("CANCELLED", intent);
            return;
        }
        send("DOWNLOADING", intent);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra("com.beldaria.hm.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.beldaria.hm.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mime)) {
                sendError(intent, getString(R.string.audio_cache_unacceptable_type, toFile.getName(), mime));
                return;
            }

            long total = Math.max(connection.getContentLengthLong(), 0);
            // About one progress broadcast per percent, or per 64 KB when the length is unknown.
            long step = total > 0 ? Math.max(total / 100, 8192) : 65536;
            long done = 0;
            long reported = 0;
            toFile.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while (!isCancelled(intent) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= step) {
                        sendProgress(intent, done, total);
                        reported = done;
                    }
                }
            }
            if (isCancelled(intent)) {
                temp.delete();
                send("CANCELLED", intent);
                return;
            }
            if (done != reported) {
                sendProgress(intent, done, total);
            }
            if (!temp.renameTo(toFile)) {
                throw new IOException("Unable to rename " + temp);
            }
            send("DOWNLOADED", intent);
        } catch (IOException e) {
            temp.delete();
            sendError(intent, getString(R.string.audio_cache_download_failed, toFile.getName()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static boolean isCancelled(Intent request) {
        Long cancelled = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelled != null && cancelled >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent args = result("PROGRESS", request);
        args.putExtra("com.beldaria.hm.extra.PROGRESS_BYTES", done);
        args.putExtra("com.beldaria.hm.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(args);
    }

    private void sendError(Intent request, String message) {
        Intent args = result("ERROR", request);
        args.putExtra("com.beldaria.hm.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(args);
    }

    private void send(String what, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(what, request));
    }

    private static Intent result(String what, Intent request) {
        Intent args = new Intent("com.beldaria.hm.FileDownloader.broadcast." + what);
        args.addCategory(Intent.CATEGORY_DEFAULT);
        args.putExtras(request);
        return args;
    }
}
