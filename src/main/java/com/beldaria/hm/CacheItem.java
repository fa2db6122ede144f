package com.beldaria.hm;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the download status of a URL, the state the screen shows for it,
 * the name of its file in the cache folder and its saved playback position.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Written by the download flow. */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** Read by the screen; the download part of it follows the Status. */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED;

        /** QUEUED, DOWNLOADING and DOWNLOADED map to the same state; READY, CANCELLED and ERROR to NONE. */
        static CacheState of(Status status) {
            switch (status) {
                case QUEUED:
                    return QUEUED;
                case DOWNLOADING:
                    return DOWNLOADING;
                case DOWNLOADED:
                    return DOWNLOADED;
                default:
                    return NONE;
            }
        }
    }

    /** The merge flag: set with DOWNLOADED, cleared when the download is deleted. */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public Status status = Status.READY;
    /** The file's name in the cache folder. */
    public String fileName = "";
    public String tempPath = "";
    public int progress;
    public int playbackPosition;

    public static CacheItem empty() {
        return new CacheItem();
    }

    void setStatus(Status status) {
        this.status = status;
        this.state = CacheState.of(status);
    }
}
