/*
 * Drives SoundboardService directly through onStartCommand, with intents named by ACTION plus a
 * verb. The playlist is a two-track list from AudioServiceTest whose sources all report
 * AudioServiceTest.DURATION. AudioServiceTest.idle then lets time pass so that playback and focus
 * changes happen before each check. setUp installs the playlist through AudioService's static
 * setter, and tearDown destroys the service and clears the playlist so tests do not see each
 * other's state.
 */
package com.beldaria.hm;

import static com.beldaria.hm.AudioServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * SoundboardService's eight intents, its focus overrides and the noisy-headphones pause, on top of
 * AudioService (sounds of 3 s).
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Prefix of every action; send appends PLAY, PAUSE, SKIP and the others.
     */
    static final String ACTION = "com.beldaria.hm.soundboard.action.";

    private final Context context = RuntimeEnvironment.getApplication();
    private SoundboardService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // All sources share one duration, so idle(DURATION) lets any sound run to its end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(AudioServiceTest.DURATION, 10));
        service = Robolectric.buildService(SoundboardService.class).create().get();
        playlist = AudioServiceTest.playlist("sounds", 2);
        AudioService.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        service.onDestroy();
        AudioService.setPlaylist(null);
    }

    private void send(String action, int index) {
        // index goes in as the track extra, and callers pass -1 where the action names no track;
        // idle(20) lets a short time pass before the check.
        service.onStartCommand(new Intent(ACTION + action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        idle(20);
    }

    @Test
    public void playRestartsAPlayingSound() {
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        // After 1.5 s, a second PLAY of the same track restarts it: the position falls below 1 s
        // while it keeps playing.
        idle(1500);
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals("T0", service.getNowPlayingText());
    }

    @Test
    public void pauseSkipRewindStop() {
        send("PLAY", 0);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        send("PLAY_IF_PAUSED", 0);
        assertTrue(service.isPlaying());
        // PLAY_IF_PAUSED on a playing service is ignored, even for another index, so T0 stays.
        send("PLAY_IF_PAUSED", 1);
        assertEquals("T0", service.getNowPlayingText());
        send("PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        // A second PAUSE_IF_PLAYING leaves the service paused.
        send("PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        // SKIP from a pause plays the next track, T1.
        send("SKIP", -1);
        assertTrue(service.isPlaying());
        assertEquals("T1", service.getNowPlayingText());
        idle(1500);
        send("REWIND", -1);
        assertTrue(service.getCurrentPosition() < 1000);
        send("STOP", -1);
        assertTrue(service.isStopped());
    }

    @Test
    public void playsFromUrl() {
        // URL plays an address outside the playlist under EXTRA_TITLE; after its full duration the
        // service stops rather than going on to a playlist track.
        service.onStartCommand(new Intent(ACTION + "URL")
                .putExtra(AudioService.EXTRA_URL, "http://localhost:8765/audio/boom.ogg")
                .putExtra(AudioService.EXTRA_TITLE, "Boom"), 0, 1);
        idle(20);
        assertTrue(service.isPlaying());
        assertEquals("Boom", service.getNowPlayingText());
        assertEquals("http://localhost:8765/audio/boom.ogg", service.getCurrentItem().uri);
        idle(AudioServiceTest.DURATION);
        assertTrue(service.isStopped());
    }

    @Test
    public void focusIsTransientAndGivenBack() {
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        send("PLAY", 0);
        // Focus is asked for as transient with ducking allowed, and STOP abandons that same
        // request object.
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
                audio.getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        send("STOP", -1);
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        assertEquals(service.focusRequest, audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void noisyHeadphonesPause() {
        send("PLAY", 0);
        // The noisy broadcast goes through the context, so it reaches any receiver the service
        // registered.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(20);
        assertTrue(service.isPaused());
    }
}
