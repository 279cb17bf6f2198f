/*
 * Relays the outcome of a Shoutcast track lookup for one item back to the radio, either keeping
 * the returned playlist HTML on certain errors or handing the track info to the radio together
 * with the item.
 */
package net.mivorio.dev260045.app795559;

final class Radio232005Closure15 implements ShoutcastInfoTask.PlaylistCallback {
    private final Radio232005 radio;
    private final AudioItem item;
    /*
     * Listener for Shoutcast track info
     */
    Radio232005Closure15(Radio232005 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String playlistHtml, int errorCode)
    {
        switch(errorCode)
        {
        // Only codes -1 and -3 store the HTML in lastTrackHtml; any other code leaves the previous
        // value in place.
        case -1:
        case -3:
            radio.lastTrackHtml = playlistHtml;
            break;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        Radio232005.access$3100(radio, item, trackInfo);
    }
}
