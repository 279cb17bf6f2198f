/*
 * Callback that keeps a Radio231894 and an AudioItem, forwarding found track info with both to
 * Radio231894.access$3100.
 */
package net.mivorio.dev260045.app795559;

final class Radio231894Closure15 implements ShoutcastInfoTask.PlaylistCallback
{
    final Radio231894 radio;
    final AudioItem item;

    Radio231894Closure15(Radio231894 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 store html in lastFailedHtml; any other code is ignored and the
        // previous value stays.
        if ((errorCode == -3) || (errorCode == -1))
        {
            radio.lastFailedHtml = html;
            return;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        Radio231894.access$3100(radio, item, trackInfo);
    }
}
