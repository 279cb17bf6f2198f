/*
 * Shows track info for an item without any looked-up details: it removes dialog 3, takes title and
 * description from the item, blanks the artist, album, year and Shoutcast fields, then marks track
 * info as showing and shows dialog 2.
 */
package net.mivorio.dev260045.app795559;

final class Radio231752Closure17 implements Runnable {

    final Radio231752 radio;
    final AudioItem audioItem;

    Radio231752Closure17(Radio231752 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio231752.access$5300(radio);
        Radio231752.access$5500(radio);
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio231752.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
