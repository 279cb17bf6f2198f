package net.mivorio.dev260045.app795559;

/**
 * Receives the result of a Shoutcast track info lookup.
 */
final class TrackInfoTaskCallback implements ShoutcastInfoTask.PlaylistCallback {
    private final Radio231866 radio;
    private final AudioItem item;

    TrackInfoTaskCallback(Radio231866 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int error) {
        switch (error) {
        case -3:
        case -1:
            /*
             * Keep the HTML for these error codes.
             */
            radio.lastBadHtml = html;
            break;
        }
    }

    /**
     * Shoutcast metadata received.
     */
    @Override
    public void onTrackInfo(TrackInfo2 shoutcastInfo) {
        /*
         * Display Shoutcast track info.
         */
        radio.showTrackInfo(item, shoutcastInfo);
    }
}
