/*
 * Takes the result of a Shoutcast info lookup for one AudioItem on behalf of a Radio231901. Track
 * info goes back to the radio together with the item, and for error codes -3 and -1 the returned
 * content is kept in lastBadHtml.
 */
package net.mivorio.dev260045.app795559;

final class Radio231901Closure15
        implements ShoutcastInfoTask.PlaylistCallback
{
    final Radio231901 radio;
    final AudioItem item;

    Radio231901Closure15(Radio231901 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(final String content, final int err)
    {
        switch (err) {
            case -3:
            case -1:
                this.radio.lastBadHtml = content;
                break;
            // Any other error code leaves lastBadHtml unchanged.
            default:
                break;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo)
    {
        Radio231901.access$3100(this.radio, this.item, trackInfo);
    }
}
