package com.beldaria.hm;

import android.text.Html;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the statistics of a SHOUTcast (v1) live stream from its server's page
 * &lt;scheme://host:port&gt;/7.html, whose body reads
 * {@code CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}.
 * The result reaches the listener on the main thread.
 */
public class MetadataFetchTask extends TrackInfoTask<String, Track> {
    /** Receives the statistics, or {@link StreamMetadata#empty()} when they could not be had. */
    public interface Listener {
        void onMetadata(StreamMetadata metadata);
    }

    /** Receives the statistics, or the stream uri with the kind of error. */
    public interface TrackListener {
        void onTrack(Track track);

        void onError(String uri, int errorCode);
    }

    /** The page was fetched but is not a statistics page. */
    public static final int ERROR_BAD_PAGE = -1;
    /** The server could not be reached or the page not read. */
    public static final int ERROR_CONNECTION = -2;
    /** The server answered without the page (an HTTP error). */
    public static final int ERROR_NO_PAGE = -3;

    private static final String TAG = "MetadataFetchTask";
    // SHOUTcast v1 servers serve the statistics page to browsers only, and the stream to players.
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    private static final int TIMEOUT_MILLIS = 15000;
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    private final Listener listener;
    private final TrackListener trackListener;
    private String uri;
    private int errorCode;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
        this.trackListener = null;
    }

    public MetadataFetchTask(TrackListener trackListener) {
        this.listener = null;
        this.trackListener = trackListener;
    }

    @Override
    protected Track doInBackground(String... params) {
        uri = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uri);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_PAGE;
                return null;
            }
            Track track = parsePage(readPage(connection.getInputStream()));
            if (track == null) {
                errorCode = ERROR_BAD_PAGE;
            }
            return track;
        } catch (IOException e) {
            Log.w(TAG, "Unable to fetch the statistics of " + uri, e);
            errorCode = ERROR_CONNECTION;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Track track) {
        if (listener != null) {
            listener.onMetadata(track != null ? track : StreamMetadata.empty());
        }
        if (trackListener != null) {
            if (track != null) {
                trackListener.onTrack(track);
            } else {
                trackListener.onError(uri, errorCode);
            }
        }
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("ISO-8859-1");
        } finally {
            in.close();
        }
    }

    /**
     * Reads a statistics page: the seven comma-separated values in its body (the song title may
     * itself hold commas). Returns null when the page has no such body.
     */
    @SuppressWarnings("deprecation")
    static Track parsePage(String page) {
        if (page == null) {
            return null;
        }
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        Track track = new Track(Html.fromHtml(values[6].trim()).toString());
        try {
            track.currentListeners = Integer.parseInt(values[0].trim());
            track.status = Integer.parseInt(values[1].trim());
            track.peakListeners = Integer.parseInt(values[2].trim());
            track.maxListeners = Integer.parseInt(values[3].trim());
            track.uniqueListeners = Integer.parseInt(values[4].trim());
            track.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return track;
    }
}
