/*
 * Runnable that replaces dialog 3 with dialog 2, showing only the item's title and description
 * with artist, album, year and shoutcast set to empty.
 */
package net.mivorio.dev260045.app795559;

final class Radio231894Closure17 implements Runnable
{
    final Radio231894 radio;
    final AudioItem item;

    Radio231894Closure17(Radio231894 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio231894.access$5300(radio);
        // Unlike Radio231894Closure16, access$5500 runs here before the track fields are set and
        // before showingTrackInfo is raised.
        Radio231894.access$5500(radio);
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio231894.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
