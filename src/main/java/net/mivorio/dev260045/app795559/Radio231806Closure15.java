/*
 * Callback from ShoutcastInfoTask bound to one track that passes its results to Radio231806. Track
 * info is forwarded together with the stored track; error codes -3 and -1 record the stream URL in
 * lastBadHtml, and all other codes are ignored.
 */
package net.mivorio.dev260045.app795559;

final class Radio231806Closure15 implements ShoutcastInfoTask.PlaylistCallback {

    final Radio231806 android;

    // The track that these playlist results are for
    final AudioItem track;

    Radio231806Closure15(final Radio231806 android,
                         final AudioItem track) {
        this.android = android;
        this.track = track;
    }

    @Override
    public void onError(String streamUrl, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                android.lastBadHtml = streamUrl;
        }
    }

    @Override
    public void onTrackInfo(TrackInfo2 trackInfo) {
        Radio231806.access$3100(android, track, trackInfo);
    }

}
