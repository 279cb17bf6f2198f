package net.mivorio.dev260045.app795559;

final class Radio231731Closure16 implements TrackInfoListener
{
  final Radio231731 activity;
  final AudioItem item;

  Radio231731Closure16(Radio231731 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    Radio231731.access$5300(this.activity);
    this.activity.stationName = this.item.name;
    if (trackInfo != null)
    {
      this.activity.trackTitle = trackInfo.title;
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
    }
    else
    {
      this.activity.trackTitle = "";
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
    }
    this.activity.trackExtra = "";
    this.activity.stationUrl = this.item.url;
    Radio231731.access$5000(this.activity);
    this.activity.infoReady = true;
    Radio231731.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
