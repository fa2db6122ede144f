package com.beldaria.hm;

/**
 * Controls of the player a service is using, as far as the loaded track allows them.
 */
public interface PlayerControl {

    enum Action {
        PAUSE,
        SEEK_TO
    }

    /**
     * Whether the loaded track can take this action now (a live stream cannot seek).
     */
    boolean supportsAction(Action action);

    void seekTo(int millis);
}
