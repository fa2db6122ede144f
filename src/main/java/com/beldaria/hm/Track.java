package com.beldaria.hm;

/**
 * A stream's statistics as fetched from its server by {@link MetadataFetchTask}: the song on air
 * and the listener counts.
 */
public class Track extends StreamMetadata {
    Track(String songTitle) {
        super(songTitle);
    }
}
