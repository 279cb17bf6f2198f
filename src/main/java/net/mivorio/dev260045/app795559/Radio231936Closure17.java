/*
 * Task for one audio item that dismisses dialog 3 and opens dialog 2 with only the item's title
 * and description.
 */
package net.mivorio.dev260045.app795559;

final class Radio231936Closure17 implements Runnable {
    final Radio231936 radio;
    final AudioItem item;

    Radio231936Closure17(Radio231936 radio231936, AudioItem audioItem) {
        this.radio = radio231936;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio231936.access$5300(this.radio);
        Radio231936.access$5500(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // Blanking these fields keeps values from a previously shown track out of the dialog.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio231936.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
