/*
 * Shows one playlist of audio tracks in a list with music controls and drives playback through a
 * bound AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks.
 * onStart binds both services and registers four local broadcast receivers. onStop saves an
 * expandable playlist, cancels the cache sync, unbinds and unregisters, so the service fields are
 * only usable between those two calls. Taps, buttons and menu items become intents sent with
 * startService, and the service reports state, position, text and errors back by broadcast, which
 * updates the seek bar, times, title and buttons. The playlist is built from resource arrays or
 * loaded, expanded and saved by a separate playlist manager service, and the local playlist field
 * and the service's copy are brought into step on connect and after each load.
 */
package com.beldaria.hm;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio539492 extends AndromoActivity implements View.OnClickListener, AudioTrackAdapter.ItemClickListener, AudioTrackAdapter.ContextMenuListener {
    /**
     * Name handed to the playlist manager for every load, expand and save of this screen's
     * playlist. It is also used to build the load intent that buffer-and-play attaches to its play
     * request.
     */
    private static final String PLAYLIST_FILENAME = "Audio539492_playlist.json";
    /**
     * Cache file the cache service is switched to when it connects. The cache-loaded receiver
     * reruns the sync only when a broadcast names this same file, so the two uses must stay equal.
     */
    private static final String CACHE_PREFS_FILENAME = "audio_cache.dat";
    /**
     * Older per-screen cache file name. On connect it is merged into the current cache by
     * AudioCacheLoader with MERGE_AND_DELETE set, unless the service marks it not found or it is
     * already the current file.
     */
    private static final String CACHE_PREFS_FILENAME_OLD = "Audio539492_cache.dat";

    /**
     * Ids of the two managed dialogs built in onCreateDialog. The progress dialog starts the
     * metadata fetch in onPrepareDialog, and the info dialog shows the result, so the progress id
     * must be shown before the info id.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request codes for the storage permission, also kept in pendingPermissionRequest.
     * onRequestPermissionsResult and setRingtoneWithPermission map 1, 2 and 3 to the ringtone,
     * notification and alarm types of RingtoneManager.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. Because it
     * differs from 1 to 3, a result for it never selects a ringtone type by itself.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids of the track context menu. onContextItemSelected switches on the group, and the
     * item id of each entry carries the track position, so the group and the id together name both
     * the action and the track.
     */
    private static final int MENU_SET_RINGTONE_GROUP = 1;
    private static final int MENU_SET_NOTIFICATION_GROUP = 2;
    private static final int MENU_SET_ALARM_GROUP = 3;
    private static final int MENU_SHARE_MENU_GROUP = 4;
    private static final int MENU_DETAIL_GROUP = 6;
    private static final int MENU_BUFFER_AND_PLAY_GROUP = 11;
    private static final int MENU_BUFFER_GROUP = 12;
    private static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int MENU_PLAY_GROUP = 14;
    private static final int MENU_PLAY_NOW_GROUP = 15;
    private static final int MENU_PAUSE_GROUP = 16;
    private static final int MENU_STOP_GROUP = 17;
    private static final int MENU_RESET_POSITION_GROUP = 18;
    private static final int MENU_DELETE_GROUP = 19;

	/**
	 * Index of this class in the activity_000_classes array, found in onCreate by comparing full
	 * class names. It stays -1 when the class is not listed, and it is passed to ActivityTitles
	 * when share text falls back to the screen title.
	 */
	int activityClassIndex = -1;

	private static boolean initialized = true;

    /**
     * Both stay -1 when nothing is pending. pendingRingtonePosition holds a track position, not a
     * RingtoneManager type.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtonePosition = -1;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until AudioService connects and again after onDestroy, so callers test it directly or
     * go through isPlayingThisPlaylist, which does the test for them.
     */
    private AudioService audioService;
    /**
     * Set when AudioCacheService connects. While it is null, the download and delete actions fall
     * back to intents sent to that service, and the cache sync task does nothing.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only while
     * it is set, and it is saved and restored across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem has been found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index from the AutoPlayTrack launch extra, or -1. It is consumed once, by
     * onServiceConnected or by refreshPlaylistAdapter, whichever acts first with both a playlist
     * and a service, and is then reset to -1.
     */
    private int initialTrackIndex = -1;
    private Playlist playlist;

    private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();

    /**
     * True when the playlist comes from the playlist manager (load, expand, save) rather than
     * straight from resources. It decides the reload on restart and the save on stop, and it is
     * kept across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Single Toast reused by showToast, so quick mode changes replace the shown message instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    private CacheLoadTask loadTask;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether the title may be overwritten, and it is saved and restored with the instance
     * state.
     */
    private String statusText;

    private boolean retainingInstance;

    /**
     * Tints for the controls and the mode indicators. applyThemeColors overwrites them, though
     * with no accent given and no toolbar theme the accent keeps this starting value, and the icon
     * color then copies it.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Asks for track 0 to start when no explicit track was given. It is cleared by whichever of
     * onServiceConnected or refreshPlaylistAdapter acts on it first, so track 0 starts at most
     * once.
     */
    private boolean autoPlayPending;

    /**
     * On connect it adopts the service's playlist when both are the same, gives the service this
     * playlist when the service has none, plays any pending track, and refreshes both mode
     * indicators from the stored modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            ServiceBinder<?> binder = (ServiceBinder<?>) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
			// Runs before the playlist sync below, so the controls first show whatever the service
			// already holds, such as a track of another screen.
			updatePlayerUi();
            // A paused track of this playlist starts the blinking current time as soon as the
            // screen reconnects, matching what the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start blink time
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
	            // Preserve existing playlist
	            Playlist existingPlaylist = audioService.getPlaylist();
	            // An empty or missing service playlist is replaced by ours. A non-empty one is
	            // adopted only when sameAs matches, and a different non-empty one is left in
	            // place, so reopening the screen does not take over another screen's playback.
	            if (existingPlaylist != null && existingPlaylist.size() != 0) {
		            boolean samePlaylist = playlist.sameAs(existingPlaylist);
		            if (samePlaylist) {
			            // Taking the service's instance means both sides now share one Playlist
			            // object, so the list shows the service's current index and shuffle order.
			            // The adapter is pointed at the same object below.
			            playlist = existingPlaylist;
			            // The start position goes back to 0 and play-when-ready is cleared before
			            // any explicit play request further down.
			            audioService.startPosition = 0;
			            audioService.setPlayWhenReady(false);
			            // Synchronize adapter contents with playlist
			            AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
			            if (adapter != null) {
				            adapter.setPlaylist(existingPlaylist);
			            }
		            }
	            } else {
		            audioService.setPlaylist(playlist);
		            audioService.startPosition = 0;
		            audioService.setPlayWhenReady(false);
	            }

                // Play selected track
                if (initialTrackIndex >= 0) {
                    // Only reached with both a playlist and a service, so a track asked for by the
                    // launch intent starts as soon as binding completes. Both pending markers are
                    // cleared, so refreshPlaylistAdapter will not start it a second time.
                    playTrackAt(initialTrackIndex);
                    initialTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
	        // Update shuffle mode
	        updateShuffleIndicator(getShuffleMode());
	        // Update repeat mode
	        updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceBound = false;
        }
    };

    /**
     * The cache file is switched before the merge check, so isMarkedNotFound and the file-name comparison
     * below see the file just loaded.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            ServiceBinder<?> binder = (ServiceBinder<?>) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Switch the cache service to this cache file
            AudioCacheService cacheService = audioCacheService;
            // Three cases follow. With a loaded map, nothing happens if this file is already
            // current, no current file switches with the flag true, and any other file is saved,
            // deleted and then replaced with the flag false. With no map, the file is loaded with
            // the flag false.
            if (CACHE_PREFS_FILENAME.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!CACHE_PREFS_FILENAME.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.switchToCache(CACHE_PREFS_FILENAME, true);
                        } else {
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.deleteCache(cacheService.currentFilename);
                            cacheService.switchToCache(CACHE_PREFS_FILENAME, false);
                        }
                    }
                } else {
                    cacheService.switchToCache(CACHE_PREFS_FILENAME, false);
                }
            }
            // Merge the old style cache file if it exists
            AudioCacheService mergeService = audioCacheService;
            // The merge is skipped when the old name is already the service's current file, so a
            // cache is never merged into itself, and it runs in a separate AudioCacheLoader
            // service started from the cache service's context.
            if (CACHE_PREFS_FILENAME_OLD.length() > 0 && !AudioCacheService.isMarkedNotFound(mergeService, CACHE_PREFS_FILENAME_OLD)
                    && !CACHE_PREFS_FILENAME_OLD.equals(mergeService.currentFilename)) {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.beldaria.hm.extra.FILENAME", CACHE_PREFS_FILENAME_OLD);
                intent.putExtra("com.beldaria.hm.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }
            // A new sync task starts on every connect. onStop cancels the one held in
            // cacheSyncTask, and the cache-loaded receiver may later start another run once the
            // file has finished loading.
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio539492.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            cacheBound = false;
            loadTask = null;
        }
    };
    /**
     * Text shown by the info dialog. It is filled by showTrackInfo or by the file-tag listener,
     * read by onPrepareDialog, and saved in onSaveInstanceState, so the dialog comes back with the
     * same content after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * reapplied by a posted scrollTo, and reset to 0 whenever a new track's info is filled in.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * True while the info dialog should be showing. Its OK button and its cancel clear it, and
     * onCreate also reads it to pick a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is set from the context menu and read by
     * onPrepareDialog for the progress dialog. It is saved as a Parcelable, so a recreated
     * activity reopens the progress dialog and fetches again.
     */
    AudioItem pendingTrackItem;
    /**
     * Holds whichever fetch is running (stream metadata, asset tags or file tags), so the progress
     * dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Restored from saved state under LastBad7Html. When it equals a stream's uri, hasNewHtml
     * returns false and the info dialog opens without a network fetch.
     */
    volatile String lastBadUri;

    /**
     * cacheBound and serviceBound follow the two connections and gate unbindService in onStop.
     * bindRequested keeps onStart and playTrackAt from binding AudioService again while a bind is
     * already under way.
     */
    private boolean cacheBound;
    private boolean serviceBound;
    private boolean bindRequested;

    /**
     * Switches for the context menu entries. Each is checked when the menu is built and again when
     * an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true the share item is pinned to the toolbar with its own icon, and when false it is
     * removed from the options menu.
     */
    private boolean shareShowAsAction = true;

    /**
     * Starts false, so the first blink run hides the current time, the next shows it, and so on.
     */
    private boolean timeVisible = false;

    /**
     * Created while the activity is being built on the main thread, so runnables posted from the
     * fetch listeners run there and may touch views.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private DelayedBlinkRunner blinkRunner = new DelayedBlinkRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // timeVisible holds the state applied on this run and is then flipped, so each
                // run alternates between visible and invisible.
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, updating the bar and the time, and reposts
     * itself only while the service still plays, so pausing or stopping ends the loop without an
     * explicit removal.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (null == audioService) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means none is known. The bar still receives -1, which SeekBar
                // clamps to its minimum, and the text shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting through the seek bar ties the next tick to that view's message
                    // queue.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the uri for
	 * remote items, and uses the bare uri when the title is empty. For title Song, no artist,
	 * album Live and year 1999 the text is "Song (Live, 1999)". Every return passes through the
	 * listening_to string, including for a null item, where the inserted part is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String itemName = item.title;
            if (itemName != null && itemName.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                // The parenthesis is opened only when at least one part exists, so a bare title is
                // left unchanged, and the parts are joined by ", " in the fixed order artist,
                // album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    itemName += " (";
                    if (hasArtist) {
                        itemName += item.artist;
                        if (hasAlbum) {
                            itemName += ", " + item.album;
                        }
                        if (hasYear) {
                            itemName += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        itemName += item.album;
                        if (hasYear) {
                            itemName += ", " + item.year;
                        }
                    } else if (hasYear) {
                        itemName += item.year;
                    }
                    itemName += ")";
                }

                // Remote items get a space and their uri appended, for example "Song (A)" becomes
                // "Song (A) " followed by the address.
                if (item.isRemote()) {
                    if (itemName.length() > 0) {
                        itemName += " ";
                    }
                    itemName += item.uri;
                }
                nowPlayingText = itemName;
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }

		return getString(R.string.listening_to, nowPlayingText);
	}

    /**
     * Stores the request and position first, so the dialog buttons and the permission callbacks
     * can finish the job later. With storage permission already granted it applies the type at
     * once and clears both values. Otherwise it shows a rationale dialog or requests the
     * permission directly, using requestId as the request code.
     */
    private void setRingtoneWithPermission(int requestId, int position) {
        pendingPermissionRequest = requestId;
        pendingRingtonePosition = position;
        int storagePermission = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (storagePermission == PackageManager.PERMISSION_GRANTED) {
            // requestId picks the RingtoneManager type: 1 ringtone, 2 notification, 3 alarm. Any
            // other id does nothing here but still clears the pending values below.
            switch (requestId) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset the permission variables
            pendingPermissionRequest = -1;
            pendingRingtonePosition = -1;
            // Handled
            return;
        }
        
        // Should we show an explanation?
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                // The external storage permission may not be granted
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            showPermissionDialog(getString(R.string.file_save_permission_request),
                    // OK
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored pending id, not a constant, becomes the request
                                    // code, so onRequestPermissionsResult can map it back to a
                                    // ringtone type.
                                    ActivityCompat.requestPermissions(Audio539492.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // User canceled
                                    pendingPermissionRequest = -1;
                                    pendingRingtonePosition = -1;
                            }
                        }
                    },
                    // User cancelled the dialog
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingRingtonePosition = -1;
                        }
                    });
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestId);
        }
    }

    // Load the saved playlist if it is not older than the given age
    private void loadPlaylist(long maxAge) {
        // The manager answers by broadcast, either PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
        // second makes PlaylistManagerReceiver expand the playlist from resources. onCreate passes
        // a max age of 0 while track info is showing or pending.
        Intent intent = new Intent("com.beldaria.hm.Audio539492.PlaylistManager.action.LOAD", null, this, Audio539492_PlaylistManager.class);
        intent.putExtra("com.beldaria.hm.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.beldaria.hm.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, then, on the handler's thread, closes the progress dialog,
     * fills the dialog fields and shows the info dialog. Stream metadata adds a song line to the
     * title and builds five status lines. Null metadata, or the object returned by empty(), leaves
     * only the item title.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Cancel the dialog
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // The != check compares object identity with what StreamMetadata.empty()
                    // returns, not content.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // The item title and the song title are separated by two line
                            // separators, so the song appears after a blank line.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = "";
                        // Status
                        int statusResId = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(statusResId);
                        trackInfoShoutcast += status;
                        // Current listeners
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        // Peak listeners
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        // Max listeners
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        // Bitrate
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // rows for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Show the info
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with the accent while shuffling and with iconColor otherwise. The
     * SHUFFLE case keeps whatever image the button already has, and the other cases reset it to
     * the shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // Override the tint color
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // Override the tint color
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then to the
     * indicator, the preferences and the toast, in that order. When shuffling, the local list
     * shuffles first, so its order is ready to be copied to the service's list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null ) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        // Set the service's shuffle mode
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Sync the service playlist shuffle order to the shuffle order of the local playlist
                boolean synced = false;
                // The local order is copied only when the service list is empty or has the same
                // size. For example, a 10-entry local order goes to a 10-track or an empty service
                // list, while an 8-track service list shuffles on its own.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // A new list is made, so later shuffles of the local playlist do not reorder
                    // the service's copy.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    synced = true;
                }
                // If we didn't sync the shuffle order, shuffle the service's copy of the playlist
                if (!synced) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, which readSavedShuffleMode parses back with valueOf.
                // commit writes synchronously before the method goes on.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the plain repeat icon with iconColor, ONE_TRACK the repeat-one icon with the
     * accent, and ALL_TRACKS the plain icon with the accent. Each case sets the image again, so
     * leaving ONE_TRACK restores the plain icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Override image
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    // Override the tint color
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Override the image
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Override the tint color
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode rather than by writing into
     * the service's playlist. It is then copied to the local playlist, shown, saved under
     * REPEAT_MODE and announced with a toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Set the service's repeat mode
        if (null != audioService) {
            audioService.setRepeatMode(mode);
        }

        // Set the playlist's repeat mode
        if (playlist != null ) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The same click listener serves both buttons, which is why each listener switches on the
     * button value. cancelListener covers dismissal by back press or by a touch outside the
     * dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Shows pause only when the service plays and it is playing this playlist, so playback from
     * another screen leaves this screen showing play. When both buttons exist, exactly one is
     * visible after each call, and both are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button if we're playing
        boolean showPause = false;
        if (isPlaying) {
            showPause = isPlayingThisPlaylist();
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty name whose path, as the service
     * resolves it, exists on disk. The sync task calls it from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Any uri other than null or lastBadUri returns true, including an empty one.
     */
    private boolean hasNewHtml(String uri) {
        // False for a null uri or for the uri recorded in lastBadUri.
        if (uri == null || uri.equals(lastBadUri)) {
            return false;
        }
        return true;
    }

    /**
     * Used when the app may not write system settings. It records the pending request, and a
     * positive answer opens the system settings page for this package with code 50, so that
     * onActivityResult can retry through setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int requestId, int position) {
        pendingPermissionRequest = requestId;
        pendingRingtonePosition = position;
        
        // We must ask for the WRITE_SETTINGS permission first to change the system ringtone.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            // Grant
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri is built from a literal name, which must equal the
                            // installed package name for the page to open for this app.
                            permissionIntent.setData(Uri.parse("package:com.beldaria.hm"));
                            startActivityForResult(permissionIntent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // User canceled
                            pendingPermissionRequest = -1;
                            pendingRingtonePosition = -1;
                    }
                }
            },
            // Cancel
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingRingtonePosition = -1;
                }
            });
    }

    /**
     * Ignores null or empty text. The toast is created once with empty text and then reused
     * through setText.
     */
    private void showToast(String message) {
        // Tell the user about what we did.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio539492.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An accent of -1 means none was given: the accent becomes a contrasting version of the
     * toolbar theme's primary color, or stays unchanged when there is no toolbar theme. Play,
     * pause, prev, next, the title and both times take the accent, while shuffle and repeat take
     * iconColor.
     */
    private void applyThemeColors(int accent) {
        if (-1 == accent) {
            // If no accent, use primary color from custom theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (0 != toolbarTheme) {
                // Get a contrasting version of the theme's primary color
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(Audio539492.this, toolbarTheme));
            }
        } else {
            accentColor = accent;
        }

        iconColor = accentColor;

        // The theme is looked up again here because the earlier lookup only runs in the no-accent
        // branch. With a theme, iconColor is derived from its primary color and the accent, and
        // without one it stays equal to the accent.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (0 != toolbarTheme) {
            iconColor = ThemeUtils.getIconColor(ThemeUtils.getPrimaryColor(Audio539492.this, toolbarTheme), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (null != trackTitle) {
            trackTitle.setTextColor(accentColor);
        }

        // Time current
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (null != timeCurrent) {
            timeCurrent.setTextColor(accentColor);
        }

        // Previous
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Next
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Time total
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid position holding an
     * item, a track that is not a live stream, and telephony when the type is TYPE_RINGTONE. Each
     * failed check shows a long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the type, and reports back by broadcast.
     */
    private void setRingtoneFromItem(int position, int type) {
	    if (!isExternalStorageMounted()) {
		    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		    return;
	    }
        if (playlist != null) {
            AudioItem item = null;
            // Ensure the position is valid
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // We can't set live streams as ringtones
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type))
                            , Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    // Add the item
                    ringtoneIntent.putExtra("com.beldaria.hm.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.beldaria.hm.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    // Add the ringtoneType
                    ringtoneIntent.putExtra("com.beldaria.hm.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Looks the view up on first use and caches it, and does nothing when the layout has no
	 * time_total.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Sets the playlist's current index, gives the whole playlist to the service with start 0, and
	 * sends the play action with TRACK_INDEX. Nothing is sent when the adapter has no item at that
	 * position or no service is bound yet. Without a binding it binds with the same play intent,
	 * and otherwise it refreshes the controls at once.
	 */
	private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            // Preserve the updated shuffle index before sending the playlist to
            // the audio service
            audioService.setPlaylist(playlist);
	        // Reset to the beginning of the track
	        audioService.startPosition = 0;
	        audioService.setPlayWhenReady(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.beldaria.hm.extra.TRACK_INDEX", position);
            startService(intent);
            // Clear the text
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent,
                        serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Caches the view in currentTimeView, which the blink runner and resetTimeBlink also use.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lowercases the literal, giving audio_event.
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other value, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTypeResId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(ringtoneTypeResId);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track
     * comparisons always see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Hands the manager a freshly built playlist with this screen's id, current modes and class
     * name but no tracks, then asks it to expand that playlist from the four track resource arrays
     * and save it to PLAYLIST_FILENAME. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.beldaria.hm.Audio539492.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio539492_PlaylistManager.class);

        // Save the playlist for when we return
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio539492/playlist_0";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio539492_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.beldaria.hm.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539492_track_files);
        intent.putExtra("com.beldaria.hm.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539492_track_titles);
        intent.putExtra("com.beldaria.hm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539492_track_descriptions);
        intent.putExtra("com.beldaria.hm.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539492_track_types);
        intent.putExtra("com.beldaria.hm.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Save the playlist once it has been expanded
        intent.putExtra("com.beldaria.hm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show refresh indicator
        showRefreshMenu();
    }

    /**
     * Creates the adapter the first time and otherwise swaps its playlist, restores the saved
     * scroll position, and, with a service bound, consumes a pending start. A track starts only
     * when the service is stopped, or paused on a different playlist, so opening the screen never
     * interrupts playback in progress.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioTrackAdapter(this, this, this, playlist));
        } else {
            // Use the new playlist as the playlist
            AudioTrackAdapter adapter = (AudioTrackAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScrollPosition();

        if (playlist != null && audioService != null) {
            if (initialTrackIndex >= 0) {
                boolean playingThisPlaylist = playlist.sameAs(audioService.getPlaylist());

                // Change tracks if the service is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(initialTrackIndex);
                }
                // Clear the initial track index indicator
                initialTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.sameAs(audioService.getPlaylist());

                // Change tracks if the service is stopped, or paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Fixed file name, so the shuffle and repeat choices saved here are shared by any code that
     * opens the same file, not kept per playlist.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.beldaria.hm.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A saved value wins whenever preferences can be opened.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode defaultValue;
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        // Precedence: past user choice, playlist, service, then default
        if (null == repeatMode) {
            if (playlist != null) {
                defaultValue = playlist.repeatMode;
            } else if (null != audioService) {
                defaultValue = audioService.getRepeatMode();
            } else {
                defaultValue = Playlist.RepeatMode.OFF;
            }
            repeatMode = defaultValue;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode defaultValue;
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        // Precedence: past user choice, playlist, service, then default
        if (null == shuffleMode) {
            if (playlist != null) {
                defaultValue = playlist.shuffleMode;
            } else if (null != audioService) {
                defaultValue = audioService.getShuffleMode();
            } else {
                defaultValue = Playlist.ShuffleMode.SEQUENTIAL;
            }
            shuffleMode = defaultValue;
        }
        return shuffleMode;
    }

    /**
     * Falls back to the name of OFF when nothing is stored. A stored string that is not a
     * RepeatMode name makes valueOf throw IllegalArgumentException, and setRepeatMode only ever
     * writes mode.name().
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Falls back to the name of SEQUENTIAL when nothing is stored. The value must be a ShuffleMode
     * name for valueOf, which setShuffleMode keeps by writing mode.name().
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's own preferences through getPreferences, not from
     * getPrefs, with 0 meaning the top of the list.
     */
    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // Save the last first visible position, so we can restore it later
    private void saveListScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or no fully visible row, is saved as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                // No scrolling
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
				    // Save the player state and the current track as well
				    if (playlist != null) {
					    editor.putString("playerState", playlist.playerState.name());
					    editor.putInt("currentTrack", playlist.getCurrentIndex());
				    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either side is missing. Otherwise Playlist.sameAs decides, and many handlers here
     * use this to ignore updates while another playlist plays.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            isPlayingThisPlaylist = playlist.sameAs(audioService.getPlaylist());
        }
        return isPlayingThisPlaylist;
    }

    // Checks for canWrite system settings permission
    private boolean canWriteSettings() {
	    // Below API 23 (M) there is no write-settings permission to check, so the method returns
	    // true there.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    return Settings.System.canWrite(this);
	    }
	    return true;
    }

    /**
     * Assumes telephony when no TelephonyManager is available. PHONE_TYPE_NONE gives false, which
     * hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    // Clears the fetch state once new track info has arrived.
    void handleNewAudio() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    // New track info is shown from its top.
    void updateTrackInfo() {
        trackInfoScrollY = 0;
    }

    // The inline track info paths have no now-playing step, so there is nothing to refresh.
    void updateNowPlaying() {
    }

    /**
     * Posts the first blink after the runner's interval and marks it running, so repeated calls
     * while paused do not queue extra first blinks.
     */
    private void startTimeBlink() {
        if (blinkRunner != null) {
            DelayedBlinkRunner runner = blinkRunner;
            if (!runner.running) {
                runner.handler.postDelayed(runner.runnable, runner.interval);
                runner.running = true;
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED passes. MEDIA_MOUNTED_READ_ONLY does not, unlike the check in the sync
     * task.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

	/**
	 * Replaces the refresh item's view with the refresh_progress layout when the item exists.
	 */
	private void showRefreshMenu() {
		// If the menu has not been created, mark it to be started
		if (refreshMenuItem != null) {
			// Start the refresh animation item
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the pending start flag, so a menu built later shows no spinner.
	 */
	private void hideRefreshMenu() {
		// Stop the refresh animation item
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again, then either resets everything to the no-track state (no
	 * service, or another playlist playing) or mirrors the loaded track's duration, position and
	 * title, restarting the one-second progress loop while it plays. The seek listener is attached
	 * again on each call.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
				return;
            }
            seekBar.setEnabled(true);
            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no title is shown yet or it
                // still reads no_track, so a stream or error text set by a broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getCurrentPosition();
                String currentDuration;
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    currentDuration = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    currentDuration = "0:00";
                }
                setCurrentTimeText(currentDuration);
                String totalDuration;
                int totalTime = audioService.getDuration();
                // A duration of -1 shows 0:00. The bar's maximum was already set from getDuration
                // above, whatever its value.
                if (totalTime != -1) {
                    totalDuration = TimeFormatter.format(totalTime);
                } else {
                    totalDuration = "0:00";
                }
                setTotalTimeText(totalDuration);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags act here, and they seek only while this playlist plays.
                    // Programmatic setProgress calls from the progress loop arrive with fromUser
                    // false and are ignored.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            };
            seekBar.setOnSeekBarChangeListener(seekBarListener);
            // Update the play/pause button state
            updatePlayPauseButtons(audioService.isPlaying());
        }
	}

	/**
	 * Sets the current playlist as the manager's current one before sending SAVE, so the manager
	 * writes this instance to PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.beldaria.hm.Audio539492.PlaylistManager.action.SAVE", null, this,
				Audio539492_PlaylistManager.class);
		intent.putExtra("com.beldaria.hm.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio539492_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    /**
     * Stops the blinking and forces the time visible, since blinking may stop during an invisible
     * phase. It does nothing until the time view has been looked up.
     */
    private void resetTimeBlink() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id of each entry is the track position, which lets the selection handler find the
     * track again. A missing item still gets the ringtone, notification, alarm and share entries
     * under a generic header, but no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Info
                menu.add(MENU_DETAIL_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_SET_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            // Notification sound
            if (notificationMenuEnabled) {
                menu.add(MENU_SET_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            // Alarm sound
            if (alarmMenuEnabled) {
                menu.add(MENU_SET_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            // Share
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio539492_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation is offered only with the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen, a pending ringtone request is retried through the
     * storage-permission step once writing is allowed, or dropped otherwise. Every result,
     * including other codes, still reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Now, try setting the ringtone again
                if (pendingPermissionRequest != -1 && pendingRingtonePosition != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingRingtonePosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtonePosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play gives the whole playlist to the service and plays its
     * current index, while pause and stop only send service actions. Prev and next go through the
     * service when it plays this playlist and otherwise just move the local current index and
     * redraw the list.
     */
    @Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
                    // Preserve the updated shuffle index before sending the playlist to
                    // the audio service
                    audioService.setPlaylist(playlist);
                    // Reset to the beginning of the track
                    audioService.startPosition = 0;

                    // TRACK_INDEX falls back to 0 when there is no playlist.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Set the position index
                    playIntent.putExtra("com.beldaria.hm.extra.TRACK_INDEX",
		                playlist != null ? playlist.getCurrentIndex() : 0);
		            playIntent.putExtra("com.beldaria.hm.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
			} else if (id == R.id.pause) {
				if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
			} else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    // Move to the previous track immediately
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
			} else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    // Advance to the next track immediately
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle
				Playlist.ShuffleMode mode = getShuffleMode();
				// The toggle reads the stored mode, so it flips whatever was saved last, even when
				// the local playlist is absent.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle through off, one track and all tracks
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

    /**
     * Dispatches on the group id, with the item id holding the track position given when the entry
     * was added. Groups handled here return true, while item id -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;

        Intent intent = null;

        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Only records the item and opens the progress dialog. The fetch itself starts in
            // onPrepareDialog for that dialog.
            case MENU_DETAIL_GROUP:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Display the "Loading please wait" dialog
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case MENU_SET_RINGTONE_GROUP:
                // Without write-settings access the user is sent to the settings screen first and
                // onActivityResult resumes the request. With access, the storage permission step
                // follows at once.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        // The second argument is the track position from the context menu, not a
                        // ringtone type. It is stored in pendingRingtonePosition and comes back as
                        // the position argument of setRingtoneFromItem. The RingtoneManager type is
                        // chosen from the request id.
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                    }
                }
                break;
            case MENU_SET_NOTIFICATION_GROUP:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemId);
                    }
                }
                break;
            case MENU_SET_ALARM_GROUP:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_SET_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, itemId);
                    }
                }
                break;
            case MENU_SHARE_MENU_GROUP:
                if (shareMenuEnabled) {
                    // Share this track
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ActivityTitles.get(this, activityClassIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_BUFFER_AND_PLAY_GROUP:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    // Live streams can't be downloaded
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes keep the play PendingIntent and the
                        // playlist-load PendingIntent apart, since PendingIntent.getService
                        // returns an existing PendingIntent when the code and intent match one
                        // already held.
                        int requestCodeForThisItem = RequestIdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackName = audioItem.title;

                        // Get the play intent
                        Intent playIntent = new Intent("com.beldaria.hm.audio.action.PLAY", null, this, AudioService.class);
                        // Set the position index
                        playIntent.putExtra("com.beldaria.hm.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.beldaria.hm.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.beldaria.hm.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // Playlist manager prefs name
                        playIntent.putExtra("com.beldaria.hm.extra.PLAYLIST_MANAGER_PREFIX", Audio539492_PlaylistManager.getPrefsName());
                        // The title for notifications
                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra("com.beldaria.hm.extra.TITLE", trackName);
                        }

                        // Playlist load intent so the service can rebuild the playlist
                        Intent playlistLoadIntent = Audio539492_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.beldaria.hm.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestIdGenerator.next(), playlistLoadIntent, 0));

                        // Played once the download has finished
                        PendingIntent playPendingIntent =
                            PendingIntent.getService(this, requestCodeForThisItem, playIntent, 0);
                        // The play PendingIntent is handed to the cache service to fire after the
                        // download finishes, either through the bound service call or inside a
                        // DOWNLOAD intent with AUTOPLAY set.
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent fileIntent =
                                    new Intent("com.beldaria.hm.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // Url
                                fileIntent.putExtra("com.beldaria.hm.extra.FROM_URI", audioItem.uri);
                                // Play after downloading
                                fileIntent.putExtra("com.beldaria.hm.extra.AUTOPLAY", true);
                                fileIntent.putExtra("com.beldaria.hm.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(fileIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_BUFFER_GROUP:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    // Live streams can't be downloaded
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download is started by intent with
                        // AUTOPLAY false, and with one it is queued directly.
                        if (audioCacheService == null) {
                            Intent downloadIntent =
                                new Intent("com.beldaria.hm.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.beldaria.hm.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.beldaria.hm.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD_GROUP:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                            // Only QUEUED or DOWNLOADING items are cancelled. The cancel goes to
                            // FileDownloader with the uri, the current time and the cache file
                            // name now in use.
                            CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
                            if (state == CacheItem.CacheState.QUEUED
                                || state == CacheItem.CacheState.DOWNLOADING) {
                                // Cancel the download
                                Intent cancelIntent = new Intent("com.beldaria.hm.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.beldaria.hm.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.beldaria.hm.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.beldaria.hm.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case MENU_PLAY_GROUP:
            case MENU_PLAY_NOW_GROUP:
                playTrackAt(itemId);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PAUSE_GROUP:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing, and they reset the start position first.
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_STOP_GROUP:
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENU_RESET_POSITION_GROUP:
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    // For the current track of the playing list, playback also seeks to 0. For any
                    // other track only the stored cache position is reset, which needs the cache
                    // service, and the list is redrawn only when something changed.
                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        // Seek to the beginning of this item
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(playlist.getUri(itemId), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        // Refresh the view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_DELETE_GROUP:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Same pattern as buffering: an intent to the cache service when it is
                        // unbound, and a direct call when it is bound.
                        if (audioCacheService == null) {
                            Intent deleteIntent =
                                new Intent("com.beldaria.hm.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.beldaria.hm.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the controls, wires the click listeners, sets up the list, finds this class's index
     * and restores the dialog and refresh state, then builds or requests the playlist. An
     * expandable playlist is loaded from disk. Otherwise it is built directly from the resource
     * arrays. When the manager is already busy, onCreate only waits for its broadcast, showing the
     * spinner during an expansion.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio539492_activity_title);

		// Embed the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// NO_ID keeps the id declared in the music_controls layout on the inflated root rather
			// than assigning a new one. A null result hides the stub.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
        ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
        }
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used without a null check here and in
        // several handlers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

	    // Use this setting to improve performance if you know that changes
	    // in content do not change the layout size of the RecyclerView
	    recyclerView.setHasFixedSize(true);

	    // use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

        if (activityClassIndex == -1) {
            // Detect the class index by name
            String[] parents = getResources().getStringArray(R.array.activity_000_classes);
            String myClassName = getClass().getName();
            String classPrefix = getPackageName() + ".";
            int iLen = parents.length;
            activityClassIndex = -1;
            // Matches the full name formed from the package name, a dot and the entry. For example
            // an entry Audio539492 matches com.beldaria.hm.Audio539492, and the first match stops
            // the loop.
            for (int i = 0; i < iLen; i++) {
                if (myClassName.equals(classPrefix + parents[i])) {
                    activityClassIndex = i;
                    break;
                }
            }
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Check for currently showing dialog
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            // Restore the item whose info was being fetched
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrackItem) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore the refresh progress
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restore the need for refresh action
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get parameters from intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so nothing starts by itself.
            initialTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

	    autoPlayPending = false;
	    // Check the playlist status
	    if (!Audio539492_PlaylistManager.isLoading(this)) {
		    playlistExpandable = Playlist.isExpandable(this);
		    if (playlistExpandable) {
			    needRefreshAction = true;
			    // 86400000 ms is one day. 0 is passed while the info dialog is showing or its
			    // fetch is pending.
			    long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
			    loadPlaylist(maxAge);
		    } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio539492/playlist_0";
                // Specify the source as a resource
                playlistBuilder.source = Playlist.PlaylistBuilder.PlaylistBuilderSource.RESOURCES;
                // Set the track info from the resource file locally
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio539492_track_files);
                String[] titles = resources.getStringArray(R.array.Audio539492_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio539492_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio539492_track_types);
                playlistBuilder.setTracks(files, titles, descriptions, trackTypes);
                playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // Preserve the shuffle and repeat mode
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
		    }
	    } else {
		    if (savedInstanceState == null) {
			    // Only on a fresh start. After recreation both flags already came from the saved
			    // state.
			    playlistExpandable = needRefreshAction = Playlist.isExpandable(this);
		    }

		    if (Audio539492_PlaylistManager.isExpanding(this)) {
			    // Show refresh indicator
			    showRefreshMenu();
		    }
	    }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once. showDialog reuses it afterwards, onPrepareDialog refreshes
     * its content, and removeDialog forces a rebuild. The progress dialog's cancel stops any
     * running fetch, and the info dialog's OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
               	ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the task
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            // Remove the dialog
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
		           return progress;
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
                // the rows and the ScrollView.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu...
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,	menu);

        if (shareShowAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while refresh is needed, and a spinner asked for before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If refreshing, display the swirling progress indicator
            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Loads the content ad again into contentAdLayout when the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the running fetch with interruption and drops the service reference before the
     * superclass tears down.
     */
    @Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
	}

    /**
     * Items that set handled return true, and the rest fall back to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
	        case R.id.goto_current_track:
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        handled = true;
	            break;
            case R.id.refresh:
                saveListScrollPosition();
	            expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The three repeat items act only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, ignoring no_track, plus the
                // uri of a remote item, then the local current item, then the screen title wrapped
                // in listening_to.
                String nowPlayingText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String serviceText = audioService.getNowPlayingText();
                    if (serviceText != null && serviceText.length() > 0 &&
                            !serviceText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, serviceText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ActivityTitles.get(this,
                        activityClassIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
   		// Saving on every pause lets refreshPlaylistAdapter restore the scroll position after a
   		// refresh or a return to the screen.
   		saveListScrollPosition();
        retainingInstance = false;
   	}

    /**
     * For the info dialog it fills each row from the trackInfo fields, hiding the heading, line
     * and text together when a field is empty. For the progress dialog it starts the matching
     * fetch: stream metadata for a live stream with a new uri, tags from an asset descriptor, or
     * tags from a file or address. With no pending item it just removes the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {

                    // The title
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != titleText) {
                        // An empty or null title shows track_has_no_title instead.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // The artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text;
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        // Hide prompt and artist text
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        // Show prompt and artist text
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    // The album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        // Hide prompt and album text
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        // Show prompt and album text
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    // The year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        // Hide prompt and year text
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        // Show prompt and year text
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    // The shoutcast info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        // Hide prompt and shoutcast text
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        // Show prompt and shoutcast text
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    // The description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        // Hide prompt and description text
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        // Show prompt and description text
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
				            final ScrollView scrollView =
					            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				            if (null != scrollView) {
					            // Posted, so the scroll runs after the dialog has laid out its
					            // text and the saved offset can be reached.
					            scrollView.post(new Runnable() {
						            @Override
						            public final void run() {
							            scrollView.scrollTo(0, trackInfoScrollY);
						            }
					            });
				            }
                        }
		            }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // We need to get the track info
                    if (item.type.isLiveStream()) {
                        // A uri recorded in lastBadUri skips the network fetch and opens the
                        // dialog without stream data.
                        if (hasNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataFetchTask.Listener streamListener = new MetadataFetchTask.Listener() {
                                @Override
                                public void onMetadata(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            // Get the track info from the stream
                            MetadataFetchTask fetchTask = new MetadataFetchTask(streamListener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            // Show the info with no metadata
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final String title, final String album,
                                                    final String artist, final String year) {
                                metadataTask = null;
                                pendingTrackItem = null;
                                // The dialog work is posted to the handler so it runs on the main
                                // thread, whatever thread delivers the tags.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            trackInfoTitle = title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            // Get the info from the asset
                            AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                            metadataTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                // Assets in a playlist folder are opened as folder, slash, name.
                                // For example folder audio and file a.mp3 give audio/a.mp3, while
                                // a null or empty folder uses the name alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                // openFd throws IOException, for example for a missing or
                                // compressed asset, and the catch then clears the fetch state and
                                // swaps the dialog for an error toast.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
		                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            Toast.makeText(Audio539492.this, R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Get the info from the file
                            AudioMetadataTask fileTask = new AudioMetadataTask(fileListener);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
	                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleIndicator = menu.findItem(R.id.shuffle_mode);
        if (shuffleIndicator != null) {
            SubMenu shuffleMenu = shuffleIndicator.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = shuffleMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatIndicator = menu.findItem(R.id.repeat_mode);
        if (repeatIndicator != null) {
            SubMenu repeatMenu = repeatIndicator.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = repeatMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // pendingRingtonePosition holds the track position saved when the request was made, and
            // the request code picks the RingtoneManager type. An empty grantResults array means
            // the request was cancelled, and it is treated like a denial.
            case REQUEST_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFromItem(pendingRingtonePosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFromItem(pendingRingtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneFromItem(pendingRingtonePosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every request code, granted or not, so a later result
        // cannot reuse a stale position.
        pendingPermissionRequest = -1;
        pendingRingtonePosition = -1;
    }

    /**
     * Only for an expandable playlist: an EXPANDED status triggers a new expansion and a SAVED
     * status a load of a copy at most one day old, and other statuses do nothing. AdManager.reset
     * runs only on this path.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
	        AdManager.reset();

		    PlaylistStatus status = Audio539492_PlaylistManager.readStatus(this);
		    if (status == PlaylistStatus.EXPANDED) {
			    expandPlaylist();
		    } else if (status == PlaylistStatus.SAVED) {
			    loadPlaylist(86400000L);
		    }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state, and onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending item, the bad uri, the dialog flag and
     * fields, the live scroll offset, the refresh flags, expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // If we were in the middle of getting track info, save the item
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Now save any track info we had
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                // The offset is read from the view only while the dialog shows. Otherwise the key
                // is left out and onCreate falls back to 0.
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Track if we're waiting for refresh actions to complete
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // Track if we should be showing the refresh button
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent and binds AudioCacheService, registers each of the
     * four receivers that is not registered yet, then refreshes the controls, which show the
     * no-track state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService if not already attempted
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.beldaria.hm.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.beldaria.hm.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
		}
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

	    // Register the service broadcast receiver if it's not already registered
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.beldaria.hm.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.beldaria.hm.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.beldaria.hm.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.beldaria.hm.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.beldaria.hm.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to every filter. An intent matches as long as all of its
            // categories are in the filter, so broadcasts sent without categories still match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.beldaria.hm.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.beldaria.hm.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beldaria.hm.Audio539492.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        intentFilter.addAction("com.beldaria.hm.Audio539492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.beldaria.hm.Audio539492.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intentFilter.addAction("com.beldaria.hm.Audio539492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        intentFilter.addAction("com.beldaria.hm.Audio539492.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beldaria.hm.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

	    // Show the UI and update state
	    updatePlayerUi();
    }

    @Override
	public void onStop() {
        super.onStop();

        // Resave the playlist in case we changed anything
        if (playlistExpandable && !Audio539492_PlaylistManager.isSaving(this)) {
            // Saved first, while the playlist field is still current and before the services are
            // released.
            savePlaylist();
        }

	    // Cancel the cache sync
	    if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

	    // Unregister the audio broadcast receiver if it's not already unregistered
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
	    // Unregister the ringtone broadcast receiver if it's not already unregistered
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
	    // Unregister the playlist broadcast receiver if it's not already unregistered
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Both views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenu();
	}

    /**
     * A primary of -1 leaves the controls' background unchanged. The secondary color, which may
     * also be -1, becomes the accent through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.beldaria.hm.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.beldaria.hm.SetRingtoneService.ERROR".equals(action);
            }
        }
	}

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
     * with the service and refresh the list. LOADED also saves the playlist and updates the
     * controls. NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.beldaria.hm.Audio539492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes, so it compares the service's list
                // with the old local one. The service is then updated only if it had no list or
                // was on this same playlist.
                boolean shouldSyncServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                // Modes are read before the playlist is replaced, so the stored choices override
                // whatever the loaded file carries.
                Playlist.RepeatMode conformedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode conformedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio539492_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = conformedRepeatMode;
                    playlist.shuffleMode = conformedShuffleMode;
	                syncPlaylistIndices(playlist);

                    // Replaces the playlist in the adapter
                    refreshPlaylistAdapter();

                    // Update shuffle mode and indicator, after playlist syncs
                    updateShuffleIndicator(getShuffleMode());
                    // Update repeat mode and indicator, after playlist syncs
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (shouldSyncServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Update the track title
				    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
	                    // Start blink time
	                    startTimeBlink();
                    }
                }
                return;
            }
            if ("com.beldaria.hm.Audio539492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.beldaria.hm.Audio539492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldSyncServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
                Playlist.RepeatMode conformedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode conformedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio539492_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = conformedRepeatMode;
                    playlist.shuffleMode = conformedShuffleMode;
                    syncPlaylistIndices(playlist);

	                // The playlist has changed, so refresh the adapter and repopulate it
	                refreshPlaylistAdapter();

	                // Update shuffle mode and indicator, after playlist syncs
	                updateShuffleIndicator(getShuffleMode());
	                // Update repeat mode and indicator, after playlist syncs
	                updateRepeatIndicator(getRepeatMode());

	                if (shouldSyncServicePlaylist) {
		                audioService.setPlaylist(playlist);
		                audioService.startPosition = 0;
	                }
                }
	            hideRefreshMenu();
                return;
            }
            // Only the ERROR action reaches the status check, and PLAYLIST_SAVED needs no action.
            // The STATUS extra must be a PlaylistStatus name, or valueOf throws.
            if (!"com.beldaria.hm.Audio539492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.beldaria.hm.Audio539492.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.beldaria.hm.PlaylistManager.extra.STATUS");
				if (status != null) {
	                switch (PlaylistStatus.valueOf(status)) {
			            case ERROR_EXPANDING:
				            hideRefreshMenu();
				            break;
			            default:
				            break;
	                }
				}
            }
        }

	    // Keeps the current track of the service's playlist when the new playlist replaces it
	    private void syncPlaylistIndices(Playlist newPlaylist) {
		    // The callers have already set the playlist field to newPlaylist. When the field
		    // differs from the service's list but sameAs holds, the service's current track is
		    // located in the new list and becomes its index. When sameAs fails, the method returns
		    // without touching the service. In other cases the service's state is copied, and the
		    // service then receives newPlaylist with start 0.
		    if (audioService != null && newPlaylist != null) {
			    Playlist servicePlaylist = audioService.getPlaylist();
			    if (servicePlaylist != null) {
				    Playlist.ensureInitialized();
				    Playlist current = playlist;
				    boolean equal = true;
				    if (current != servicePlaylist) {
					    // current is declared as Playlist, so this test fails only when current is
					    // null, which counts as not equal.
					    if (current instanceof Playlist) {
						    if (!ObjectUtils.equal(servicePlaylist.name, current.name)
								    || !ObjectUtils.equal(servicePlaylist.id, current.id)
								    || !ObjectUtils.equal(servicePlaylist.sourceName, current.sourceName)
								    || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
								    || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
								    || !ObjectUtils.equal(servicePlaylist.version, current.version)
								    || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
								    || !ObjectUtils.equal(servicePlaylist.startIndex, current.startIndex)
								    || !ObjectUtils.equal(servicePlaylist.items, current.items)
								    || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							    equal = false;
						    }
					    } else {
						    equal = false;
					    }
				    }
				    if (!equal) {
					    // A different playlist keeps its own state and is not handed to the
					    // service.
					    if (!servicePlaylist.sameAs(newPlaylist)) {
						    return;
					    }
					    int index = servicePlaylist.getCurrentIndex();
					    // The service's own index is trusted only when, in the new list, it still
					    // points at the item the service is actually playing. Otherwise the item is
					    // searched for in the new list, first with equals() and then by a
					    // case-insensitive uri match. For example, a track at index 4 that moved to
					    // index 2 after expansion is found at 2.
					    if (index == -1 || !AudioItem.isSameItem(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						    // The position does not match, so see if the track still exists in the playlist
						    index = -1;
						    AudioItem serviceItem = audioService.getCurrentItem();
						    if (serviceItem != null) {
							    if (newPlaylist.items != null) {
								    int size = newPlaylist.items.size();
								    for (int i = 0; i < size; i++) {
									    if (serviceItem.equals(newPlaylist.items.get(i))) {
										    index = i;
										    break;
									    }
								    }
							    }
							    if (index == -1) {
								    // Try to find the track by its uri
								    String baseUri = serviceItem.uri;
								    if (newPlaylist.items != null && baseUri != null) {
									    int size = newPlaylist.items.size();
									    for (int i = 0; i < size; i++) {
										    if (baseUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											    index = i;
											    break;
										    }
									    }
								    }
							    }
						    }
					    }
					    // An index of -1, or one beyond the new list, leaves the new playlist's
					    // own index as it was.
					    if (newPlaylist.isValidIndex(index)) {
						    newPlaylist.setCurrentIndex(index);
					    }
				    }
				    // Sync the playlist status
				    newPlaylist.playerState = audioService.getState();
			    }
			    audioService.setPlaylist(newPlaylist);
			    audioService.startPosition = 0;
		    }
	    }
    }

    /**
     * Runs the cache sync again once the cache service has loaded this screen's cache file, since
     * the sync started on connect may have walked a map that was still loading.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other cache files are ignored, so only the load of this screen's file
            // triggers a new sync.
            if (CACHE_PREFS_FILENAME.equals(intent.getStringExtra("com.beldaria.hm.extra.FILENAME"))) {
                cacheSyncTask = new PlaylistCacheSyncTask();
                cacheSyncTask.activity = Audio539492.this;
                cacheSyncTask.execute();
            }
        }
    }

    /**
     * Drops every broadcast while the service plays some other playlist. STATE_CHANGED updates
     * buttons, blink, bar and title for Preparing, Stopped, Playing and Paused, then redraws the
     * list. POSITION_CHANGED moves the bar, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.beldaria.hm.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.beldaria.hm.extra.STATE");
                intent.getIntExtra("com.beldaria.hm.extra.PLAYER_TYPE", 0);
                // STATE must hold a PlaybackState name. valueOf throws IllegalArgumentException
                // for any other string and NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
                        // Update the track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
                        }
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
                        }
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // Clear the track title if we're not already showing "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
					case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
						break;
					case Paused:
                        updatePlayPauseButtons(false);
						// Start time blink
                        startTimeBlink();
						break;
                    default:
                        break;
                }
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
                }
				return;
			} else if ("com.beldaria.hm.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition =
							intent.getIntExtra("com.beldaria.hm.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
				return;
			} else if ("com.beldaria.hm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.beldaria.hm.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped with a real title on screen, the
                // title is blanked instead of replaced.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Don't overwrite the current text while stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
			} else if ("com.beldaria.hm.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.beldaria.hm.broadcast.ERROR".equals(action)) {
					String errorMessage =
							intent.getStringExtra("com.beldaria.hm.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
                return;
            }
		}
	}

    /**
     * Walks the playlist in the background, matching each track's cache record against the files
     * on disk and against what the service plays, and returns whether anything changed so that
     * onPostExecute can redraw the list. Cancellation is checked between tracks, so onStop halts
     * it at the next item.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since the task reads the activity's fields directly.
         */
        Audio539492 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Sync play/download states
            Playlist currentPlaylist = activity.playlist;
            boolean refresh = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Is external storage available?
                String state = Environment.getExternalStorageState();
                // Read-only media counts as available here, since these checks only ask whether
                // the files exist.
                boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean isNetworkConnected = NetworkChecker.isOnline();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());

                    // The currently playing track
                    AudioItem currentItem;
                    if (isPlayingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // isPlaying only matters together with isPlayingThisPlaylist, since both
                        // the STOPPED reset and the play-state sync below test the two values
                        // together.
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isPlaying;
                        // Uris are compared after normalizeUri and without regard to case, so two
                        // spellings of the same address count as the same track.
                        if (currentItem != null && item.uri != null && currentItem.uri != null) {
                            isPlaying = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                AudioItem.normalizeUri(currentItem.uri));
                        } else {
                            isPlaying = false;
                        }

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A record marked downloaded whose file is gone, or whose storage is
                            // unavailable, has its merge flag cleared. A DOWNLOADED state without
                            // that mark is flagged when the file exists and reset to NONE
                            // otherwise.
                            if (cacheItem.downloaded) {
                                // Reset the item if its file no longer exists
                                if (!(mediaAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemMergeFlag(url, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (mediaAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemMergeFlag(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                refresh = true;
                            }
                            // Restart downloads that have been queued if we're connected
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are queued again only when online and the item is
                            // downloadable and not a live stream. PLAYING or STREAMING records
                            // that are not the current track of this playing list become STOPPED.
                            if (isNetworkConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isPlaying)) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                refresh = true;
                            }
                        }

                        if (isPlayingThisPlaylist && isPlaying) {
                            // Sync the currently playing item
                            CacheItem.CacheState playState;
                            // A track that is neither playing nor paused keeps its record, and
                            // continue moves to the next track without setting refresh.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                playState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setState(url, playState);
                            refresh = true;
                        }
                    }
                } else {
                    // Without the audio service only the disk checks run, and play states are left
                    // as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                if (mediaAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemMergeFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (mediaAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemMergeFlag(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            refresh = true;
                        }
                    }
                }
            }
            // The boolean is boxed as the task's result, which onPostExecute casts back to
            // Boolean.
            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws only when the task was not cancelled, something
         * changed, and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean) object;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
