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
    // Dismisses dialog 3 and reports the failure with a long toast instead of showing dialog 2.
    audio.removeDialog(3);
    Toast.makeText(
      audio,
      R.string.unable_to_get_track_info,
      Toast. LENGTH_LONG).show();
  }
}
