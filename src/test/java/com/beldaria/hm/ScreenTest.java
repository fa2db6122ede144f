/*
 * Checks the player screen as it first opens and as its shuffle and repeat controls change.
 * bindServices builds one AudioService and one AudioCacheService and registers their binders, so
 * the screen's binds reach those instances and a test can read the service's modes directly. Saved
 * modes live in the activity's preferences file under PLAYLIST_MODE and REPEAT_MODE; one test
 * writes them before opening, others read them back after a click. Each open() builds a new
 * activity and runs the main looper so posted work has finished before assertions.
 */
package com.beldaria.hm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The player screen opens with the shipped tracks and the controls at rest. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The single AudioService that the START and PLAY binds return in a test, so assertions on it
     * see what the screen asked of the service.
     */
    private AudioService audio;

    /**
     * Binding hands the screen the real services, as a device would: the audio service for its
     * START and PLAY binds, the cache service for any other bind.
     */
    @Before
    public void bindServices() {
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName audioName = new ComponentName(app, AudioService.class);
        // START and PLAY are each registered with their own intent, matched by action and
        // component, so either bind the screen makes gets the audio binder.
        for (String action : new String[] { "com.beldaria.hm.audio.action.START", "com.beldaria.hm.audio.action.PLAY" }) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioService.class), audioName, audio.onBind(new Intent()));
        }
        // Matched by component only: a bind to the cache service gets its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    private Audio539492 open() {
        Audio539492 activity = Robolectric.buildActivity(Audio539492.class).setup().get();
        // Runs tasks posted to the main looper so the screen has settled before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(View root, int id) {
        // Reads the text of the view with this id under root; the cast fails if that view is not a
        // TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth first, in child order: each TextView adds its text, even when hidden or empty, and is
     * not descended into; other leaf views add nothing.
     */
    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void opensWithTheShippedTracksAndTheControlsAtRest() {
        Audio539492 activity = open();

        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Three adapter items: the shipped tracks.
        assertEquals(3, list.getAdapter().getItemCount());
        List<String> rows = new ArrayList<>();
        collectTexts(list, rows);
        // The joined row texts also serve as the failure message, so a missing title shows what
        // was on screen instead.
        String shown = String.join("|", rows);
        for (String title : new String[] { "Chime", "Tone", "Live radio" }) {
            assertEquals(shown, true, shown.contains(title));
        }

        // With no track chosen, the title and both times show their resting values and only the
        // play button is visible.
        assertEquals("no track", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        // Nothing saved: shuffle and repeat rest in the plain icon colour, repeat shows its plain icon.
        int accent = ThemeUtils.getAttrColor(activity, R.attr.colorAccent);
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // Off is checked only as not carrying the accent SRC_IN filter, whatever filter the button
        // has instead.
        assertEquals(false, new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN).equals(shuffle.getColorFilter()));
        // getCreatedFromResId tells which drawable resource the icon was inflated from.
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void indicatorsShowTheSavedModes() {
        // commit writes synchronously, so the screen opened next reads these values.
        app.getSharedPreferences("com.beldaria.hm.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio539492 activity = open();

        PorterDuffColorFilter accent = new PorterDuffColorFilter(
                ThemeUtils.getAttrColor(activity, R.attr.colorAccent), PorterDuff.Mode.SRC_IN);
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(accent, shuffle.getColorFilter());
        assertEquals(accent, repeat.getColorFilter());
        // ONE_TRACK shows the repeat-one icon in the accent tint.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    /** The button and the menu turn shuffle on and off, for the screen, the prefs and the service. */
    @Test
    public void shuffleTurnsOnAndOff() {
        Audio539492 activity = open();
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        // One click turns shuffle on. The toast, the accent tint and the service's mode all
        // change, and shuffleOrder covers all three tracks.
        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(new PorterDuffColorFilter(ThemeUtils.getAttrColor(activity, R.attr.colorAccent),
                PorterDuff.Mode.SRC_IN), shuffle.getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(3, audio.getPlaylist().shuffleOrder.size());
        // A newly opened screen shows the same tint, so the mode carries over.
        ImageButton reopened = open().findViewById(R.id.indicator_shuffle);
        assertEquals(shuffle.getColorFilter(), reopened.getColorFilter());

        // The menu item turns shuffle off; the service goes back to SEQUENTIAL and so does the
        // saved value.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.beldaria.hm.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));
    }

    /** The button cycles off, one track, all tracks; the menu sets a mode directly. */
    @Test
    public void repeatCyclesAndIsSetFromTheMenu() {
        Audio539492 activity = open();
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // toasts and modes are paired by index: click i must show toasts[i] and set modes[i],
        // going from off through one track and all tracks back to off.
        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        for (int i = 0; i < modes.length; i++) {
            repeat.performClick();
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], audio.getRepeatMode());
        }
        // The menu jumps straight to one track; the icon switches to the repeat-one drawable and
        // the saved value follows.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.beldaria.hm.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }
}
