package com.beldaria.hm;

/**
 * The listener statistics a SHOUTcast server publishes for a live stream on its statistics page
 * (&lt;base&gt;/7.html). {@link #empty()} stands for "no statistics" and is compared by reference.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /** 1 while a source feeds the stream, 0 when the server has none. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    private final String songTitle;

    StreamMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one shared instance that means the statistics could not be had. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title of the song on air, "" when the server names none. */
    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
