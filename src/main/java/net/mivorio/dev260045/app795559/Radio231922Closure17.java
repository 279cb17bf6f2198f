/*
 * A Runnable that, when run, closes dialog 3 on the given radio, fills its track fields from one
 * audio item, clearing artist, album, year and shoutcast, then shows dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231922Closure17
  implements Runnable
{
  final Radio231922 outer;
  final AudioItem item;

  Radio231922Closure17(Radio231922 radio, AudioItem audioItem)
  {
    outer = radio;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Radio231922.access$5300(outer);
    Radio231922.access$5500(outer);
    outer.trackTitle = item.title;
    // Only title and description come from the item, so these blanks replace any earlier track's
    // values.
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    Radio231922.access$5000(outer);
    // Set before showDialog(2) is called, so the flag is already true when that call runs.
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
