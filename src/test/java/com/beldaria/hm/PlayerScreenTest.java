/*
 * Drives playback from the player screen, which is bound to a real AudioService; the intents the
 * screen starts are passed to that service's onStartCommand by deliver. The MediaPlayer media info
 * is faked from the data source, so tracks at localhost last SHORT ms and all other tracks last 65
 * s. The tests cover tapping rows and playing through to the end with repeat off, and the blinking
 * time while paused. They also cover stop resetting the screen, previous and next against the
 * service's playlist or a different one, a reordered reload, and seeking.
 */
package com.beldaria.hm;

import static com.beldaria.hm.AudioServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * Playback through the player screen, bound to the real AudioService; the intents the screen
 * starts are handed to that service by hand, as a device would. The bundled chime lasts 1:05,
 * the tracks the local server would serve 4 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * Length in ms of every localhost track; idling this long runs one such track to its end.
     */
    static final int SHORT = 4000;

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Audio539492 activity;

    @Before
    public void setUp() throws Exception {
        PlaylistManagerTest.newBroadcastManager();
        // The chime is not a localhost source, so it gets 65000 ms, which the screen shows as
        // "1:05".
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(
                ReflectionHelpers.<String>getField(ds, "dataSource").contains("localhost") ? SHORT : 65000, 10));
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName audioName = new ComponentName(app, AudioService.class);
        // START and PLAY both resolve to the same binder, so the screen reaches the same service
        // whichever intent it binds with.
        for (String action : new String[] { AudioService.ACTION_START, AudioService.ACTION_PLAY }) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioService.class), audioName, audio.onBind(new Intent()));
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        // The screen is built after the bindings are registered, so the binds it makes while
        // starting up already resolve.
        activity = Robolectric.buildActivity(Audio539492.class).setup().get();
        idle(0);
    }

    @After
    public void tearDown() {
        audio.onDestroy();
        // The playlist is held statically, so it is cleared here to keep it from carrying into the
        // next test.
        AudioService.setPlaylist(null);
    }

    /** Hands what the screen started to the audio service, then lets 20 ms pass. */
    private void deliver() {
        idle(0);
        // Takes every started intent off the queue; only audio-service intents are run, with start
        // id 1.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
                audio.onStartCommand(i, 0, 1);
            }
        }
        idle(20);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean pauseShown() {
        // The pause button shown and the play button hidden is the screen's playing state.
        return activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.play).getVisibility() != View.VISIBLE;
    }

    private int listIndex() {
        // Reads the screen's private playlist, whose index can differ from the service's once the
        // two hold different playlists.
        return ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getCurrentIndex();
    }

    private void tapRow(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition finds only rows that are laid out, and the rows used
        // here are among them.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        deliver();
    }

    @Test
    public void tapPlaysTrackAndTheEndFollowsRepeatOff() {
        // Row 0 is the bundled chime, so its total time is 65 s, shown as "1:05".
        tapRow(0);
        assertTrue(audio.isPlaying());
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertTrue(pauseShown());
        // After 2000 ms the current time reads "0:02".
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("Chime (playing)",
                shadowOf(shadowOf(audio).getLastForegroundNotification()).getContentText());

        // Each later row is a SHORT track. Idling SHORT ends Tone and moves on to index 2, and a
        // second SHORT passes the last track, so with repeat off the service stops.
        tapRow(1);
        assertEquals("Tone", text(R.id.track_title));
        idle(SHORT);
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertEquals("Live radio", text(R.id.track_title));
        idle(SHORT);
        assertTrue(audio.isStopped());
        assertEquals("no track", text(R.id.track_title));
    }

    @Test
    public void pauseBlinksPlayResumesStopResets() {
        tapRow(1);
        // Pauses 3000 ms in, which later shows that play resumes from that point rather than from
        // the start.
        idle(3000);
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(!pauseShown());
        View time = activity.findViewById(R.id.time_current);
        // The two samples, 500 ms apart, differ, which shows that the current time blinks while
        // paused.
        idle(500);
        int first = time.getVisibility();
        idle(500);
        assertTrue(first != time.getVisibility());

        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Playback resumes at the paused position (3000 ms or more), not at 0.
        assertTrue(audio.getCurrentPosition() >= 3000);
        assertTrue(pauseShown());
        assertEquals(View.VISIBLE, time.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.stop);
        // The stop item starts an intent, so deliver is needed for the service to see it.
        deliver();
        assertTrue(audio.isStopped());
        assertEquals("no track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(!pauseShown());
    }

    @Test
    public void previousAndNext() {
        tapRow(0);
        click(R.id.next);
        assertTrue(audio.isPlaying());
        assertEquals("Tone", audio.getNowPlayingText());
        click(R.id.prev);
        assertEquals("Chime", audio.getNowPlayingText());
        assertEquals(0, listIndex());

        // Stopped on this playlist: the service only moves the index.
        shadowOf(activity).clickMenuItem(R.id.stop);
        deliver();
        // While stopped on the screen's own playlist, next moves the index from 0 to 1 but does
        // not start playing.
        click(R.id.next);
        assertTrue(audio.isStopped());
        assertEquals(1, listIndex());

        // The service holds another playlist: only the screen's index moves.
        Playlist other = AudioServiceTest.playlist("other", 2);
        // A two-track playlist under another id. Next then moves only the screen's index, from 1
        // to 2, and two previous calls bring it back to 0, while the service's list stays at -1.
        AudioService.setPlaylist(other);
        click(R.id.next);
        assertEquals(2, listIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, listIndex());
        assertEquals(-1, other.getCurrentIndex());
    }

    @Test
    public void reloadedListInAnotherOrderKeepsThePlayingTrack() {
        // Row 2, "Live radio", plays. Rotating by one brings the last item to the front, so in the
        // reloaded list the playing track sits at index 0.
        tapRow(2);
        Playlist reloaded = new Playlist();
        reloaded.copyFrom(audio.getPlaylist());
        Collections.rotate(reloaded.items, 1);
        // The screen takes the new list from the manager's static current playlist once the
        // PLAYLIST_LOADED broadcast arrives, and the service's index then follows the playing
        // track to 0.
        Audio539492_PlaylistManager.setCurrentPlaylist(reloaded);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.beldaria.hm.Audio539492.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        idle(0);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals("Live radio", text(R.id.track_title));
    }

    @Test
    public void seekBarSeeks() {
        tapRow(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // A change made by the user at progress 30000 seeks to 30 s, shown as "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle(0);
        assertTrue(audio.getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));
    }
}
