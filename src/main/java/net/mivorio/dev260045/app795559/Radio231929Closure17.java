/*
 * Runnable that opens the same track-info dialog without any looked-up info, filling only the
 * title and description from the captured item.
 */
package net.mivorio.dev260045.app795559;

final class Radio231929Closure17 implements Runnable {

    final Radio231929 radio;
    final AudioItem     item;

    Radio231929Closure17(Radio231929 radio, AudioItem item) {
        this.radio = radio;

        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio231929.access$5300(radio);
        Radio231929.access$5500(radio);
        radio.trackInfoTitle = item.title;
        // Blanking these fields keeps values left from a previously shown item out of the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio231929.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
