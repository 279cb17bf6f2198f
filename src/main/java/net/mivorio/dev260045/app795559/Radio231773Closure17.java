/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * with every other track-info field set to empty.
 */
package net.mivorio.dev260045.app795559;

final class Radio231773Closure17 implements Runnable {
    final Radio231773 radio;
    final AudioItem item;

    Radio231773Closure17(Radio231773 r, AudioItem i) { radio=r; item=i; }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio231773.access$5300(radio);
        Radio231773.access$5500(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio231773.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
