/*
 * Turns an AudioItem into a system sound on IntentService's worker thread, one intent at a time.
 * onHandleIntent reads the item, the asset folder and the sound type. store writes the audio into
 * the media store and returns the entry's uri, and only then is that uri made the default for the
 * type. getDirectoryName picks the shared folder for the type and getTypeName picks its label for
 * messages. copy moves the bytes and closes the output, store closes the input, and any
 * IOException or RuntimeException along the way ends in an ERROR broadcast instead of
 * RINGTONE_SET.
 */
package com.beldaria.hm;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the system's default ringtone, notification sound or alarm sound: copies the
 * bundled file (or downloads the remote one) into the external storage's Ringtones, Notifications
 * or Alarms folder, enters it in the media store (MediaStore.Audio.Media) as that kind of sound and
 * sets it as the default. Reports with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Keys of the request extras; EXTRA_RINGTONE_TYPE, EXTRA_RINGTONE_URI and EXTRA_MESSAGE are
     * also put on the result broadcasts.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.beldaria.hm.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.beldaria.hm.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.beldaria.hm.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_RINGTONE_URI = "com.beldaria.hm.SetRingtoneService.RINGTONE_URI";
    public static final String EXTRA_MESSAGE = "com.beldaria.hm.SetRingtoneService.MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.beldaria.hm.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.beldaria.hm.SetRingtoneService.ERROR";

    private static final String TAG = "SetRingtoneService";
    /**
     * Sent as User-Agent on every remote download in store.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";

    public SetRingtoneService() {
        // The name is given to the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries nothing to set, so it is skipped without any broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the item becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            // store runs first so the default is set only to an entry that was fully written. A
            // null item throws a NullPointerException in store and is reported as ERROR like any
            // other failure.
            Uri uri = store(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent done = new Intent(BROADCAST_RINGTONE_SET);
            done.putExtra(EXTRA_RINGTONE_TYPE, type);
            done.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            done.putExtra(EXTRA_MESSAGE, getString(R.string.ringtone_set_message, item.title, getTypeName(type)));
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to set the sound", e);
            Intent error = new Intent(BROADCAST_ERROR);
            error.putExtra(EXTRA_RINGTONE_TYPE, type);
            // String.valueOf turns a missing exception message into the text "null" rather than
            // failing.
            error.putExtra(EXTRA_MESSAGE, getString(R.string.ringtone_error_message, getTypeName(type),
                    String.valueOf(e.getMessage())));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /**
     * Copies the asset (relative to the folder) or downloads the remote file into the type's
     * folder of the shared storage, entered in the media store as a sound of that type. Returns
     * its media store uri.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        String fileName;
        if (item.isAsset()) {
            // Example: folder "sounds" and uri "bell.ogg" open the asset "sounds/bell.ogg" and
            // name the file "bell.ogg"; a null or empty folder opens item.uri as it is.
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            fileName = new File(path).getName();
            in = getAssets().open(path);
        } else {
            fileName = Uri.parse(item.uri).getLastPathSegment();
            URLConnection connection = new URL(item.uri).openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // getResponseCode sends the request, and any answer but 200 is thrown as an
            // IOException; non-HTTP connections skip the check.
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + item.uri);
            }
            in = connection.getInputStream();
        }
        if (fileName == null || fileName.length() == 0) {
            fileName = item.title;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Uri.encode turns characters such as spaces into %-escapes so getFileExtensionFromUrl
        // still finds the extension, e.g. "my bell.ogg" still gives "ogg". An unknown extension
        // leaves MIME_TYPE unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.encode(fileName)));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // One flag is true for each of the three known types; any other type value sets none of
        // them but is still stored in the Ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try {
            // IS_PENDING stays 1 while the bytes are written and is cleared only after copy
            // succeeds. A failed copy deletes the new entry, so no empty sound is left behind.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file, the app writes it through the uri
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                // e.g. a notification sound goes to "Notifications/".
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type) + "/");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(collection, values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + fileName);
                }
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException | RuntimeException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
                // Cleared so that the update changes IS_PENDING alone.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return uri;
            }
            // Before Q, the file is written straight into the public folder, and the media store
            // gets its path (DATA) and SIZE afterwards.
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Can't create " + directory);
            }
            // A file of the same name already in that folder is overwritten.
            File file = new File(directory, fileName);
            copy(in, new FileOutputStream(file));
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // An entry made for the same file before would stand twice
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + path);
            }
            return uri;
        } finally {
            // Closes the input on every path, whether the entry was stored or an exception leaves
            // store.
            in.close();
        }
    }

    /**
     * Copies in 8192-byte chunks until the end of the stream. It always closes out and never
     * closes in. A null out, which openOutputStream can return, becomes an IOException.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No output");
        }
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }

    /**
     * TYPE_RINGTONE and any unlisted type map to the Ringtones folder.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Label of the type for both broadcast messages, with the same fallback to ringtone as
     * getDirectoryName.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                return getString(R.string.ringtone);
        }
    }
}
