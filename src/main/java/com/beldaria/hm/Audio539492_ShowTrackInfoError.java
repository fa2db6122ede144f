package com.beldaria.hm;

import android.widget.Toast;

final class Audio539492_ShowTrackInfoError implements Runnable
{
  final /*package*/ Audio539492 audio;
  
  Audio539492_ShowTrackInfoError(Audio539492 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    // Dismisses the progress dialog and reports the failure with a long toast instead of showing the
    // track info dialog.
    audio.removeDialog(Audio539492.DIALOG_TRACK_INFO_PROGRESS);
    Toast.makeText(
      audio,
      R.string.unable_to_get_track_info,
      Toast. LENGTH_LONG).show();
  }
}
