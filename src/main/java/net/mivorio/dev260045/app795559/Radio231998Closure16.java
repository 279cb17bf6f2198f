/*
 * Callback that, when track info for an AudioItem arrives, fills the radio's trackInfo fields and
 * swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231998Closure16 implements TrackInfoCallback {
    final Radio231998 radio;
    final AudioItem item;

    Radio231998Closure16(Radio231998 Radio231998, AudioItem audioItem) {
        this.radio = Radio231998;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio231998.access$5300(this.radio);
        this.radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year with empty strings, so no values are left
        // over from an earlier track. Title and description always come from the item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = item.description;
        Radio231998.access$5000(this.radio);
        // The flag is set before showDialog(2), so code run while the dialog is created sees it as
        // true.
        this.radio.showingTrackInfo = true;
        Radio231998.access$5500(this.radio);
        this.radio.showDialog(2);
    }
}
