package com.beldaria.hm;

final class Audio539492_ShowItemInfo implements Runnable
{
  final /*package*/ Audio539492 audio;
  final /*package*/ AudioItem item;
  
  Audio539492_ShowItemInfo(Audio539492 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(Audio539492.DIALOG_TRACK_INFO_PROGRESS);
    audio.handleNewAudio();
    audio.updateNowPlaying();
    audio.trackInfoTitle = item.title;
    // Only the item's title and description are shown; every other track-info field is blanked
    // before the track info dialog is shown.
    audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear =
      audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfo();
    audio.showingTrackInfo = true;
    audio.showDialog(Audio539492.DIALOG_TRACK_INFO);
  }
}
