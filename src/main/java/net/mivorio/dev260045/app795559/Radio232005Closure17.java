/*
 * Shows dialog 2 for one item with no looked-up details, using only the item's title and
 * description and clearing the other fields. Unlike the callback-driven variant, it calls
 * access$5500 before the fields are set.
 */
package net.mivorio.dev260045.app795559;

final class Radio232005Closure17 implements Runnable
{
    private final Radio232005 radio;
    private final AudioItem item;

    Radio232005Closure17(Radio232005 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio232005.access$5300(radio);
        Radio232005.access$5500(radio);
        radio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are emptied so no values from an earlier item remain.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio232005.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
