/*
 * Shows dialog 2 for an item using only its own title and description, after removing dialog 3.
 */
package net.mivorio.dev260045.app795559;

final class Radio231880Closure17 implements Runnable {
	final Radio231880 owner;
	final AudioItem item;
	
	Radio231880Closure17 (Radio231880 owner, AudioItem item) {
        this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
        Radio231880.access$5300(owner);
        Radio231880.access$5500(owner);
		owner.trackTitle = item.title;
		// Artist, album, year and Shoutcast text are always blanked here, because no lookup result
		// is used.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Radio231880.access$5000(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
