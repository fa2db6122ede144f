package com.beldaria.hm;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track, the shuffle order and the play modes.
 * The current index is an item index (-1 for none); next and previous walk the shuffle order
 * when shuffle is on, else the list order.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist advances: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Who made the playlist. */
    public enum PlaylistOrigin { AUTOMATIC, USER }

    private static Random random;

    public String id;
    public String name;
    public String sourceName;
    public String folder;
    public String owner;
    public String directory;
    public String genre;
    public String category;
    public String artist;
    public int version;
    public int startIndex;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * A playlist with everything a playlist file keeps.
     */
    public Playlist(PlaylistFile file, Context context) {
        copyFrom(file);
    }

    /**
     * Takes everything a playlist file keeps from the other playlist.
     */
    void copyFrom(Playlist other) {
        id = other.id;
        name = other.name;
        sourceName = other.sourceName;
        folder = other.folder;
        owner = other.owner;
        directory = other.directory;
        genre = other.genre;
        category = other.category;
        artist = other.artist;
        version = other.version;
        startIndex = other.startIndex;
        items = new ArrayList<>(other.items);
        shuffleOrder = new ArrayList<>(other.shuffleOrder);
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        setCurrentIndex(other.getCurrentIndex());
    }

    /**
     * Prepares the static state that shuffling uses.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when any entry of R.array.Audio539492_track_types is of a type that expands.
     */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Audio539492_track_types);
        for (String type : types) {
            if (TrackType.fromName(type).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Makes the item at itemIndex the current one; an invalid index means none (-1). */
    public void setCurrentIndex(int itemIndex) {
        currentIndex = isValidIndex(itemIndex) ? itemIndex : -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Both stand for the same playlist: same, non-null id. */
    public boolean sameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * A new random order of all items in shuffleOrder, with the current item first.
     */
    public void shuffle() {
        ensureInitialized();
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track. At the last position a finished track with repeat OFF stops
     * playback (returns -1 and the index stays); otherwise the order wraps to its start. With
     * ONE_TRACK a finished track plays again.
     *
     * @return the new current item index, or -1 when playback should stop
     */
    public int next(AdvanceReason reason) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = getPosition() + 1;
        if (position >= count) {
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = getItemIndexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track, wrapping from the first position to the last.
     *
     * @return the new current item index, or -1 for an empty playlist
     */
    public int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        int position = getPosition() - 1;
        if (position < 0) {
            position = count - 1;
        }
        currentIndex = getItemIndexAt(position);
        return currentIndex;
    }

    /** The current item's position in play order, -1 for none. */
    private int getPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int getItemIndexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    /** True in shuffle mode; makes a shuffle order first if there is none for these items. */
    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return true;
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types), as
     * the screen reads them from its resources.
     */
    public static class PlaylistBuilder {

        public enum PlaylistBuilderSource { RESOURCES, FILE }

        public String id;
        public PlaylistBuilderSource source;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private final ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        TrackType.fromName(types[i])));
            }
            return this;
        }

        /**
         * The playlist, owned by the activity class; assets are found straight under assets/
         * (folder ""). A shuffled playlist gets its shuffle order here.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.owner = activityClassName;
            playlist.sourceName = source != null ? source.name() : null;
            playlist.folder = "";
            playlist.items = new ArrayList<>(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A playlist as saved in the app's files, in JSON: its fields, items, current index,
     * shuffle order, modes and the time it was saved.
     */
    public static class PlaylistFile extends Playlist {

        /**
         * LOADING or RELOADING (a second load into the same object) while reading; UP_TO_DATE
         * when a reload finds the same save as before, so nothing new was read; LOADED after a
         * load; CANCELLED when a cancel request stopped it.
         */
        public enum LoadState { LOADING, RELOADING, CANCELLED, UP_TO_DATE, LOADED }

        /** Milliseconds since the epoch when the file was saved. */
        public long timestamp;
        public volatile LoadState loadState;

        private volatile boolean broken;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            copyFrom(playlist);
        }

        /**
         * True when a cancel stopped the load part way, so the fields are incomplete.
         */
        public boolean isBroken() {
            return broken;
        }

        /**
         * Reads the file from the app's files.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist in JSON
         */
        public void load(Context context, String filename) throws IOException {
            boolean reload = loadState == LoadState.LOADED || loadState == LoadState.UP_TO_DATE;
            loadState = reload ? LoadState.RELOADING : LoadState.LOADING;
            broken = false;
            String text;
            FileInputStream in = context.openFileInput(filename);
            try {
                text = new String(readAll(in), "UTF-8");
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(text);
                long savedTime = json.getLong("timestamp");
                if (reload && savedTime == timestamp) {
                    loadState = LoadState.UP_TO_DATE;
                    return;
                }
                ArrayList<AudioItem> loadedItems = new ArrayList<>();
                JSONArray jsonItems = json.getJSONArray("items");
                for (int i = 0; i < jsonItems.length(); i++) {
                    if (loadState == LoadState.CANCELLED) {
                        broken = true;
                        return;
                    }
                    loadedItems.add(readItem(jsonItems.getJSONObject(i)));
                }
                ArrayList<Integer> order = new ArrayList<>();
                JSONArray jsonOrder = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < jsonOrder.length(); i++) {
                    order.add(jsonOrder.getInt(i));
                }
                id = json.optString("id", null);
                name = json.optString("name", null);
                sourceName = json.optString("sourceName", null);
                folder = json.optString("folder", null);
                owner = json.optString("owner", null);
                directory = json.optString("directory", null);
                genre = json.optString("genre", null);
                category = json.optString("category", null);
                artist = json.optString("artist", null);
                version = json.getInt("version");
                startIndex = json.getInt("startIndex");
                shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                items = loadedItems;
                shuffleOrder = order;
                setCurrentIndex(json.getInt("currentIndex"));
                timestamp = savedTime;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Broken playlist file " + filename, e);
            }
            if (loadState == LoadState.CANCELLED) {
                broken = true;
                return;
            }
            loadState = LoadState.LOADED;
        }

        /**
         * Writes the file into the app's files, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("id", id);
                json.put("name", name);
                json.put("sourceName", sourceName);
                json.put("folder", folder);
                json.put("owner", owner);
                json.put("directory", directory);
                json.put("genre", genre);
                json.put("category", category);
                json.put("artist", artist);
                json.put("version", version);
                json.put("startIndex", startIndex);
                json.put("currentIndex", getCurrentIndex());
                json.put("shuffleMode", shuffleMode.name());
                json.put("repeatMode", repeatMode.name());
                json.put("timestamp", timestamp);
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : items) {
                    jsonItems.put(writeItem(item));
                }
                json.put("items", jsonItems);
                json.put("shuffleOrder", new JSONArray(shuffleOrder));
                text = json.toString();
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + filename, e);
            }
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }

        private static JSONObject writeItem(AudioItem item) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("uri", item.uri);
            json.put("title", item.title);
            json.put("artist", item.artist);
            json.put("album", item.album);
            json.put("year", item.year);
            json.put("description", item.description);
            json.put("type", item.type != null ? item.type.name() : null);
            return json;
        }

        private static AudioItem readItem(JSONObject json) {
            String type = json.optString("type", null);
            AudioItem item = new AudioItem(json.optString("uri", null),
                    json.optString("title", null), json.optString("description", null),
                    type != null ? TrackType.valueOf(type) : null);
            item.artist = json.optString("artist", null);
            item.album = json.optString("album", null);
            item.year = json.optString("year", null);
            return item;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        }
    }

    /**
     * Builds the expanded playlist from the track arrays: every entry that does not expand
     * becomes an item as it is; every podcast entry (an RSS feed URL) is fetched and becomes
     * one FILE item per feed item with an enclosure. Use withEntries(...).build() on a worker
     * thread; cancel() stops it between entries.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        private static final int TIMEOUT_MILLIS = 15000;
        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String directory;
        public String genre;
        public String category;
        public String artist;
        public volatile ExpandState state = ExpandState.PENDING;

        private final String id;
        private final String owner;
        private volatile boolean cancelled;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(String id, String owner) {
            this.id = id;
            this.owner = owner;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public PlaylistExpander withEntries(String[] files, String[] titles,
                                            String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * @return the expanded playlist, or null when cancelled or when a feed cannot be
         *         fetched or parsed
         */
        public Playlist build() {
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.owner = owner;
            playlist.folder = "";
            playlist.directory = directory;
            playlist.genre = genre;
            playlist.category = category;
            playlist.artist = artist;
            try {
                for (int i = 0; i < files.length; i++) {
                    if (cancelled) {
                        state = ExpandState.CANCELLED;
                        return null;
                    }
                    TrackType type = TrackType.fromName(types[i]);
                    if (type.isExpandable()) {
                        playlist.items.addAll(fetchFeed(files[i]));
                    } else {
                        playlist.items.add(
                                new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                state = ExpandState.FAILED;
                return null;
            }
            if (cancelled) {
                state = ExpandState.CANCELLED;
                return null;
            }
            state = ExpandState.DONE;
            return playlist;
        }

        private static List<AudioItem> fetchFeed(String feedUrl)
                throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                InputStream in = connection.getInputStream();
                try {
                    return parseFeed(in);
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * One FILE item per &lt;item&gt; that has an &lt;enclosure url&gt;: title and
         * description from the item, artist from its itunes:author, else the channel's
         * itunes:author, else the channel's title.
         */
        private static List<AudioItem> parseFeed(InputStream in)
                throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            ArrayList<AudioItem> items = new ArrayList<>();
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem item = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    // Android's parser processes namespaces: RSS tags have none.
                    String tag = parser.getNamespace().isEmpty() ? parser.getName() : null;
                    if ("item".equals(tag)) {
                        item = new AudioItem(null, null, null, TrackType.FILE);
                    } else if ("enclosure".equals(tag) && item != null) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        String title = parser.nextText().trim();
                        if (item != null) {
                            item.title = title;
                        } else if (channelTitle == null) {
                            channelTitle = title;
                        }
                    } else if ("description".equals(tag) && item != null) {
                        item.description = parser.nextText().trim();
                    } else if (ITUNES_NAMESPACE.equals(parser.getNamespace())
                            && "author".equals(parser.getName())) {
                        String author = parser.nextText().trim();
                        if (item != null) {
                            item.artist = author;
                        } else {
                            channelAuthor = author;
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())
                        && parser.getNamespace().isEmpty()) {
                    if (item != null && item.uri != null) {
                        items.add(item);
                    }
                    item = null;
                }
            }
            for (AudioItem feedItem : items) {
                if (feedItem.artist == null) {
                    feedItem.artist = channelAuthor != null ? channelAuthor : channelTitle;
                }
            }
            return items;
        }
    }
}
