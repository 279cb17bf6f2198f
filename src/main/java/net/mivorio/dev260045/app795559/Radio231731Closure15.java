/*
 * Callback for a ShoutcastInfoTask, bound to one Radio231731 activity and one AudioItem. It passes
 * received track info to the activity with the item and stores only selected error messages in
 * lastBadHtml.
 */
package net.mivorio.dev260045.app795559;

final class Radio231731Closure15 implements ShoutcastInfoTask.PlaylistCallback
{
  final Radio231731 activity;
  final AudioItem item;

  Radio231731Closure15(Radio231731 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only the messages for error codes -3 and -1 are kept
    if (code != -3 && code != -1) {
      return;
    }
    this.activity.lastBadHtml = message;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo2 data)
  {
    Radio231731.access$3100(this.activity, this.item, data);
  }
}
