/*
 * Checks Playlist on its own: next and previous for each advance reason and repeat mode, stepping
 * through a fixed shuffle order, and shuffle keeping the current track first. It also checks
 * sameAs by id, and a save-and-load round trip of PlaylistFile, including UP_TO_DATE on a second
 * load and the exceptions raised for a missing or a truncated file.
 */
package com.beldaria.hm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.beldaria.hm.Playlist.AdvanceReason;
import com.beldaria.hm.Playlist.PlaylistFile;
import com.beldaria.hm.Playlist.RepeatMode;
import com.beldaria.hm.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** The playlist's rules: next/previous, repeat modes, shuffle, sameAs, and its saved file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds with a null context. The titles also serve as descriptions, and each track is a
     * localhost "file" URI numbered 0 to count-1.
     */
    private static Playlist playlist(String id, int count) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.id = id;
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost:8765/audio/" + i + ".ogg";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        return builder.setTracks(files, titles, titles, types).build();
    }

    @Test
    public void listOrderObeysRepeatModesAtEachEnd() {
        Playlist list = playlist("a", 3);
        // A new list starts at -1, so the first manual next goes to 0.
        assertEquals(-1, list.getCurrentIndex());
        assertEquals(0, list.next(AdvanceReason.MANUAL));
        // Previous from the first track goes to the last, index 2.
        assertEquals(2, list.previous());                       // manual wraps back
        assertEquals(0, list.next(AdvanceReason.MANUAL));        // manual wraps forward
        list.setCurrentIndex(2);
        // A track ending on the last index with repeat off returns -1 and leaves the index
        // unchanged.
        assertEquals(-1, list.next(AdvanceReason.TRACK_ENDED));  // repeat off: stop at the end
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track on TRACK_ENDED, but a manual next still moves on and wraps
        // to 0.
        assertEquals(2, list.next(AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.next(AdvanceReason.MANUAL));
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // ALL_TRACKS wraps a track ending on the last index round to 0.
        assertEquals(0, list.next(AdvanceReason.TRACK_ENDED));
        assertEquals(1, list.next(AdvanceReason.TRACK_ENDED));
    }

    @Test
    public void shuffleModeWalksTheShuffleOrder() {
        Playlist list = playlist("a", 4);
        list.shuffleMode = ShuffleMode.SHUFFLE;
        // Order 2,0,3,1 with index 3 at position 2. Manual next goes to position 3, index 1. A
        // track ending there with repeat off gives -1. Manual next wraps to index 2, previous
        // wraps back to 1, and ALL_TRACKS then wraps 1 to 2.
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        list.setCurrentIndex(3);
        assertEquals(1, list.next(AdvanceReason.MANUAL));
        assertEquals(-1, list.next(AdvanceReason.TRACK_ENDED));
        assertEquals(2, list.next(AdvanceReason.MANUAL));
        assertEquals(1, list.previous());
        list.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals(2, list.next(AdvanceReason.TRACK_ENDED));

        // Shuffling puts the current track (2) first, and the order stays a permutation of 0 to 3.
        list.shuffle();
        assertEquals(Integer.valueOf(2), list.shuffleOrder.get(0));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(list.shuffleOrder));
    }

    @Test
    public void sameAsComparesIds() {
        assertTrue(playlist("a", 1).sameAs(playlist("a", 3)));
        assertFalse(playlist("a", 1).sameAs(playlist("b", 1)));
        assertFalse(playlist("a", 1).sameAs(null));
        // Null ids never match, not even each other.
        assertFalse(playlist(null, 1).sameAs(playlist(null, 1)));
    }

    @Test
    public void fileKeepsThePlaylistThroughSaveAndLoad() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist list = playlist("a", 3);
        // The artist and year are set to check that per-item fields survive the file.
        list.getItem(1).artist = "Artist";
        list.getItem(1).year = "2020";
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.shuffleMode = ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        list.shuffle();
        PlaylistFile saved = new PlaylistFile(list);
        saved.save(context, "p.json");

        PlaylistFile file = new PlaylistFile();
        file.load(context, "p.json");
        assertEquals(PlaylistFile.LoadState.LOADED, file.loadState);
        // The loaded file keeps the saved timestamp rather than taking a new one.
        assertEquals(saved.timestamp, file.timestamp);
        Playlist loaded = new Playlist(file, context);
        assertEquals(list.items, loaded.items);
        assertEquals(list.shuffleOrder, loaded.shuffleOrder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The loaded folder is the empty string.
        assertEquals("", loaded.folder);
        assertTrue(loaded.sameAs(list));

        // A second load of the same unchanged file reports UP_TO_DATE.
        file.load(context, "p.json");
        assertEquals(PlaylistFile.LoadState.UP_TO_DATE, file.loadState);
    }

    @Test
    public void missingAndBrokenFilesFailToLoad() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // A missing file raises FileNotFoundException.
            new PlaylistFile().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
        FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        // Truncated JSON must raise an IOException that is not a FileNotFoundException, so the two
        // failures can be told apart.
        out.write("{\"id\": \"a\", \"items\": [".getBytes("UTF-8"));
        out.close();
        try {
            new PlaylistFile().load(context, "broken.json");
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
            // the manager reports ERROR_LOADING
        }
    }
}
