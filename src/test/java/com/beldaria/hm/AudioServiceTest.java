/*
 * Drives AudioService by calling onStartCommand directly under Robolectric, then advances the main
 * looper by fixed slices so the shadow media player can prepare and finish tracks. Each test then
 * checks the service's state, the local broadcasts it sends, audio focus, its notification and the
 * shared playlist's index. setUp installs a static three-track playlist and tearDown clears it, so
 * no test sees another's playlist. The play and send helpers each post one command and idle 20 ms,
 * which covers the 10 ms preparation delay every data source reports.
 */
package com.beldaria.hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService's rules: what follows a track's end, focus, the notification, errors and a play
 * that waits for its playlist. Every track lasts 3 s and prepares in 10 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Every data source reports this length in ms. endings idles DURATION + 20 per step, so each
     * step crosses exactly one track end.
     */
    static final int DURATION = 3000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in arrival order; tests read the last element as the newest state or
     * error.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private AudioService service;
    private Playlist playlist;

    /** A playlist of n remote files, "T0".."Tn-1". */
    static Playlist playlist(String id, int n) {
        String[] files = new String[n];
        String[] titles = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://localhost:8765/audio/t" + i + ".ogg";
            titles[i] = "T" + i;
            types[i] = "file";
        }
        // The titles array fills both the second and third setTracks arguments, and every track
        // gets the "file" type, which playsTrackAndTellsTheScreen expects to count as streaming.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.id = id;
        return builder.setTracks(files, titles, titles, types).build();
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every callback due in that
        // window, including the shadow player's delayed prepare and completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void setUp() {
        // Every data source gets a DURATION-ms length and a 10 ms preparation delay, so every
        // track behaves the same.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 10));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // IntentFilter matching needs every category of an intent to be in the filter, so this
        // lets broadcasts that carry the default category reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The service is created but never started through the controller; each test feeds it
        // intents through onStartCommand.
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = playlist("list", 3);
        AudioService.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        service.onDestroy();
        // setPlaylist is static, so clearing it here stops a playlist leaking into the next test.
        AudioService.setPlaylist(null);
    }

    private void play(int index) {
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        idle(20);
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        idle(20);
    }

    /** Plays from index to the end and lists the tracks that follow, up to four. */
    private List<Integer> endings(int index) {
        play(index);
        List<Integer> order = new ArrayList<>();
        // The loop stops after four entries or once a step ends with nothing playing, recorded as
        // -1. With three tracks and no repeat from index 0: after 3020 ms it records 1, after 6040
        // ms 2, then -1, giving [1, 2, -1].
        while (order.size() < 4 && service.isPlaying()) {
            idle(DURATION + 20);
            order.add(service.isPlaying() ? playlist.getCurrentIndex() : -1);
        }
        return order;
    }

    @Test
    public void playsTrackAndTellsTheScreen() {
        // Before any track is prepared, position and duration are both -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        play(1);
        assertTrue(service.isPlaying());
        assertEquals(DURATION, service.getDuration());
        assertEquals("T1", service.getNowPlayingText());
        assertTrue(service.isStreaming());
        idle(1000);
        assertTrue(service.getCurrentPosition() >= 1000);
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("Playing", last.getStringExtra(AudioService.EXTRA_STATE));
        // The default of -1 keeps a missing extra apart from the expected 0.
        assertEquals(0, last.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, -1));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
    }

    @Test
    public void formatsTimes() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65000));
        // 3723999 ms is 1 h 2 min 3.999 s, shown as 1:02:03, so the leftover milliseconds are cut
        // off rather than rounded.
        assertEquals("1:02:03", TimeFormatter.format(3723999));
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        assertEquals(Arrays.asList(1, 2, -1), endings(0));
        // After playback stops at the end of the list, the index stays on the last track.
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK restarts track 1 each time; only the four-entry cap in endings ends this run.
        assertEquals(Arrays.asList(1, 1, 1, 1), endings(1));
        service.stopPlayback();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last track to 0 instead of stopping.
        assertEquals(Arrays.asList(0, 1, 2, 0), endings(2));
    }

    @Test
    public void trackEndFollowsShuffleOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // The next track follows the shuffle order, not the index: 2 is first in [2, 0, 1], so 0
        // and then 1 follow, and after 1, the order's end, playback stops.
        assertEquals(Arrays.asList(0, 1, -1), endings(2));
    }

    @Test
    public void pauseResumeAndNextWhileStopped() {
        play(0);
        idle(1000);
        send(AudioService.ACTION_PAUSE);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        play(0);
        assertTrue(service.isPlaying());
        // A play for the paused track resumes where it stopped rather than starting again from
        // zero.
        assertTrue(service.getCurrentPosition() >= position);
        send(AudioService.ACTION_STOP);
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        // Next and previous while stopped move the playlist's index but do not start playback.
        send(AudioService.ACTION_NEXT);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
        send(AudioService.ACTION_PREVIOUS);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void takesAndGivesBackFocus() {
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        play(0);
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        // assertSame needs buildFocusRequest to return the very object passed to the audio
        // manager, so repeated calls must hand back one request.
        assertSame(service.buildFocusRequest(), audio.getLastAudioFocusRequest().audioFocusRequest);
        // A transient focus loss pauses, and the following gain resumes.
        service.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        send(AudioService.ACTION_STOP);
        assertEquals(AudioService.FocusState.NO_FOCUS, service.focusState);
        assertSame(service.buildFocusRequest(), audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void notificationShowsTrackWhilePlaying() {
        play(2);
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown);
        assertEquals("T2 (playing)", shadowOf(shown).getContentText());
        send(AudioService.ACTION_PAUSE);
        // Pausing takes the service out of the foreground but leaves its notification posted, now
        // showing the paused text.
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("T2 (paused)", shadowOf(shadowOf(manager).getNotification(R.id.audio_playback_notification))
                .getContentText());
        send(AudioService.ACTION_STOP);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void badDataSourceSendsError() {
        // The first track becomes an asset with a name that cannot be opened, so its data source
        // fails; clearing the broadcasts makes the last one come from this play.
        playlist.items.get(0).uri = "missing.ogg";
        playlist.items.get(0).type = TrackType.ASSET;
        broadcasts.clear();
        play(0);
        assertTrue(service.isStopped());
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AudioService.BROADCAST_ERROR, last.getAction());
        assertEquals("Unable to play T0", last.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void playOfAnotherPlaylistLoadsItFirst() {
        Intent load = Audio539492_PlaylistManager.createLoadIntent(context, "other.json");
        // The play names playlist "other" while "list" is installed, so the service should start
        // the load intent and hold the play instead of playing.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "other")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        idle(20);
        assertFalse(service.isPlaying());
        boolean loading = false;
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // |= keeps the flag set once any started service carries the load intent's action.
            loading |= load.getAction().equals(started.getAction());
        }
        assertTrue(loading);
        Playlist other = playlist("other", 2);
        // Installing a playlist with the awaited id lets the held play go on at index 1 after the
        // next idle.
        AudioService.setPlaylist(other);
        idle(20);
        assertTrue(service.isPlaying());
        assertSame(other.getItem(1), service.getCurrentItem());
    }
}
