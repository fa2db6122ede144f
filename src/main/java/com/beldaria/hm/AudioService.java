package com.beldaria.hm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds with a MediaPlayer, one at a time. The screen binds it
 * (START) to read its state and starts it with PLAY, PAUSE, STOP, PREVIOUS and NEXT; every change
 * is told over LocalBroadcastManager (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED,
 * POSITION_CHANGED, ERROR). While it plays it holds audio focus and shows its notification in
 * the foreground.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    enum FocusState {
        NO_FOCUS,
        FOCUSED
    }

    static final String ACTION_START = "com.beldaria.hm.audio.action.START";
    static final String ACTION_PLAY = "com.beldaria.hm.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.beldaria.hm.audio.action.PAUSE";
    static final String ACTION_STOP = "com.beldaria.hm.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.beldaria.hm.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.beldaria.hm.audio.action.NEXT";
    static final String ACTION_REWIND = "com.beldaria.hm.audio.action.REWIND";

    static final String EXTRA_TRACK_INDEX = "com.beldaria.hm.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.beldaria.hm.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.beldaria.hm.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.beldaria.hm.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "com.beldaria.hm.extra.TITLE";
    /** The address playFromUrl plays (SoundboardService's URL action). */
    static final String EXTRA_URL = "com.beldaria.hm.extra.URL";
    static final String EXTRA_STATE = "com.beldaria.hm.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.beldaria.hm.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.beldaria.hm.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.beldaria.hm.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.beldaria.hm.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.beldaria.hm.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.beldaria.hm.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.beldaria.hm.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.beldaria.hm.broadcast.ERROR";

    static final String NOTIFICATION_CHANNEL_ID = "audio_playback";

    /**
     * The playlist every instance plays. It is static so the playlist manager can hand it over
     * from its worker thread, with or without a running service.
     */
    private static volatile Playlist playlist;
    /** Set when the held playlist was expanded since it was handed over: PLAY then reloads it. */
    private static volatile boolean playlistReplacePending;
    private static volatile AudioService instance;

    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NO_FOCUS;
    FocusChangeListener focusChangeListener;
    /** Controls of the loaded track's player; null while no player exists. */
    PlayerControl playerControl;
    /** Where the next prepared track starts, in milliseconds. */
    public int startPosition;

    private MediaPlayer player;
    private AudioItem currentItem;
    /** The playlist index of the loaded track, or -1 for a track played from a URL. */
    private int currentIndex = -1;
    private boolean streaming;
    private boolean playWhenReady;
    private boolean resumeOnFocusGain;
    private int playerType;
    private String soundTitle;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private AudioFocusRequest gainRequest;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private NotificationManager notificationManager;

    private AudioCacheApi cacheService;
    private boolean cacheBindRequested;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof ServiceBinder) {
                Object cache = ((ServiceBinder<?>) service).serviceRef.get();
                if (cache instanceof AudioCacheApi) {
                    cacheService = (AudioCacheApi) cache;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Takes and gives back audio focus for the service, and pauses it when focus is lost.
     */
    class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocusCompat(int gainType) {
            return audioManager.requestAudioFocus(this, getStreamType(), gainType)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusCompat() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * A lasting loss pauses for good; a passing loss pauses until focus comes back.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    focusState = FocusState.FOCUSED;
                    if (resumeOnFocusGain && isPaused()) {
                        resumePlayback();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    focusState = FocusState.NO_FOCUS;
                    pausePlayback(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    focusState = FocusState.NO_FOCUS;
                    pausePlayback(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The wrapper of the current MediaPlayer that subclasses use to control it.
     */
    private class MediaPlayerControl implements PlayerControl {
        @Override
        public boolean supportsAction(Action action) {
            if (action == Action.SEEK_TO) {
                return isTrackLoaded() && !currentItem.type.isLiveStream();
            }
            return isTrackLoaded();
        }

        @Override
        public void seekTo(int millis) {
            AudioService.this.seekTo(millis);
        }
    }

    /**
     * Hands the playlist to the service, whether it runs or not. Called on the class by the
     * playlist manager (from its worker thread) and on the instance by the screen. A play that
     * waited for this playlist starts now.
     */
    public static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        playlistReplacePending = false;
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(newPlaylist);
                }
            });
        }
    }

    /**
     * The playlist manager expanded a playlist: if it is the one held, the next PLAY for it
     * reloads it first.
     */
    public static void notifyPlaylistExpanded(Playlist expanded) {
        Playlist held = playlist;
        if (held != null && held.sameAs(expanded)) {
            playlistReplacePending = true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        focusChangeListener = new FocusChangeListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Without flags the connection comes up only once the screen has the cache service running.
        cacheBindRequested = bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            releasePlayer();
        }
        abandonAudioFocus();
        stopForeground(true);
        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBindRequested = false;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pausePlayback(true);
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_PREVIOUS.equals(action)) {
                skipToPrevious();
            } else if (ACTION_NEXT.equals(action)) {
                skipToNext();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the playlist (default: its current index). The track already loaded
     * goes on playing, or resumes if paused. A PLAYLIST_ID that is not the held playlist's (or a
     * held playlist that was expanded) sends PLAYLIST_LOAD_INTENT and plays once the playlist
     * arrives through setPlaylist.
     */
    void play(Intent intent) {
        playWhenReady = true;
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        soundTitle = intent.getStringExtra(EXTRA_TITLE);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist held = playlist;
        if (playlistId != null && (held == null || !playlistId.equals(held.id) || playlistReplacePending)) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = Math.max(index, 0);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingTrackIndex = -1;
                }
                return;
            }
        }
        if (held == null) {
            return;
        }
        if (index < 0) {
            index = Math.max(held.getCurrentIndex(), 0);
        }
        if (index == currentIndex && playbackState != PlaybackState.Stopped
                && AudioItem.isSameItem(currentItem, held.getItem(index))) {
            if (playbackState == PlaybackState.Paused) {
                resumePlayback();
            }
            return;
        }
        playTrack(index);
    }

    /** Plays the track that waited for this playlist, unless the wait was called off. */
    private void playPending(Playlist arrived) {
        if (pendingTrackIndex >= 0 && playWhenReady && arrived == playlist
                && arrived.id != null && arrived.id.equals(pendingPlaylistId)) {
            int index = pendingTrackIndex;
            pendingTrackIndex = -1;
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        Playlist held = playlist;
        AudioItem item = held != null ? held.getItem(index) : null;
        if (item == null) {
            return;
        }
        held.setCurrentIndex(index);
        currentIndex = index;
        prepareItem(item, held.folder);
    }

    /**
     * Plays the address in the URL extra, outside the playlist; TITLE names it.
     */
    void playFromUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null || url.length() == 0) {
            return;
        }
        playWhenReady = true;
        soundTitle = intent.getStringExtra(EXTRA_TITLE);
        currentIndex = -1;
        prepareItem(new AudioItem(url, soundTitle, "", TrackType.FILE), null);
    }

    /**
     * Sets the item's data source on a new player and prepares it; onPrepared starts it. An
     * asset is opened under the playlist's folder; a file track plays from the cache when the
     * cache service has it, else from its address.
     */
    private void prepareItem(AudioItem item, String folder) {
        if (player != null) {
            releasePlayer();
        }
        currentItem = item;
        player = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            player.setAudioAttributes(getAudioAttributes());
        } else {
            player.setAudioStreamType(getStreamType());
        }
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        playerControl = new MediaPlayerControl();
        try {
            if (item.isAsset()) {
                String name = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(name);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else if (!item.type.isLiveStream() && cacheService != null && cacheService.isItemCached(item.uri)) {
                player.setDataSource(cacheService.getItemPath(item.uri));
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = item.isRemote();
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            failPlayback();
            return;
        }
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, currentIndex);
        sendLocal(trackChanged);
        sendNowPlayingText();
        setPlaybackState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getSoundTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        configAndStartPlayer();
    }

    /**
     * Starts the prepared player at startPosition, with audio focus asked for first.
     */
    void configAndStartPlayer() {
        requestAudioFocus();
        player.setVolume(1.0f, 1.0f);
        if (startPosition > 0) {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        player.start();
        onPlayStarted();
    }

    private void resumePlayback() {
        resumeOnFocusGain = false;
        requestAudioFocus();
        player.start();
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getSoundTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        onPlayStarted();
    }

    /**
     * Pauses a playing track. A pause the user asked for stays; one from a passing focus loss
     * (fromUser false) ends when focus comes back.
     */
    void pausePlayback(boolean fromUser) {
        if (playbackState != PlaybackState.Playing) {
            return;
        }
        resumeOnFocusGain = !fromUser;
        player.pause();
        onTrackProgress(currentItem.uri, player.getCurrentPosition());
        setPlaybackState(PlaybackState.Paused);
        stopForeground(false);
        updateNotification(getSoundTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        onPlayPaused();
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pausePlayback(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    /**
     * Releases the player, gives back focus and the notification, and tells "no track".
     */
    void stopPlayback() {
        pendingTrackIndex = -1;
        resumeOnFocusGain = false;
        if (player != null) {
            if (isTrackLoaded()) {
                onTrackProgress(currentItem.uri, player.getCurrentPosition());
            }
            releasePlayer();
        }
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
        sendNowPlayingText();
        abandonAudioFocus();
        stopForeground(true);
        notificationManager.cancel(R.id.audio_playback_notification);
        onPlayStopped();
        stopSelf();
    }

    /**
     * A track that cannot be played: released, stopped, and an ERROR broadcast last, so the
     * screen keeps showing its message.
     */
    private void failPlayback() {
        String name = getSoundTitle();
        releasePlayer();
        currentItem = null;
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        notificationManager.cancel(R.id.audio_playback_notification);
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, name));
        sendLocal(error);
    }

    private void releasePlayer() {
        player.release();
        player = null;
        playerControl = null;
        onPlayReleased();
    }

    /** Next in the playlist's order; while stopped only the playlist's index moves. */
    void skipToNext() {
        Playlist held = playlist;
        if (held != null) {
            moveTo(held.next(Playlist.AdvanceReason.MANUAL));
        }
    }

    void skipToPrevious() {
        Playlist held = playlist;
        if (held != null) {
            moveTo(held.previous());
        }
    }

    private void moveTo(int index) {
        if (index < 0) {
            return;
        }
        if (playbackState == PlaybackState.Stopped) {
            Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
            trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
            sendLocal(trackChanged);
        } else {
            playTrack(index);
        }
    }

    /** Back to the start of the loaded track. */
    void rewind() {
        seekTo(0);
    }

    /**
     * At a track's end the playlist's repeat and shuffle modes choose what follows; -1 stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist held = playlist;
        int next = -1;
        if (currentIndex >= 0 && held != null) {
            next = held.next(Playlist.AdvanceReason.TRACK_ENDED);
        }
        if (next < 0) {
            stopPlayback();
        } else {
            playTrack(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failPlayback();
        return true;
    }

    public void seekTo(int millis) {
        if (isTrackLoaded() && !currentItem.type.isLiveStream()) {
            player.seekTo(millis);
            Intent position = new Intent(BROADCAST_POSITION_CHANGED);
            position.putExtra(EXTRA_SEEK_POSITION, millis);
            sendLocal(position);
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Playlist held = playlist;
        if (held != null) {
            held.playerState = state;
        }
        Intent changed = new Intent(BROADCAST_STATE_CHANGED);
        changed.putExtra(EXTRA_STATE, state.name());
        changed.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        sendLocal(changed);
    }

    private void sendNowPlayingText() {
        String text = getNowPlayingText();
        Intent changed = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        changed.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendLocal(changed);
        onMetadataChanged(text);
    }

    private void sendLocal(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shows the playback notification: in the foreground while playing, as a plain one otherwise.
     */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(text)
                .setOngoing(isPlaying())
                .setOnlyAlertOnce(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        if (isPlaying()) {
            startForeground(R.id.audio_playback_notification, notification);
        } else {
            notificationManager.notify(R.id.audio_playback_notification, notification);
        }
    }

    /** The loaded track's title, else the TITLE the request gave, else its address. */
    String getSoundTitle() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        if (soundTitle != null && soundTitle.length() > 0) {
            return soundTitle;
        }
        return currentItem != null ? currentItem.uri : "";
    }

    /** "title (artist, album)" of the loaded track, with the parts it has; "" when none. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        String text = getSoundTitle();
        String details = "";
        if (currentItem.artist != null && currentItem.artist.length() > 0) {
            details = currentItem.artist;
        }
        if (currentItem.album != null && currentItem.album.length() > 0) {
            details += (details.length() > 0 ? ", " : "") + currentItem.album;
        }
        if (details.length() > 0) {
            text += " (" + details + ")";
        }
        return text;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    void requestAudioFocus() {
        if (focusState != FocusState.FOCUSED && focusChangeListener != null) {
            boolean granted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                granted = focusChangeListener.requestFocus(buildFocusRequest());
            } else {
                granted = focusChangeListener.requestFocusCompat(AudioManager.AUDIOFOCUS_GAIN);
            }
            if (granted) {
                focusState = FocusState.FOCUSED;
            }
        }
    }

    /** Built once, so focus is given back with the request that took it. */
    AudioFocusRequest buildFocusRequest() {
        if (gainRequest == null) {
            gainRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();
        }
        return gainRequest;
    }

    void abandonAudioFocus() {
        if (focusState == FocusState.FOCUSED && focusChangeListener != null) {
            boolean abandoned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                abandoned = focusChangeListener.abandonFocus(buildFocusRequest());
            } else {
                abandoned = focusChangeListener.abandonFocusCompat();
            }
            if (abandoned) {
                focusState = FocusState.NO_FOCUS;
            }
        }
    }

    // Hooks for subclasses.

    protected void onTrackProgress(String url, long time) {
    }

    protected void onPlayStarted() {
    }

    protected void onPlayPaused() {
    }

    protected void onPlayStopped() {
    }

    protected void onPlayReleased() {
    }

    protected void onMetadataChanged(String metadata) {
    }

    int getPlayerType() {
        return playerType;
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getSkipAction() {
        return ACTION_NEXT;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    // State read by the screen.

    public PlaybackState getState() {
        return playbackState;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Whether a track that waits for its playlist starts when the playlist arrives. */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True for a live stream or a remote track played from its address, not from the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A prepared track is loaded: playing or paused. */
    public boolean isTrackLoaded() {
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist held = playlist;
        return held != null ? held.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist held = playlist;
        if (held != null) {
            held.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist held = playlist;
        return held != null ? held.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
