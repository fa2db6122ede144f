package com.beldaria.hm;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the tags of an audio file given by its uri: an http(s) URL is read over the network, any
 * other uri is taken as a file path. The tags reach the listener on the main thread.
 */
public class AudioMetadataTask extends TrackInfoTask<String, String[]> {
    private static final String TAG = "AudioMetadataTask";

    private final Listener listener;

    public AudioMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read the tags of " + uri, e);
            release(retriever);
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}
