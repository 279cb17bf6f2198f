/*
 * Fills the owner's track fields from a finished track-info lookup and shows dialog 2 in place of
 * dialog 3.
 */
package net.mivorio.dev260045.app795559;

final class Radio231880Closure16 implements TrackInfoCallback {
	final Radio231880 owner;
	final AudioItem item;
	
	Radio231880Closure16 (Radio231880 owner, AudioItem item) {
        this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		owner.removeDialog(3);
        Radio231880.access$5300(owner);
		owner.trackTitle = item.title;
		// A null result blanks artist, album and year, while the title and description still come
		// from the item.
		if (result != null)
		{
			owner.trackArtist = result.artist;
			owner.trackAlbum = result.album;
			owner.trackYear = result.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Radio231880.access$5000(owner);
		// The flag is set before the access$5500 call and showDialog(2).
		owner.showingTrackInfo = true;
        Radio231880.access$5500(owner);
        owner.showDialog(2);
	}
}
