/*
 * Runnable that opens dialog 2 for an AudioItem without looked-up details: it removes dialog 3,
 * takes title and description from the item and clears artist, album, year and the Shoutcast
 * field. Unlike Radio231838Closure16 it calls access$5500 before filling the fields.
 */
package net.mivorio.dev260045.app795559;

final class Radio231838Closure17 implements Runnable {
    final Radio231838 owner;
    final AudioItem item;

    Radio231838Closure17(Radio231838 activity, AudioItem item2) {
        this.owner = activity;
        this.item = item2;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio231838.access$5300(this.owner);
        Radio231838.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio231838.access$5000(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
