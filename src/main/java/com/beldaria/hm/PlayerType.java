package com.beldaria.hm;

/**
 * How remote tracks are played: streamed from their address, or downloaded to the cache first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
