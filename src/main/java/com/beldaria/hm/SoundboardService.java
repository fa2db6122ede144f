/*
 * Runs a soundboard player on top of AudioService, turning command intents with soundboard action
 * strings into play, pause, skip, stop, rewind and URL playback calls. Playback uses the ring
 * stream and transient ducking audio focus. The focus request is built once and reused, so the
 * same object is later abandoned. While the service exists it listens for the audio-becoming-noisy
 * broadcast and answers it by feeding a pause command back through its own command handler. A
 * prepared player moves the state to Playing and updates the notification before the player is
 * started.
 */
package com.beldaria.hm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

  protected AudioFocusRequest focusRequest = null;

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new binder wrapping this service, so clients reach its methods directly.
    return new ServiceBinder<SoundboardService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      // The receiver is registered on the application context and removed in onDestroy; any
      // registration failure is caught and ignored, leaving the service running without the noisy
      // listener.
      getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
    } catch (Exception e) {
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    try {
      // Unregistering a receiver that was never registered throws IllegalArgumentException, which
      // this catch absorbs, so destroy still completes if registration had failed.
      getApplicationContext().unregisterReceiver(noisyReceiver);
    } catch (Exception e) {
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // State and notification are updated before configAndStartPlayer, so the notification shows
    // the sound title followed by the playing string in parentheses.
    setPlaybackState(AudioService.PlaybackState.Playing);
    updateNotification(
      getSoundTitle() + " (" + getString(R.string.audio_notification_playing) + ")"
    );
    configAndStartPlayer();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent carries no action and is ignored; unrecognised actions fall through every
    // branch and are ignored too.
    if (intent != null) {
      String action = intent.getAction();
      if ("com.beldaria.hm.soundboard.action.PLAY".equals(action))
        play(intent);
      else if ("com.beldaria.hm.soundboard.action.PAUSE".equals(action))
        pausePlayback(true);
      else if ("com.beldaria.hm.soundboard.action.SKIP".equals(action))
        skipToNext();
      else if ("com.beldaria.hm.soundboard.action.STOP".equals(action))
        stopPlayback();
      else if ("com.beldaria.hm.soundboard.action.REWIND".equals(action))
        rewind();
      else if ("com.beldaria.hm.soundboard.action.URL".equals(action))
        playFromUrl(intent);
      else if ("com.beldaria.hm.soundboard.action.PAUSE_IF_PLAYING".equals(action))
        pauseIfPlaying();
      else if ("com.beldaria.hm.soundboard.action.PLAY_IF_PAUSED".equals(action))
        playIfPaused(intent);
    }
    // The system does not recreate the service after killing it unless commands are pending.
    return START_NOT_STICKY;
  }

  @Override
  final void play(Intent intent) {
    // Restart the current sound from the beginning if it is already playing
    if ((this.playbackState == AudioService.PlaybackState.Playing)
      && (this.playerControl != null)
      && (this.playerControl.supportsAction(PlayerControl.Action.SEEK_TO)))
        this.playerControl.seekTo(0);
    // After the optional seek to 0, the base class handles the intent as a play request.
    super.play(intent);
  }

  @Override
  protected final void onTrackProgress(String url, long time) {}
  @Override
  protected final void onPlayStarted() {}
  @Override
  protected final void onPlayPaused() {}
  @Override
  protected final void onPlayStopped() {}
  @Override
  protected final void onPlayReleased() {}

  @Override
  final int getPlayerType() {
    return 1;
  }

  @Override
  final int getStreamType() {
    return AudioManager.STREAM_RING;
  }

  @Override
  protected final void onMetadataChanged(String metadata) {}

  @Override
  public final String getPlayAction() {
    return "com.beldaria.hm.soundboard.action.PLAY";
  }

  @Override
  public final String getPauseAction() {
    return "com.beldaria.hm.soundboard.action.PAUSE";
  }

  @Override
  public final String getStopAction() {
    return "com.beldaria.hm.soundboard.action.STOP";
  }

  @Override
  public final String getSkipAction() {
    return "com.beldaria.hm.soundboard.action.SKIP";
  }

  @Override
  public final String getRewindAction() {
    return "com.beldaria.hm.soundboard.action.REWIND";
  }

  @Override
  final void requestAudioFocus() {
    // AudioFocusRequest requires API 26; older devices request the same transient ducking gain
    // through the compat call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Focus is requested only when not already FOCUSED and a listener exists; focusState changes
      // only if the request is granted, so a refused request leaves the previous state.
      if ((this.focusState != AudioService.FocusState.FOCUSED)
        && (this.focusChangeListener != null)
        && (this
        .focusChangeListener
        .requestFocus(buildFocusRequest()))) {
          this.focusState = AudioService.FocusState.FOCUSED;
      }
    } else if ((this.focusState != AudioService.FocusState.FOCUSED)
      && (this.focusChangeListener != null)
      && (this
      .focusChangeListener
      .requestFocusCompat(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))) {
        this.focusState = AudioService.FocusState.FOCUSED;
    }
  }

  @Override
  final AudioFocusRequest buildFocusRequest() {
    // The request is built lazily and cached, so requestAudioFocus and abandonAudioFocus pass the
    // same AudioFocusRequest object; it accepts delayed gain and pauses rather than lowering
    // volume when ducked.
    if (this.focusRequest == null)
      this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(getAudioAttributes())
        .setAcceptsDelayedFocusGain(true)
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener(this.focusChangeListener)
        .build();
    return this.focusRequest;
  }

  @Override
  final void abandonAudioFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Mirrors requestAudioFocus: focus is abandoned only when FOCUSED, and the state resets to
      // NO_FOCUS only if the listener reports success.
      if ((this.focusState == AudioService.FocusState.FOCUSED)
        && (this.focusChangeListener != null)
        && (this
        .focusChangeListener
        .abandonFocus(buildFocusRequest()))) {
          this.focusState = AudioService.FocusState.NO_FOCUS;
      }
    } else if ((this.focusState == AudioService.FocusState.FOCUSED)
      && (this.focusChangeListener != null)
      && (this
      .focusChangeListener
      .abandonFocusCompat())) {
        this.focusState = AudioService.FocusState.NO_FOCUS;
    }
  }

  private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

    @Override
    public final void onReceive(Context context, Intent intent) {
      if (intent.getAction()
        .equals("android.media.AUDIO_BECOMING_NOISY")) {
          // The intent is addressed to the AudioService class but is never sent; it goes straight
          // to this instance's onStartCommand, which routes the PAUSE action to
          // pausePlayback(true).
          Intent i = new Intent("com.beldaria.hm.soundboard.action.PAUSE", null, context, AudioService.class);
          i.putExtra("com.beldaria.hm.extra.IGNORE_PAUSE_IF_STOPPED", true);
          onStartCommand(i, 0, 0);
        }
    }
  };

}
