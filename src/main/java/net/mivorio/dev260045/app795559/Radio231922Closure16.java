/*
 * Shows track details for one item: it closes dialog 3, fills the outer object's track fields from
 * the item and the lookup, and opens dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231922Closure16
  implements TrackInfoCallback
{
  final Radio231922 outer;
  final AudioItem item;

  Radio231922Closure16(Radio231922 radio, AudioItem audioItem)
  {
    outer = radio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    Radio231922.access$5300(outer);
    // Title and description always come from the item; artist, album and year fall back to empty
    // strings when the lookup returned null.
    outer.trackTitle = item.title;
    if (trackInfo != null)
    {
      outer.trackArtist = trackInfo.artist;
      outer.trackAlbum = trackInfo.album;
      outer.trackYear = trackInfo.year;
    }
    else
    {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    Radio231922.access$5000(outer);
    outer.showingTrackInfo = true;
    Radio231922.access$5500(outer);
    // Opened only after every track field and the showing flag have been set.
    outer.showDialog(2);
  }
}
