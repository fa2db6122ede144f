package com.beldaria.hm;

final class Audio539492$17 implements TrackInfoListener
{
  final /*package*/ Audio539492 audio;
  final AudioItem item;
  
  Audio539492$17(Audio539492 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);
    audio.handleNewAudio();
    audio.trackInfoTitle = item.title;
    // Without info, artist, album and year are blanked so that values from an earlier track do not
    // remain.
    if (info != null)
    {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfo();
    audio.showingTrackInfo = true;
    audio.updateNowPlaying();
    audio.showDialog(2);
  }
}
