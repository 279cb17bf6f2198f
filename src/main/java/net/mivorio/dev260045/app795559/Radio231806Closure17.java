/*
 * Shows track info for the stored track without any lookup result. After dialog 3 is removed,
 * artist, album, year and the Shoutcast field are blanked, title and description come from the
 * track, and dialog 2 is shown. Unlike Radio231806Closure16, this calls access$5500 before the
 * fields are filled.
 */
package net.mivorio.dev260045.app795559;

final class Radio231806Closure17 implements Runnable {

    final Radio231806 android;

    // The track whose information is shown
    final AudioItem track;

    Radio231806Closure17(final Radio231806 android,
                         final AudioItem track) {
        this.android = android;
        this.track = track;
    }

    @Override
    public void run() {
        android.removeDialog(3);
        Radio231806.access$5300(android);
        Radio231806.access$5500(android);
        android.trackInfoTitle = track.title;
        android.trackInfoArtist = "";
        android.trackInfoAlbum = "";
        android.trackInfoYear = "";
        android.trackInfoShoutcast = "";
        android.trackInfoDescription = track.description;
        Radio231806.access$5000(android);
        android.showingTrackInfo = true;
        android.showDialog(2);
    }

}
