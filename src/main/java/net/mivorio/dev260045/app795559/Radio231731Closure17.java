package net.mivorio.dev260045.app795559;

final class Radio231731Closure17 implements Runnable
{
  final Radio231731 activity;
  final AudioItem item;

  Radio231731Closure17(Radio231731 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Radio231731.access$5300(this.activity);
    Radio231731.access$5500(this.activity);
    this.activity.stationName = this.item.name;
    this.activity.trackTitle = "";
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackExtra = "";
    this.activity.stationUrl = this.item.url;
    Radio231731.access$5000(this.activity);
    this.activity.infoReady = true;
    this.activity.showDialog(2);
  }
}
