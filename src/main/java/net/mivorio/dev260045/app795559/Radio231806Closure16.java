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
    public void onTrackInfoResult(TrackInfo trackInfo) {
        android.removeDialog(3);
        Radio231806.access$5300(android);
        android.infoTitle = track.title;
        if (null != trackInfo) {
            android.infoArtist = trackInfo.artist;
            android.infoAlbum = trackInfo.album;
            android.infoGenre = trackInfo.genre;
        } else {
            android.infoArtist = "";
            android.infoAlbum = "";
            android.infoGenre = "";
        }
        android.infoComment = "";
        android.infoDescription = track.description;
        Radio231806.access$5000(android);
        android.trackInfoReady = true;
        Radio231806.access$5500(android);
        android.showDialog(2);
    }

}
