package com.beldaria.hm;

/**
 * The kinds of track a playlist entry can be, named in lower case in
 * R.array.Audio539492_track_types ("asset", "file", "live_stream", "podcast").
 */
public enum TrackType {
    /** A file under assets/ (relative to the playlist's folder when it has one). */
    ASSET,
    /** An http(s) URL of an audio file: downloadable and cacheable. */
    FILE,
    /** An http URL of a SHOUTcast-style stream. */
    LIVE_STREAM,
    /** An http URL of an RSS feed: expanding replaces it with one FILE item per enclosure. */
    PODCAST;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }

    public boolean isExpandable() {
        return this == PODCAST;
    }

    /**
     * Maps a name from the track types array to its type; an unknown or missing name is a FILE.
     */
    public static TrackType fromName(String name) {
        if (name != null) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return FILE;
    }
}
