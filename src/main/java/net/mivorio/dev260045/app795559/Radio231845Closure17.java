/*
 * Shows dialog 2 for an AudioItem using only its title and description. It removes dialog 3 and
 * clears the artist, album, year and shoutcast fields first.
 */
package net.mivorio.dev260045.app795559;

final class Radio231845Closure17
implements Runnable {
    Radio231845Closure17(Radio231845 radio231845, AudioItem audioItem) {
        this.outer = radio231845;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio231845.access$5300(this.outer);
        Radio231845.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio231845.access$5000(this.outer);
        this.outer.showingTrackInfo = true;
        // The fields are set before showDialog, so the dialog reads the cleared values.
        this.outer.showDialog(2);
    }

    final Radio231845 outer;
    final AudioItem item;
}
