/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to the status
 * field and to private shared preferences, so other components can poll it through readStatus and
 * the isLoading, isSaving and isExpanding helpers. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which later EXPAND and SAVE requests work from, so a LOAD has to come
 * first. CANCEL is acted on in onStartCommand, on the main thread, by flagging and cancelling the
 * work in progress.
 */
package com.beldaria.hm;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.beldaria.hm.Playlist.PlaylistExpander;
import com.beldaria.hm.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background worker that loads, expands and saves playlists and reports
 * the results through local broadcasts.  The status of the most recent
 * operation is also kept in the shared preferences.
 */
public class Audio539492_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance of the service and read by other classes through getCurrentPlaylist.
   * It is replaced after each successful load or expansion, and EXPAND and SAVE requests read it.
   */
  static private Playlist currentPlaylist;

  /**
   * Set once a cancel request has been received.
   */
  private volatile boolean cancelled;

  // Playlist file being loaded or saved.
  private volatile PlaylistFile playlistFile;
  /**
   * Set in onCreate, which runs before any intent is handled, so the broadcast methods use it
   * without a null check.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * The status of the most recent call.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set only during an EXPAND request. It is volatile because onStartCommand and onDestroy read
   * and cancel it on the main thread while onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistExpander playlistExpander;  // Expand playlist


  /**
   * IntentService uses the name given here for its worker thread.
   */
  public Audio539492_PlaylistManager()
  {
    super("Audio539492_PlaylistManager");
  }


  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, which tests age only when maxAge
   * is above zero. Without this extra, onHandleIntent would use its 24-hour default.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent =
      new Intent(
        "com.beldaria.hm.Audio539492.PlaylistManager.action.LOAD",
        null,
        context,
        Audio539492_PlaylistManager.class);
    intent.putExtra(
      "com.beldaria.hm.PlaylistManager.extra.FILENAME",
      filename);
    intent.putExtra(
      "com.beldaria.hm.PlaylistManager.extra.MAX_AGE_MILLISECS",
      0l);
    return intent;
  }

  /**
   * Load a playlist from disk and hand it to the audio service.
   *
   * @return The loaded playlist or <tt>null</tt> if it could not be loaded
   * or is older than the given maximum age.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge)
  {
    // Kept in the field rather than a local so that a cancel request or onDestroy can set its
    // loadState to CANCELLED while load runs.
    playlistFile = new PlaylistFile();
    if (playlistFile != null)
    {
      try
      {
        // The time is taken before loading, so age is measured from the start of the request
        // rather than from the end of the read.
        long currentTime = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (playlistFile.isBroken() ||
            playlistFile.loadState == PlaylistFile.LoadState.UP_TO_DATE)
        {
          return  null;
        }
        // Example: with maxAge 86400000 and a file timestamp 90000000 ms before currentTime, age
        // exceeds maxAge and the result is STALE. A timestamp later than currentTime gives a
        // negative age, which is also STALE.
        long age = currentTime - playlistFile.timestamp;
        if (maxAge > 0 &&
            (age < 0 ||
             age > maxAge))
        {
          updateStatus(PlaylistStatus.STALE);
          return null;
        }
        Playlist playlist = new Playlist(playlistFile, this);
        updateStatus(PlaylistStatus.FRESH);
        // The audio service gets the playlist here; onHandleIntent makes it currentPlaylist only
        // afterwards.
        AudioService.setPlaylist(playlist);
        return playlist;
      }
      catch (FileNotFoundException unused)
      {
        // A missing file gets its own status, apart from other read failures, so receivers of the
        // not-loaded broadcast can tell the two apart.
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  /**
   * Reads the status that putStatus stored, and returns UNKNOWN when the key is absent. putStatus
   * stores name(), so valueOf maps the string back to the same constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
      wrapper.getSharedPreferences(
        "com.beldaria.hm.Audio539492.PlaylistManager",
        MODE_PRIVATE);
    if (prefs != null &&
        prefs.contains("STATUS"))
    {
      status = PlaylistStatus.valueOf(
        prefs.getString(
          "STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getPrefsName()
  {
    return "com.beldaria.hm.Audio539492.PlaylistManager.";
  }

  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Writes the playlist to filename and broadcasts PLAYLIST_SAVED. A null playlist, a null or
   * empty filename, or an IOException instead ends in ERROR_SAVING and an error broadcast that
   * carries the filename.
   */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if (playlist != null &&
        filename != null &&
        ! "".equals(filename))
    {
      updateStatus(PlaylistStatus.SAVING);

      // Kept in the field so onDestroy can see it. onDestroy leaves the file alone while status is
      // SAVING.
      playlistFile = new PlaylistFile(playlist); // create for save
      if (playlistFile == null)
      {
        return;
      }
      try
      {
        playlistFile.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);

        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Every failure path above reaches this point, because success returns early.
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Every status change goes through here so that the field, which the broadcasts read, and the
   * stored preference, which readStatus reads, stay in step.
   */
  private void updateStatus(final PlaylistStatus status)
  {
    this.status = status;
    putStatus("STATUS", status);
  }

  private void broadcastSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.beldaria.hm.Audio539492.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(
      "com.beldaria.hm.PlaylistManager.extra.FILENAME",
      filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(final String key, final PlaylistStatus status)
  {
    SharedPreferences preferences =
      getSharedPreferences(
        "com.beldaria.hm.Audio539492.PlaylistManager",
        MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made after updateStatus returns sees
        // the new value.
        editor.commit();
      }
    }
  }

  /**
   * Sends the current status field as the reason, so updateStatus must be called before this. The
   * filename and playlistId are added only when they are not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.beldaria.hm.Audio539492.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Key the status so that a receiver knows not only that there was an
    // error but, more importantly, what error that was.
    intent.putExtra(
      "com.beldaria.hm.PlaylistManager.extra.STATUS",
      status.name());
    if (filename != null)
    {
      intent.putExtra(
        "com.beldaria.hm.PlaylistManager.extra.FILENAME",
        filename);
    }
    if (playlistId != null)
    {
      intent.putExtra(
        "com.beldaria.hm.PlaylistManager.extra.PLAYLIST_ID",
        playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Judged from the stored status, so it reflects the most recent request of any service instance.
   */
  static boolean isExpanding(ContextWrapper requester)
  {
    return readStatus(requester) == PlaylistStatus.EXPANDING;
  }

  /**
   * Counts EXPANDING as loading, as well as LOADING.
   */
  static boolean isLoading(ContextWrapper requester)
  {
    PlaylistStatus status = readStatus(requester);
    return status == PlaylistStatus.LOADING ||
           status == PlaylistStatus.EXPANDING;
  }

  /**
   * Returns true for SAVING and also for EXPANDING; an EXPAND request can save its result when
   * asked to.
   */
  static boolean isSaving(ContextWrapper requester)
  {
    PlaylistStatus status = readStatus(requester);
    return status == PlaylistStatus.SAVING ||
           status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Stops work left running. A load still in LOADING or RELOADING is marked CANCELLED unless a
   * save is in progress, and a running or pending expansion is cancelled.
   */
  @Override
  public void onDestroy()
  {
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistFile != null)
      {
        if (playlistFile.loadState == PlaylistFile.LoadState.LOADING ||
            playlistFile.loadState == PlaylistFile.LoadState.RELOADING)
        {
          playlistFile.loadState = PlaylistFile.LoadState.CANCELLED;
        }
      }
    }
    if (playlistExpander != null)
    {
      if (playlistExpander.state == PlaylistExpander.ExpandState.RUNNING ||
          playlistExpander.state == PlaylistExpander.ExpandState.PENDING)
      {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * IntentService calls this on its worker thread, one intent at a time, so requests never
   * overlap. A CANCEL intent reaches this method only after onStartCommand has already acted on
   * it.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.beldaria.hm.Audio539492.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the filename is checked, so pollers see the request as started
        // at once.
        updateStatus(PlaylistStatus.LOADING);

        final String filename =
          intent.getStringExtra("com.beldaria.hm.PlaylistManager.extra.FILENAME");
        // Default is no older than 24 hours.
        long maxAge =
          intent.getLongExtra(
            "com.beldaria.hm.PlaylistManager.extra.MAX_AGE_MILLISECS",
            86400000L);
        // A null or empty filename fails at once with ERROR_LOADING, and no load is tried.
        if (filename == null || "".equals(filename))
        {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAge);
        // A result is published only if no cancel arrived and the file read was not broken.
        // Otherwise the request ends in CANCELLED_LOADING, so a broken file is reported the same
        // way as a cancel.
        if (!cancelled &&
            (playlistFile == null ||
             !playlistFile.isBroken()) &&
            (playlistExpander == null ||
             ! playlistExpander.isCancelled()))
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent loadedBroadcast = new Intent();
              loadedBroadcast.setAction("com.beldaria.hm.Audio539492.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so that a receiver calling getCurrentPlaylist gets this
              // playlist.
              setCurrentPlaylist(playlist);
              loadedBroadcast.putExtra(
                "com.beldaria.hm.PlaylistManager.extra.FILENAME",
                filename);
              loadedBroadcast.putExtra(
                "com.beldaria.hm.PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);
              broadcastManager.sendBroadcast(loadedBroadcast);
            }
            return;
          }
          {
            // Reached when loadPlaylist returned null. The status sent is the one it left: STALE,
            // NOT_FOUND or ERROR_LOADING, or LOADING when the file was already up to date.
            Intent notLoadedBroadcast = new Intent();
            notLoadedBroadcast.setAction("com.beldaria.hm.Audio539492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Key the status so that a receiver knows not only that there was
            // an error but, more importantly, what error that was.
            notLoadedBroadcast.putExtra(
              "com.beldaria.hm.PlaylistManager.extra.STATUS",
              status.name());
            notLoadedBroadcast.putExtra(
              "com.beldaria.hm.PlaylistManager.extra.FILENAME",
              filename);
            broadcastManager.sendBroadcast(notLoadedBroadcast);
          }
          return;
        }
        updateStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }
      else if ("com.beldaria.hm.Audio539492.PlaylistManager.action.EXPAND".equals(action))
      {
        updateStatus(PlaylistStatus.EXPANDING);

        // Works on whatever a LOAD or an earlier EXPAND left in currentPlaylist. With none, the
        // request ends in ERROR_EXPANDING with neither a filename nor an id.
        final Playlist unExpanded = currentPlaylist;
        if (unExpanded != null)
        {
          Playlist playlist = null;
          final String playlistId = unExpanded.id;

          // Each of the four extras names a string-array resource, and the four arrays are passed
          // together to withEntries.
          final int filesResourceId =
            intent.getIntExtra(
              "com.beldaria.hm.PlaylistManager.extra.FILES_RES_ID",
              0);
          final int titlesResourceId =
            intent.getIntExtra(
              "com.beldaria.hm.PlaylistManager.extra.TITLES_RES_ID",
              0);
          final int descriptionsResourceId =
            intent.getIntExtra(
              "com.beldaria.hm.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
              0);
          final int typesResourceId =
            intent.getIntExtra(
              "com.beldaria.hm.PlaylistManager.extra.TRACK_TYPES_RES_ID",
              0);
          String filename =
            intent.getStringExtra("com.beldaria.hm.PlaylistManager.extra.FILENAME");
          // Example: a filename of "" turns saving off. A missing filename is null, which passes
          // this test, so with the flag set savePlaylist rejects it and reports ERROR_SAVING.
          final boolean save =
            !"".equals(filename) &&
            intent.getBooleanExtra(
              "com.beldaria.hm.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
              false);

          // A cancel received before the expansion starts skips it and reports CANCELLED_EXPANDING
          // with the playlist id.
          if (cancelled)
          {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unExpanded.id);
          }
          else if (unExpanded != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The expander takes the id and owner here and the directory, genre, category and
              // artist from the fields set below. build() then returns the expanded playlist.
              playlistExpander =
                new PlaylistExpander(unExpanded.id, unExpanded.owner);
              if (playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResourceId);
                String[] titles = resources.getStringArray(titlesResourceId);
                String[] descriptions =
                  resources.getStringArray(descriptionsResourceId);
                String[] types = resources.getStringArray(typesResourceId);
                playlistExpander.directory = unExpanded.directory;
                playlistExpander.genre = unExpanded.genre;
                playlistExpander.category = unExpanded.category;
                playlistExpander.artist = unExpanded.artist;
                playlist =
                  playlistExpander.withEntries(
                    files,
                    titles,
                    descriptions,
                    types).build();
              }
            }
          }

          // A cancel that arrives during build() is caught here, and it takes priority over any
          // playlist that build() returned.
          if (playlistExpander != null)
          {
            if (playlistExpander.isCancelled())
            {
              updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
              return;
            }
          }

          if (playlist != null)
          {
            updateStatus(PlaylistStatus.EXPANDED);
            // The audio service is passed the playlist as it was before expansion, while
            // currentPlaylist becomes the expanded one.
            AudioService.notifyPlaylistExpanded(unExpanded);
            if (playlist != null)
            {
              Intent expandedBroadcast = new Intent();
              expandedBroadcast.setAction("com.beldaria.hm.Audio539492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              expandedBroadcast.putExtra(
                "com.beldaria.hm.PlaylistManager.extra.PLAYLIST_ID",
                playlist.id);
              broadcastManager.sendBroadcast(expandedBroadcast);
            }

            // we need the expanded playlist to save it out
            if (save)
            {
              // The save reports its own outcome, PLAYLIST_SAVED or an error broadcast, after
              // PLAYLIST_EXPANDED has already been sent.
              savePlaylist(playlist, filename);
            }
            return;
          }
          // Reached when no playlist was built, for example because getResources returned null.
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else if ("com.beldaria.hm.Audio539492.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever currentPlaylist holds. With none, savePlaylist ends in ERROR_SAVING.
        updateStatus(PlaylistStatus.SAVING);

        savePlaylist(
          currentPlaylist,
          intent.getStringExtra("com.beldaria.hm.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.beldaria.hm.Audio539492.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand().
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
   * takes effect on the work in progress rather than after it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.beldaria.hm.Audio539492.PlaylistManager.action.CANCEL".equals(action))
      {
        // Nothing in this class clears the flag, so later requests handled by this instance also
        // see the cancel.
        cancelled = true;
        if (playlistFile != null)
        {
          playlistFile.loadState = PlaylistFile.LoadState.CANCELLED;
        }
        if (playlistExpander != null)
        {
          playlistExpander.cancel();
        }
        // stopSelf with no start id stops the service even if other intents are queued, which
        // leads to onDestroy and its cleanup.
        stopSelf();
      }
    }
    // Every intent, CANCEL included, is still passed on and queued; onHandleIntent does nothing
    // with CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }
}
