package com.beldaria.hm;

final class Audio539492$16 implements MetadataFetchTask.TrackListener
{
  final /*package*/ Audio539492 audio;
  final /*package*/ AudioItem item;
  
  Audio539492$16(Audio539492 audio, AudioItem item)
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
  public final void onError(String kind, int errorCode)
  {
    // Only error codes -3 and -1 record the kind in lastBadHtml; every other error is ignored.
    if (errorCode == -3 ||
        errorCode == -1)
    {
      audio.lastBadHtml = kind;
    }
  }
}
