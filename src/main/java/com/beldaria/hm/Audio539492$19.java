package com.beldaria.hm;

import android.widget.Toast;

final class Audio539492$19 implements Runnable
{
  final /*package*/ Audio539492 audio;
  
  Audio539492$19(Audio539492 audio)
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
