/*
 * Fills the owning activity's track-info fields from an audio item and a fetched TrackInfo, then
 * shows the track info dialog once the lookup finishes.
 */
package com.beldaria.hm;

final class Audio539492_TrackInfoListener implements TrackInfoListener
{
  final /*package*/ Audio539492 audio;
  final AudioItem item;
  
  Audio539492_TrackInfoListener(Audio539492 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The progress dialog is removed before the track info dialog is shown.
    audio.removeDialog(Audio539492.DIALOG_TRACK_INFO_PROGRESS);
    audio.handleNewAudio();
    audio.trackInfoTitle = item.title;
    // A null info blanks the artist, album and year instead of failing, so the dialog still opens
    // with the item's title and description.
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
    audio.showDialog(Audio539492.DIALOG_TRACK_INFO);
  }
}
