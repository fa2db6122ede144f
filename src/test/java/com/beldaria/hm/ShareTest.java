/*
 * Checks the text that the share actions send as a plain-text ACTION_SEND. The menu share prefers
 * the playing track, then the list's current track, then the screen title, while the context menu
 * shares the chosen row. The fields playlist and audioService are read by reflection to set the
 * current index and to drive the service.
 */
package com.beldaria.hm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Share sends "listening to ..." text. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @After
    public void tearDown() {
        // Clears AudioService's static playlist so the next test opens without this one's state.
        AudioService.setPlaylist(null);
    }

    private static String shared(Audio539492 activity) {
        // Takes the next activity the screen started and checks that it is a plain-text send
        // before returning its text.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void menuSharesWhatPlaysElseCurrentTrackElseScreenTitle() {
        Audio539492 activity = TrackInfoTest.open();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio", shared(activity));

        // Nothing plays: the list's current track
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.setCurrentIndex(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Chime", shared(activity));

        // Gives every source a 5000 ms duration so that playback can start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        AudioService audio = ReflectionHelpers.getField(activity, "audioService");
        // Row 1 is clicked, and each recorded start is then handed to the service by hand, as a
        // device would do.
        activity.onItemClick(1);
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            audio.onStartCommand(i, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // What plays comes before the list's current track
        playlist.setCurrentIndex(0);
        shadowOf(activity).clickMenuItem(R.id.share);
        // Tone's share text adds its URL after the title.
        assertEquals("Listening to Tone http://localhost:8765/audio/tone.ogg", shared(activity));
        // Ends the service started in this test.
        audio.onDestroy();
    }

    @Test
    public void contextMenuSharesThatTrack() {
        Audio539492 activity = TrackInfoTest.open();
        TrackInfoTest.pick(activity, 1, "Share");
        assertEquals("Listening to Tone http://localhost:8765/audio/tone.ogg", shared(activity));
    }
}
