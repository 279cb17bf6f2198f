/*
 * Callback for a Shoutcast info request about one AudioItem: it keeps the HTML from certain
 * failures on the owner and hands track info to the owner together with the item.
 */
package net.mivorio.dev260045.app795559;

final class Radio231880Closure15 implements ShoutcastInfoTask.PlaylistCallback {
	final Radio231880 owner;
	final AudioItem item;
	
	Radio231880Closure15 (Radio231880 owner, AudioItem item) {
        this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError(String html, int reason)
	{
		// Only reasons -3 and -1 store the HTML; other errors are ignored.
		if (reason == -3 || reason == -1)
		{
			owner.lastFailedHtml = html;
		}
	}
	
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo)
	{
		Radio231880.access$3100(owner, item, trackInfo);
	}
}
