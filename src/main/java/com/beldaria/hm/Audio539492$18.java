package com.beldaria.hm;

final class Audio539492$18 implements Runnable
{
  final /*package*/ Audio539492 audio;
  final /*package*/ AudioItem item;
  
  Audio539492$18(Audio539492 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.handleNewAudio();
    audio.updateNowPlaying();
    audio.trackInfoTitle = item.title;
    // Only the item's title and description are shown; every other track-info field is blanked
    // before dialog 2 is shown.
    audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear =
      audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfo();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
