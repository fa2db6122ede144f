package com.beldaria.hm;

final class Audio539492_TrackListener implements MetadataFetchTask.TrackListener
{
  final /*package*/ Audio539492 audio;
  final /*package*/ AudioItem item;
  
  Audio539492_TrackListener(Audio539492 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrack(Track track)
  {
    audio.showTrackInfo(item, track);
  }
  
  @Override
  public final void onError(String uri, int errorCode)
  {
    // Only a missing or bad page records the uri in lastBadUri; every other error is ignored.
    if (errorCode == MetadataFetchTask.ERROR_NO_PAGE ||
        errorCode == MetadataFetchTask.ERROR_BAD_PAGE)
    {
      audio.lastBadUri = uri;
    }
  }
}
