/*
 * Fills the Radio231806 track info fields from the stored track and a lookup result, removing
 * dialog 3 first and showing dialog 2 last. Title and description always come from the track, the
 * Shoutcast field is cleared, and showingTrackInfo is set before dialog 2 appears.
 */
package net.mivorio.dev260045.app795559;

final class Radio231806Closure16 implements TrackInfoCallback {

    final Radio231806 android;

    // The track whose information is shown
    final AudioItem track;

    Radio231806Closure16(final Radio231806 android,
                         final AudioItem track) {
        this.android = android;
        this.track = track;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        android.removeDialog(3);
        Radio231806.access$5300(android);
        android.trackInfoTitle = track.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // kept.
        if (null != trackInfo) {
            android.trackInfoArtist = trackInfo.artist;
            android.trackInfoAlbum = trackInfo.album;
            android.trackInfoYear = trackInfo.year;
        } else {
            android.trackInfoArtist = "";
            android.trackInfoAlbum = "";
            android.trackInfoYear = "";
        }
        android.trackInfoShoutcast = "";
        android.trackInfoDescription = track.description;
        Radio231806.access$5000(android);
        android.showingTrackInfo = true;
        Radio231806.access$5500(android);
        android.showDialog(2);
    }

}
