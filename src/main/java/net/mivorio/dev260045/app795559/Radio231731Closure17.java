/*
 * Removes dialog 3 and opens dialog 2, filled with the item's own title and description as track
 * info. Artist, album, year and Shoutcast fields are cleared first, and showingTrackInfo is set
 * before the dialog opens.
 */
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
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Radio231731.access$5000(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
