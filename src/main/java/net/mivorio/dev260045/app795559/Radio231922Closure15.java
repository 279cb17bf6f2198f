/*
 * Receives Shoutcast lookup results for one audio item, keeping the returned HTML on two error
 * codes and passing track info to the outer object.
 */
package net.mivorio.dev260045.app795559;

final class Radio231922Closure15
  implements ShoutcastInfoTask.PlaylistCallback
{
  final Radio231922 outer;
  final AudioItem item;

  Radio231922Closure15(Radio231922 radio, AudioItem audioItem)
  {
    outer = radio;
    item = audioItem;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 store the HTML; all other codes are ignored.
    if ((code != -3) && (code != -1)) {
      return;
    }
    outer.lastBadHtml = html;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    Radio231922.access$3100(outer, item, trackInfo);
  }
}
