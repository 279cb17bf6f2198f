/*
 * Completes a track-info request for an AudioItem. It removes dialog 3, fills the outer activity's
 * track-info fields from the item and the result, marks track info as showing and opens dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231845Closure16
implements TrackInfoCallback {
    Radio231845Closure16(Radio231845 radio231845, AudioItem audioItem) {
        this.outer = radio231845;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Radio231845.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio231845.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        Radio231845.access$5500(this.outer);
        // The dialog opens only after every field is assigned, so it shows the new values.
        this.outer.showDialog(2);
    }

    final Radio231845 outer;
    final AudioItem item;
}
