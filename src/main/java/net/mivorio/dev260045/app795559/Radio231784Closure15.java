/*
 * Callback that stores the error response text on the radio only for status codes -3 and -1 and
 * ignores all other codes, and passes each track's info on to the radio together with its item.
 */
package net.mivorio.dev260045.app795559;

final class Radio231784Closure15 implements ShoutcastInfoTask.PlaylistCallback 
{
	Radio231784Closure15(Radio231784 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void onError(String html, int statusCode) 
	{
		// Only these status codes keep the response.
		if ((statusCode != -3) && (statusCode != -1)){
			return;
		}
		
		this.radio.lastBadHtml = html;
	}
	@Override
	public final void onTrackInfo(TrackInfo2 track) 
	{ 
		Radio231784.access$3100(radio, item, track); 
	}
	final Radio231784 radio;
	final AudioItem item;
}
