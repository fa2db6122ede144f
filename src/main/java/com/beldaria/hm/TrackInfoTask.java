package com.beldaria.hm;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that find out about a track in the background: the tags of a bundled or
 * downloadable file, or the statistics of a live stream.
 *
 * @param <P> what the task reads (a file descriptor, a uri)
 * @param <R> what it hands to its listener
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /** Receives the tags of a file; each one is null when the file has none or can't be read. */
    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /** Indices into the array that {@link #readTags} returns. */
    static final int TITLE = 0;
    static final int ALBUM = 1;
    static final int ARTIST = 2;
    static final int YEAR = 3;

    /**
     * Reads title, album, artist and year from a retriever whose data source is set, and releases
     * it.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        try {
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            };
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more to free
        }
    }

    static void deliver(Listener listener, String[] tags) {
        if (listener != null) {
            listener.onTrackInfo(tags[TITLE], tags[ALBUM], tags[ARTIST], tags[YEAR]);
        }
    }
}
