/*
 * Shows one station's list of radio streams and plays them through AudioService, using buttons,
 * row clicks, a row context menu and the options menu. The list reaches the shared playlist field
 * in one of two ways: built straight from resource arrays in onCreate, or loaded and expanded by
 * Radio231894_PlaylistManager, whose broadcasts PlaylistManagerReceiver handles. onStart binds the
 * audio service and registers three local receivers, and onStop releases them, so
 * service-dependent code checks audioService for null throughout. Track info runs as a chain:
 * context menu group 6 sets pendingItem and shows dialog 3, whose prepare step starts a task whose
 * result reaches fetchTrackInfo, which opens dialog 2. Setting a ringtone first asks for
 * write-settings access, then storage permission, then starts SetRingtoneService.
 */
package net.mivorio.dev260045.app795559;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity showing a list of radio streams.
 */
public class Radio231894 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so every instance of this activity shares it; isParentReachable is its only user
	 * here.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	private static boolean themeEnabled = true;

	/**
	 * Stays -1 until onCreate stores the app-name resource id. The share actions pass it to
	 * AppInfo.getAppName for their fallback text.
	 */
	int listenerId = -1;

	/**
	 * Holds the pending sound action: 1 ringtone, 2 notification, 3 alarm. pendingPermissionType
	 * holds the playlist row position for it. Both are -1 when nothing is pending, and they must
	 * survive the trip through the write-settings screen and the permission prompt.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only a starting value; applyThemeColors replaces it with the theme's or the palette's color.
	 */
	private int toolbarThemeColor = 0xDFFFFFFF;
	private int toolbarTextColor = 0xDFFFFFFF;

	/**
	 * serviceBound is true from onServiceConnected until onStop or a disconnect. serviceBinding
	 * stops onStart and playTrackAt from calling bindService again while a bind is already under
	 * way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Set only here. Ringtone, notification and alarm entries are off and sharing is on, and
	 * onCreateItemContextMenu and onContextItemSelected both check these flags.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	/**
	 * Flipped on every tick of blinkController, so the time text alternates between shown and
	 * hidden while playback is paused.
	 */
	private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * A row index from the launch intent's "AutoPlayTrack" extra, -1 when absent. It is consumed
     * once, by whichever of onServiceConnected or refreshList first has both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds the service through serviceRef, and get() can give null, which is
			// why the steps below test audioService again instead of relying on serviceBound.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Brings the title, time and play/pause buttons up to date, since broadcasts sent
			// before the bind were not received by this screen.
			refreshPlaybackUi();

			if (audioService != null)
			{
				// When the service is paused on this station's list, the time starts blinking at
				// once, just as a Paused broadcast would make it.
				if (isCurrentPlaylistPlaying())
				{
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkController != null) blinkController.start();
					}
				}
			}

	        // If the current list is NOT the list in the Service then we need to tell the Service which list to play 
			if (playlist != null)
			{ 
				if (audioService != null)
				{
	        		Playlist audioServicePlaylist = audioService.getPlaylist();
	        		// The service has nothing queued, so it gets this list. Playback does not
	        		// start here; only the autoplay step below starts it.
	        		if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
	        		{
			        	audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
	        		}
	        		else if (playlist.isSameAs(audioServicePlaylist))
	        		{
	        			// The service already plays the same list. Adopting its instance keeps the
	        			// current index and playback state shared, and the adapter is pointed at
	        			// it so the activated row matches the playing track.
	        			playlist = audioServicePlaylist;

						audioService.playerType = 3;
						audioService.setCachingEnabled(false);

	        			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        			if (adapter != null)
	        			{
	        				adapter.setPlaylist(audioServicePlaylist);
	        			}
	        		}

					// An explicit track from the launch intent wins over the generic autoplay of
					// row 0. Both markers are cleared so refreshList cannot start the track a
					// second time.
					if (autoPlayTrack >= 0)
					{
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// audioService keeps its last value here; only the flag records that the binding is
			// gone.
			serviceBound = false;
		}
	};

	private CacheConnectionHolder pendingCacheRef;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();

			cacheBound = true;

			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.setCurrentFile("Radio231894_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			pendingCacheRef = null;
		}
	};

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The runnable flips the time view's visibility on each call. Preparing, Stopped and Playing
	 * broadcasts stop it and force the view visible, so it never stays hidden after a pause ends.
	 */
	private BlinkHelper blinkController = new BlinkHelper(
		new Runnable()
		{
			@Override
			public final void run()
			{
				if (timeView != null)
				{
					timeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
					titleBlinkVisible = !titleBlinkVisible;
				}
			}
		});

	/**
	 * Second step of the ringtone flow, reached once write-settings access is in place. Without
	 * storage permission it either explains why (when Android advises a rationale) or asks right
	 * away, using the action itself as the request code, so onRequestPermissionsResult can map
	 * codes 1, 2 and 3 back to sound types. With permission it sets the sound at once.
	 */
	private void requestRingtonePermission(int action, int position)
	{
		// Stored before any branch because the dialog callbacks and onRequestPermissionsResult
		// read these fields later, not the parameters.
		pendingPermissionRequest = action;
		pendingPermissionType = position;

		if (ContextCompat.checkSelfPermission(Radio231894.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio231894.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_POSITIVE:
								{
									// The request code is the stored action, the same value the
									// direct request below uses.
									ActivityCompat.requestPermissions(Radio231894.this,
										new String[]
										{
											Manifest.permission.WRITE_EXTERNAL_STORAGE
										}, pendingPermissionRequest);
									break;
								}

								case Dialog.BUTTON_NEGATIVE:
								default:
								{
									// A refusal or any other button ends the flow, so nothing
									// stays pending.
									pendingPermissionRequest = -1;
									pendingPermissionType = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(Radio231894.this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					action);
				// Returns with the pending fields still set; onRequestPermissionsResult uses them
				// and then clears them.
				return;
			}
		}
		else
		{
			// An action other than 1, 2 or 3 sets nothing, but the pending fields are still
			// cleared below.
			switch (action)
			{
				case 1:
					setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list, accepting a copy no older
	 * than maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver, and the second one starts an expand.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent service = new Intent("net.mivorio.dev260045.app795559.Radio231894.PlaylistManager.action.LOAD", null,
			this, Radio231894_PlaylistManager.class);
		service.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231894_playlist.json");
        service.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(service);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Cancelling
	 * with back or outside the dialog goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Radio231894.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Builds the share text for one track. Example: title "Song", no album, artist "Band", year
	 * "1999" gives "Song (Band, 1999)". With album "LP" as well it gives "Song (LP, Band, 1999)".
	 * With an empty title only the uri is used, and with no title and no uri the text inside the
	 * format string is empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title == null || title.length() <= 0)
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
			else
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				nowPlaying = title;

				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying = title + " (";

					if (hasAlbum)
					{
						nowPlaying += album;
						nowPlaying += hasArtist ? ", " + artist : "";
						nowPlaying += hasYear ? ", " + year : "";
					}
					else if (hasArtist)
					{
						nowPlaying += artist;
						nowPlaying += hasYear ? ", " + year : "";
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				// The uri is added only in the titled branch, after the bracket. For example "Song
				// (Band) " followed by the uri, when the item says its uri may be shared.
				if (item.hasShareableUri())
				{
					String shareUrl = item.uri;
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += shareUrl;
				}
			}
		}

		// A null item still goes through the listening_to format, with an empty argument.
		return getString(R.string.listening_to, nowPlaying);
	}

    private boolean autoPlayPending;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * refreshItem is the menu's refresh entry, or null while the menu is not built or the entry
     * was removed. refreshPending records an expand that began before the menu existed, so
     * onCreateOptionsMenu can show it later. refreshVisible decides whether the entry is kept.
     * Both booleans survive recreation through the saved state.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean refreshVisible;

    /**
     * showingTrackInfo is true while dialog 2 is open, and the track fields hold its text so
     * onPrepareDialog can redraw it after a restart. pendingItem and pendingTask describe the
     * lookup in progress; onDestroy and cancelling dialog 3 cancel the task and clear both.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * isNewTrack compares item uris against this value, and it is carried through the saved state
     * under "LastBad7Html".
     */
    volatile String lastFailedHtml;
    /**
     * True when the list comes through the playlist manager rather than straight from resources.
     * onRestart and onStop only load or save when it is set.
     */
    private boolean playlistExpandable;
    /**
     * The list this screen shows. Broadcasts may replace it, and onServiceConnected may swap it
     * for the service's own instance, so code must not keep a reference to it across calls.
     */
    private Playlist playlist;

	@Override
	public final void onItemClick(int position)
	{
        // RecyclerView reports -1 for a row that is no longer bound, so such clicks are dropped.
        if (position < 0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

    private static String getEventName()
    {
	    return "Radio".toLowerCase() + "_event";
    }

	/**
	 * Rebuilds the list from the resource arrays through the playlist manager. An empty list
	 * carrying folder, modes and id is handed to the manager through a static slot before the
	 * intent is sent, because the manager finds the list there. The resource arrays then go as
	 * extras, and the manager saves the result once it has expanded it. PLAYLIST_EXPANDED or ERROR
	 * comes back to PlaylistManagerReceiver.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231894.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio231894_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

		String cacheKey = "Radio231894/radio_playlist_795559_260045_231894";
		builder.folder = cacheKey;

		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.orderMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;

		// The class name serves as the list's id; the download-and-play action sends it as the
		// PLAYLIST_ID extra.
		builder.id = this.getClass().getName();

		Playlist list = builder.build();
		Radio231894_PlaylistManager.setCurrentPlaylist(list);

		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231894_track_files);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231894_track_titles);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231894_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231894_track_types);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231894_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// Shows the refresh entry's action view if the menu already exists; otherwise
		// onCreateOptionsMenu does it later.
		updateRefreshAction();
	}

	/**
	 * Attaches the adapter on the first call and only swaps its list afterwards. It restores the
	 * scroll position that saveListState stored, then handles autoplay. Autoplay never interrupts:
	 * it starts only when the service is stopped, or paused on a different list.
	 */
	private void refreshList()
	{
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231894));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
		}

        // "listIndex" is the first fully visible row from the last onPause or refresh, 0 when
        // never saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int index = 0;
		if (prefs != null)
        {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
        }

		// Without the list or the service, autoplay waits; onServiceConnected repeats the check
		// once the service arrives.
		if (playlist == null || audioService == null) return;

        if (autoPlayTrack >= 0)
        {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

			// Example: the service is paused on this same list and autoPlayTrack is 3. Nothing
			// plays, so the paused track is kept, but autoPlayTrack is still reset to -1, so the
			// request is used up.
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
			{
				playTrackAt(autoPlayTrack);
			}

            autoPlayTrack = -1;
        }
		else if (autoPlayPending)
        {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
			{
				playTrackAt(0);
			}
        }

        autoPlayPending = false;
	}	

    /**
     * A preferences file shared under a fixed name, where the repeat and order modes are stored.
     * It is separate from getPreferences, which holds this screen's scroll and track state.
     */
    private SharedPreferences getPrefs()
    {
		return getSharedPreferences("net.mivorio.dev260045.app795559.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.OrderMode getPlaylistMode()
    {
        Playlist.OrderMode playlistMode = Playlist.OrderMode.SEQUENTIAL;
        if (playlistMode == null)
        {
			if (playlist != null)
			{
				return playlist.orderMode;
			}
			if (audioService != null)
			{
				return audioService.getOrderMode();
			}
			playlistMode = Playlist.OrderMode.SEQUENTIAL;
		}
        return playlistMode;
    }

    /**
     * Records where the list is scrolled and, when there is a list, its playback state name and
     * current index. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
     * visible, and that case is stored as 0.
     */
    private void saveListState()
    {
		if (layoutManager == null)
		{
			return;
		}

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
		{
			index = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null)
		{
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
		{
			return;
		}

		editor.putInt("listIndex", index);

		if (playlist != null)
		{
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		editor.commit();
    }

	/**
	 * The gate used by the receiver, the buttons and the UI refresh: true only when bound to a
	 * service whose list isSameAs this screen's list.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Handles the control bar buttons. Play hands the service this list and starts it at the
	 * list's current index, or 0 without a list. Pause and stop only send the matching service
	 * action.
	 */
	@Override
	public void onClick(View view)
	{ 		
		if (view == null) return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{ 
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}			
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} 
		else if (id == R.id.prev)
		{
			// If the service is playing this list, the service changes track. Otherwise only this
			// list's cursor moves back and the rows are redrawn so the activated row follows;
			// nothing starts playing.
			if (isCurrentPlaylistPlaying())
			{
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
 			else if (playlist != null)
 			{
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
 			}
 			else
 			{
 				Toast.makeText(Radio231894.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
 			}
		}
		else if (id == R.id.next)
		{
			// Same split as previous: the service advances when it owns this list, otherwise the
			// cursor moves locally with a manual advance reason.
			if (isCurrentPlaylistPlaying())
			{
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(Radio231894.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getPlaylistMode() == Playlist.OrderMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			switch (repeatMode)
			{
				case OFF:
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	} 

    /**
     * The service gets the mode even when it is playing another list. The mode is then stored
     * under "REPEAT_MODE" and the message is toasted if not empty; the options menu passes null to
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		
        SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
    }

    /**
     * The mode goes to this list and also to whatever list the service currently holds, which may
     * belong to another screen. It is then stored under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.OrderMode orderMode, String message)
    {
		if (playlist != null)
		{
			playlist.orderMode = orderMode;
		}

		Playlist now = null;
		if (audioService != null)
		{
			now = audioService.getPlaylist();
		}

		if (now != null)
		{
			now.orderMode = orderMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", orderMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
    }

    private View trackInfoView;
	int trackInfoScrollY;

    /**
     * Receives a track info lookup result, possibly from a worker thread, so the UI work is posted
     * to the handler. That work closes progress dialog 3, builds the title and the station status
     * text, resets the scroll, and opens dialog 2, whose onPrepareDialog copies these fields into
     * the views. pendingTask and pendingItem are cleared first because the lookup is finished.
     */
    private void fetchTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
		pendingTask = null;
		pendingItem = null;

        if (handler == null) return;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(3);

                String shoutcast = "";

                // Without data only the item title is shown, and the empty status text hides that
                // whole section of the dialog.
                if (info == null || info == TrackInfo2.empty())
                {
                    trackTitle = item.title;
                    shoutcast = "";
                }
                else
                {
                    String crLf = System.getProperty("line.separator");

                    trackTitle = item.title;
					// Example: title "Jazz FM" and song "Tune" give "Jazz FM", two line
					// separators, then "Tune".
					if (info.getSongTitle().length() > 0)
					{
						trackTitle += crLf + crLf + info.getSongTitle();
					}

                    // Show status
                    shoutcast += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcast += crLf;
                    {
                        shoutcast += getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                    }
                    shoutcast += crLf;
                    shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                    shoutcast += crLf;
                    shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                    shoutcast += crLf;
                    shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                }

                trackShoutcast = shoutcast;
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;

                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);

                isNewTrack(item.uri);
            }
        });
    }

    static void access$3100(Radio231894 activity, AudioItem item, TrackInfo2 info)
    {
        activity.fetchTrackInfo(item, info);
    }

    static int access$5000(Radio231894 activity)
    {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem access$5300(Radio231894 activity)
    {
        activity.pendingItem = null;
        return null;
    }

    static TrackInfoTask access$5500(Radio231894 activity)
    {
        activity.pendingTask = null;
        return null;
    }

    /**
     * False for a null uri. Otherwise true unless the uri equals lastFailedHtml. A live stream
     * whose uri matches goes straight to an empty result instead of being queried.
     */
    private boolean isNewTrack(String url)
    {
        return url != null && !url.equals(lastFailedHtml);
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs each time a managed dialog is shown. Case 2 fills the info views, case 3 starts the
		// lookup that will later lead to case 2.
		super.onPrepareDialog(id, dialog);

        switch (id)
		{
			case 2:
			{
				// Needs trackInfoView, which only onCreateDialog(2) inflates.
				if (showingTrackInfo && trackInfoView != null)
				{
					View v;
					TextView t;

                    v = trackInfoView.findViewById(R.id.title_text);
                    if (v != null)
                    {
                        t = (TextView) v;
                        t.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                    }

					// Artist, album, year, status and description all follow one pattern: heading,
					// divider line and text are shown together when the value is non-empty, and
					// all three are set GONE otherwise, so empty sections leave no gap.
					v = trackInfoView.findViewById(R.id.artist_heading);
					View lv = trackInfoView.findViewById(R.id.artist_line);
					t = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0)
					{
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (t != null)
						{
							t.setText(trackArtist);
							t.setVisibility(View.VISIBLE);
						}
					}
					else
					{
                        if (v != null) v.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
					}

					v = trackInfoView.findViewById(R.id.album_heading);
					lv = trackInfoView.findViewById(R.id.album_line);
					t = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0)
					{
                        if (v != null) v.setVisibility(View.VISIBLE);
                        if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (t != null)
						{
							t.setText(trackAlbum);
							t.setVisibility(View.VISIBLE);
						}
					}
					else
					{
                        if (v != null) v.setVisibility(View.GONE);
                        if (lv != null) lv.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
					}

                    v = trackInfoView.findViewById(R.id.year_heading);
					lv = trackInfoView.findViewById(R.id.year_line);
					t = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (v != null) v.setVisibility(View.VISIBLE);
						if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (t != null)
                        {
                            t.setText(trackYear);
                            t.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null) v.setVisibility(View.GONE);
						if (lv != null) lv.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
                    }

					v = trackInfoView.findViewById(R.id.shoutcast_heading);
					lv = trackInfoView.findViewById(R.id.shoutcast_line);
					t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0)
					{
                        if (v != null) v.setVisibility(View.VISIBLE);
						if (lv != null) lv.setVisibility(View.VISIBLE);
                        if (t != null)
						{
							t.setText(trackShoutcast);
							t.setVisibility(View.VISIBLE);
						}
					}
					else
					{
                        if (v != null) v.setVisibility(View.GONE);
						if (lv != null) lv.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
					}

					v = trackInfoView.findViewById(R.id.description_heading);
					lv = trackInfoView.findViewById(R.id.description_line);
					t = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0)
					{
                        if (v != null) v.setVisibility(View.VISIBLE);
						if (lv != null) lv.setVisibility(View.VISIBLE);
						if (t != null)
						{
							t.setText(trackDescription);
							t.setVisibility(View.VISIBLE);

                            // Posted so it runs after layout, when the scroll view knows its
                            // content height. trackInfoScrollY is 0 for a fresh lookup and the
                            // saved offset after a restart.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
						}
					}
					else
					{
                        if (v != null) v.setVisibility(View.GONE);
						if (lv != null) lv.setVisibility(View.GONE);
                        if (t != null) t.setVisibility(View.GONE);
					}
				}

				break;
			}

			case 3:
			{
				// The item chosen from the context menu, or the one restored from the saved state
				// under "GettingTrackInfo".
				final AudioItem item = pendingItem;
                if (item == null)
                {
                    if (handler != null) { handler.post(new Radio231894Closure18(this)); }
                    break;
                }

				// Live streams are only queried when isNewTrack says the uri is new; otherwise the
				// dialog opens at once with the title and description.
				if (item.type.isLiveStream())
				{
                    if (isNewTrack(item.uri))
                    {
						pendingItem = (item);
                        Radio231894Closure15 callback = new Radio231894Closure15(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else
                    {
                        fetchTrackInfo(item, TrackInfo2.empty());
                    }
				}
				else
				{
					// Non-stream items always start a lookup: assets read their file descriptor,
					// anything else is read from its uri.
					pendingItem = (item);

					Radio231894Closure16 callback = new Radio231894Closure16(this, item);

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try
						{
							String name = item.uri;
							
							// Asset paths are relative to the playlist folder. Example: folder "a"
							// and uri "b.mp3" open "a/b.mp3", and an empty folder leaves "b.mp3".
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
							{
								name = folder + "/" + name;
							}

							task.execute(new AssetFileDescriptor[] {getAssets().openFd(name)});
						}
						catch (IOException e)
						{
							// A missing asset ends the lookup, so the pending fields are cleared
							// before the closure is posted with the item.
							e.printStackTrace();

							pendingTask = (null);
							pendingItem = (null);

							if (handler != null) { handler.post(new Radio231894Closure17(this, item)); }
						}
					}
					else
					{
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(new String[] {item.uri});
					}
				}
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 inflates a new trackInfoView each time it is created, and both OK and cancel
		// clear showingTrackInfo so it is not restored later.
		switch (id)
		{
			case 2:
			{
        		LayoutInflater inflater = LayoutInflater.from(Radio231894.this);
        		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
	        	return new android.support.v7.app.AlertDialog.Builder(Radio231894.this)
	    		.setTitle(R.string.track_info_dialog_title)
	    		.setView(trackInfoView)
	    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
					public final void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
	    		})
	    		.setOnCancelListener(new DialogInterface.OnCancelListener()
	    		{
	    			@Override
					public final void onCancel(DialogInterface dialog)
	    			{
	    				showingTrackInfo = false;
	    			}
	    		})
	    		.create();
			}

			case 3:
			{
				// An indeterminate progress dialog shown while the lookup runs.
				ProgressDialog dialog = new ProgressDialog(Radio231894.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the running task and drops the dialog, so the next
						// showDialog(3) creates a new one and onPrepareDialog starts a fresh
						// lookup.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
                });
                return dialog;
			}

			default: return super.onCreateDialog(id);
		}
	}

	private AudioServiceReceiver audioReceiver;

	/**
	 * Mirrors service broadcasts in the control bar, but only while the service holds this
	 * station's list, because broadcasts about other lists must leave this screen alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
			if (!isCurrentPlaylist)
			{
				return;
			}

			if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState)
				{
					// A track is being prepared: the service's text is shown, the pause button
					// appears, blinking stops, and the time resets to zero.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayControls(true);

						if (blinkController != null && timeView != null)
						{
							blinkController.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");

						break;
					}

					// On stop the play button returns and blinking ends. Text set earlier is
					// cleared unless it is the no-track placeholder, for example an error message
					// set by the ERROR branch.
					case Stopped:
					{
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");

						updatePlayControls(false);

						if (blinkController != null && timeView != null)
						{
							blinkController.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						// If we're displaying text that was set, clear it
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}

						break;
					}

					case Playing:
					{
						// Also restarts the once-a-second progress updater while the service
						// reports playing.
						refreshPlaybackUi();
						updatePlayControls(true);

						if (blinkController != null && timeView!= null)
						{
							blinkController.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					// A pause keeps the time visible but blinking, and shows the play button.
					case Paused:
					{
						updatePlayControls(false);

						if (blinkController != null)
						{
							blinkController.start();
						}

						break;
					}

					default: break;
				}

				// Redrawn for every state change, so each row's activated mark follows the
				// service's current index.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			// The position goes to both the seek bar and the time text, formatted by
			// TimeFormat.format; without a seek bar only the text changes.
			if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String string = TimeFormat.format(position);
					setTimeText(string);
				}
				else
				{
					int position = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
					String string = TimeFormat.format(position);
					setTimeText(string);
				}

				return;
			}

			if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track placeholder. While the service is stopped and
				// the title shows anything else, the new text is blanked, so a stopped player does
				// not show a track name.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null)
					{
						if (!statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}

				setTrackTitle(text);
				return;
			}

			if ("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(action))
			{
				return;
			}

	        // The error message takes the title slot, and statusText records it, so the next
	        // Stopped broadcast clears it.
	        if ("net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		Radio231894 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object... params)
		{
			boolean changed = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null)
			{
				boolean storageAvailable = FileUtils.isExternalStorageAvailable();
				boolean storageWritable = FileUtils.isExternalStorageWritable();

				// Update keep/state to match the cached file, and state to match playback
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					
					AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;

						boolean itemMatches = item.isSameAs(serviceItem);

						if (activity.cacheService.isTracked(uri))
						{
							CacheItem ci = activity.cacheService.getItem(uri);
							if (ci.cached)
							{
								if (!(storageAvailable &&
									activity.cacheFileExists(ci.fileName)))
								{
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED)
							{
								if ((storageAvailable &&
									activity.cacheFileExists(ci.fileName)))
								{
									activity.cacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							CacheItem.CacheState state = ci.state;
							if (storageWritable && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.download(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
								&& (!samePlaylist || !itemMatches))
							{
								activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						if (samePlaylist && itemMatches)
						{
							if (activity.audioService.isPlaying())
							{
								activity.cacheService.setItemState(uri, activity.audioService.isStreaming()
									? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						String uri = item.uri;

						if (activity.cacheService.isTracked(uri))
						{
							CacheItem ci = activity.cacheService.getItem(uri);
							if (ci.cached)
							{
								if (storageAvailable &&
									activity.cacheFileExists(ci.fileName))
								{
									continue;
								}
								activity.cacheService.setItemFlag(uri, false);
							}
							else
							{
								if (ci.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}

								if ((storageAvailable &&
									activity.cacheFileExists(ci.fileName)))
								{
									activity.cacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object results)
		{
			Boolean changed = (Boolean) results;
			if (isCancelled()) return;
			if (changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); 
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	private CacheSyncTask cacheTask;

	/**
	 * Views are looked up lazily and cached. onStop drops titleView and seekBar, and playTrackAt
	 * drops titleView, so later calls look them up again in the current layout.
	 */
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The last text given to setTrackTitle. It is compared against the no-track placeholder and
     * kept in the saved state under "StatusText".
     */
    private String statusText;

    private void setTimeText(String s)
	{
        if (timeView == null)
        {
            timeView = (TextView) Radio231894.this.findViewById(R.id.time_current);
        }

        if (timeView != null)
        {
            timeView.setText(s);
        }
    }

	private void setTrackTitle(String s)
	{
        // Remember the text we're showing. This needs to be cleared when the track stops,
        // unless it's "No track selected" or some such
        statusText = s;

		if (titleView == null)
		{
            titleView = (TextView) Radio231894.this.findViewById(R.id.track_title);
		}

        if (titleView != null)
        {
            titleView.setText(s);
        }
	}

    /**
     * A true argument counts only when the service holds this list. Example: the service plays
     * another station's list, so the play button stays visible here. When both buttons are found,
     * exactly one of play and pause is visible.
     */
    private void updatePlayControls(boolean playing)
    { 
        if (playing)
        {
            if (isCurrentPlaylistPlaying())
            {
                playing = true;
            }
            else
            {
                playing = false;
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) Radio231894.this.findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) Radio231894.this.findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
	
	/**
	 * Updates the time text, and the seek bar when one exists, from the service position. A
	 * position of -1 means nothing has played yet and shows "0:00". It schedules itself again
	 * after 1000 ms only while the service is playing, so the loop ends on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						seekBar.setProgress(position);

						String string = TimeFormat.format(position);
						setTimeText(string);
					}
					else
					{
						// Reset progress bar to start when track is not yet playing
						seekBar.setProgress(position);

						String string = "0:00";
						setTimeText(string);
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						String string = TimeFormat.format(position);
						setTimeText(string);
					}
					else
					{
						String string = "0:00";
						setTimeText(string);
					}

					if (audioService.isPlaying())
					{
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * Does nothing unless the service is bound and holds this list. With a current track the time
     * is shown and, while playing, the progress updater is scheduled. The service's text is used
     * only when titleView is null, meaning the title view was dropped by playTrackAt or onStop.
     */
    private void refreshPlaybackUi()
    {
        if (audioService == null) return;

        boolean isCurrentPlaylist = isCurrentPlaylistPlaying();

        if (isCurrentPlaylist)
        {
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack)
            {
                // Show the service's current title if the title view wasn't ready
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String string = position != -1 ? TimeFormat.format(position) : "0:00";
                setTimeText(string);

                if (audioService.isPlaying())
                {
                    if (timeView != null) timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                String string = "0:00";
                setTimeText(string);
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Checks in order: external storage mounted, list present, index valid, not a live stream, and
     * for the ringtone type a phone radio. Each failure ends with a toast. Only then does
     * SetRingtoneService get the item, the playlist folder, which it needs for relative asset
     * uris, and the type.
     */
    private void setRingtoneFor(int position, int type)
    { 
		String state = Environment.getExternalStorageState();
        if (!(Environment.MEDIA_MOUNTED.equals(state)))
        {
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
			Toast.makeText(Radio231894.this, message, Toast.LENGTH_LONG).show();
    		return;
        }

		if (playlist == null)
		{
			Toast.makeText(Radio231894.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null; 
		if (item == null)
		{
			Toast.makeText(Radio231894.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(Radio231894.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Notification and alarm sounds are allowed on devices without telephony; only the
		// ringtone type needs it.
		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(Radio231894.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

        // Start the ringtone service
        Intent intent = new Intent(Radio231894.this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * The index is set first, so the adapter's activated row moves even when playback cannot
     * start. The item comes from the adapter, and a missing adapter or an out-of-range position
     * stops here.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

	    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item == null) return;
        
		if (audioService != null)
		{
			audioService.setPlaylist(this.playlist);
			audioService.playerType = 3;
			audioService.setCachingEnabled(false);

			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", position);
			startService(service);

            // Clearing titleView makes refreshPlaybackUi fetch the new track's text from the
            // service.
            titleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				// When not bound, binds with the same play intent; onServiceConnected then
				// refreshes the controls.
				bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
    }

	/**
	 * The group id carries the action and the item id carries the row position;
	 * onContextItemSelected decodes both. Track info needs a real item, and the ringtone entry
	 * also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int viewId)
	{
		if (playlist == null || !playlist.isValidIndex(viewId))
		{
			return;
		}

		AudioItem item = playlist.getItem(viewId);

		if (item != null)
		{
			menu.setHeaderTitle(item.title); 
			menu.add(6, viewId, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title); 
		}

		if (ringtoneAllowed && hasPhoneService())
		{
			menu.add(1, viewId, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed)
		{
			menu.add(2, viewId, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed)
		{
			menu.add(3, viewId, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
		{
			menu.add(4, viewId, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// itemId is the row position set by onCreateItemContextMenu and groupId picks the action.
		// An item id of -1 did not come from that menu, so super handles it.
		int itemId = item.getItemId();
		int groupId = item.getGroupId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		switch (groupId)
		{
			case 1:
			{
				// Sounds need write-settings access first. With it, the storage step runs now;
				// without it, the settings screen is opened and onActivityResult resumes with the
				// same action and row.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(1, itemId);
					}
					else
					{
						requestWriteSettingsPermission(1, itemId);
					}
					
					return true;
				} 
				break;
			}

			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, itemId);
					}
					else
					{
						requestWriteSettingsPermission(2, itemId);
					}
					
					return true;
				} 
				break;
			}

			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, itemId);
					}
					else
					{
						requestWriteSettingsPermission(3, itemId);
					}
					
					return true;
				} 
				break;
			}

			case 4:
			{
				String message = null;

				if (shareAllowed)
				{
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);
						if (track != null)
						{
							// The listening_to format wraps the track text. When the result is
							// empty, the app name from listenerId is shared instead.
							message = buildNowPlayingText(track); 
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, AppInfo.getAppName(this, listenerId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(Radio231894.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Radio231894.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			}

			case 6:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						// Dialog 3's prepare step reads pendingItem, so it must be set before
						// showDialog.
						pendingItem = (audioItem);
						showDialog(3);
					}
				}

				return true;
			}

            case 13:
            {
                // Needs the bound cache service; without it the case falls through to the shared
                // return below.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }

            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        // Only downloadable items that are not live streams are fetched. The bound
                        // cache service is used when present, otherwise a DOWNLOAD intent starts
                        // AudioCacheService with autoplay off.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            String url = audioItem.uri;

                            if (cacheService != null)
                            {
                                cacheService.download(url);
                                return true;
                            }
                            else
                            {
                                Context context = getApplicationContext();
                                final Intent intent1 = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null,
                                    context, AudioCacheService.class);
								intent1.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", url);
                                intent1.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);

    							startService(intent1);
    							return true;
                            }
                        }
                    }
                }
                break;
            }

            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Download then play: a play intent for this row and list is wrapped
                            // in a PendingIntent and handed to the cache download. Separate
                            // request codes keep the play and load PendingIntents distinct,
                            // because Android reuses a PendingIntent whose request code and intent
                            // match an existing one.
                            int playRequestCode = RequestCodes.next();
                            Playlist playlist1 = playlist;
							String title = audioItem.title;

                            Intent playIntent = new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                            if (playlist1 != null)
							{
								playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID", playlist1.id);
							}
							playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX", Radio231894_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", title);
							}

							// The nested load intent travels inside the play intent, so the
							// receiver of the play request can reload this station's saved list.
							Intent intent2 = Radio231894_PlaylistManager.createLoadIntent(this, "Radio231894_playlist.json");

						    int loadRequestCode = RequestCodes.next();
						    PendingIntent loadIntent = PendingIntent.getService(Radio231894.this, loadRequestCode, intent2, 0);

						    playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                            PendingIntent pending = PendingIntent.getService(Radio231894.this, playRequestCode, playIntent, 0);
                            if (pending != null)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadWithOptions(audioItem.uri, false, true, pending);
                                }
                                else
                                {
									Context context = getApplicationContext();
                                    final Intent intent1 = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null,
										context, AudioCacheService.class);
									intent1.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioItem.uri);
									intent1.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
									intent1.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", pending);

									startService(intent1);
                                }
                            }
                            else
                            {
                                Toast.makeText(Radio231894.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

							getEventName();
							getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;
            }

            case 14:
            case 15:
            {
				// Both group ids simply play the row; the shared ending below then returns true.
				playTrackAt(itemId);
				break;
            }
			case 16:
			{
				// Pause acts only when the service plays this list and the row is its current
				// track; any other row does nothing.
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
						Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(service);
						return true;
					}
				}
				break;
			}

			case 17:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
						Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(service);
						return true;
					}
				}
				break;
			}

			case 18:
			{
				if (audioService != null && playlist != null)
				{
					// On the current track of this list, playback is reset and the cached progress
					// goes to 0. On any other row only the cached progress is reset, and only when
					// the cache service is bound.
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
						audioService.resetPlayback();

						changed = true;

						if (cacheService != null) { cacheService.setProgress(playlist.getItemUrl(itemId), 0); }
					}
					else if (cacheService != null)
					{
						changed = true;
						cacheService.setProgress(playlist.getItemUrl(itemId), 0);
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						// Removes the cached copy through the bound cache service, or through a
						// DELETE intent when it is not bound.
						if (cacheService != null)
						{
							cacheService.delete(audioItem.uri);
							return true;
						}
						else
						{
							Context context = getApplicationContext();
                            intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DELETE", null,
                                context, AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioItem.uri);

							startService(intent);
							return true;
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Cases that break out of the switch, whether they acted or not, reach here and report the
		// item as handled.
		getEventName();
		getActivityTitleForAnalytics();

    	return true;
	}

	/**
	 * From Android 6.0 (API 23) writing system settings needs explicit user consent, which
	 * Settings.System.canWrite reports; earlier versions grant it at install.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(Radio231894.this);
		}
		else
		{
			return true;
		}
	}

	/**
	 * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Checks whether the cache service holds a file for the given cache path
	private boolean cacheFileExists(String path)
	{
		// False without a bound cache service or with an empty path; otherwise the path is
		// resolved by the cache service and checked on disk.
		return cacheService != null && path != null && path.length() > 0
			&& new File(cacheService.getFilePath(path)).exists();
	}

	private String ringtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			// Only the three RingtoneManager types used by this screen are valid; any other value
			// throws.
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * First step of the sound flow when write-settings access is missing. The action and row are
	 * stored before the dialog, because OK opens the system settings screen for this package, and
	 * the result comes back to onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(final int permissionKey, final int groupId)
	{
		pendingPermissionRequest = permissionKey;
		pendingPermissionType = groupId;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
							startActivityForResult(intent, 50);
							break;
						}

						case Dialog.BUTTON_NEGATIVE:
						default:
						{
							pendingPermissionRequest = -1;
							pendingPermissionType = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The settings screen's result code says nothing about the grant, so canWrite is checked
		// again. When granted, the stored action and row continue to the storage permission step;
		// otherwise the request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1)
				{
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One Toast is reused, so a new message replaces the shown text instead of queueing another
	 * toast behind it.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

    /**
     * Hands the current list to the manager through its static slot and asks it to write the JSON
     * file. The PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylistAsync()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231894.PlaylistManager.action.SAVE", null,
			this, Radio231894_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231894_playlist.json");
		Radio231894_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

    @Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
    }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isReachable(this, "material");
	}

    /**
     * Order matters: the controls stub is inflated before its buttons are looked up, and the saved
     * state is read before deciding how to load. Then the list is either requested from the
     * manager or built from resources, and finally the volume stream, ad banner, rotation and
     * colors are set.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio231894_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 leaves the inflated root with the id from its own layout.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
 
        if (playButton == null) playButton = (ImageButton) Radio231894.this.findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) Radio231894.this.findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton) Radio231894.this.findViewById(R.id.stop);
        if (stopButton != null) { stopButton.setOnClickListener(this); }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (listenerId == -1)
        {
            listenerId = AppInfo.getAppNameResId(this);
        }

        boolean restoreTrackInfo = false;
        if (savedInstanceState != null)
        {
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfo;
            lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup cut short by recreation counts as shown info, which affects the load max
            // age below.
            if (pendingItem != null) restoreTrackInfo = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text without waiting for a service broadcast.
            if (statusText != null) setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent launchIntent = getIntent();
		if (launchIntent != null)
        {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

		// If the manager is already loading, for example after a rotation, no second request is
		// sent; its broadcast will still reach the receiver registered in onStart.
		if (!Radio231894_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio231894_track_types, R.array.Radio231894_track_files);

			if (playlistExpandable)
			{
				refreshVisible = true;

				long maxAge = 0;
				// A max age of zero is passed when track info is shown or being restored;
				// otherwise a copy up to a day old is acceptable.
				if (!showingTrackInfo && !restoreTrackInfo)
				{
					maxAge = DateUtils.DAY_IN_MILLIS;
				}

				startPlaylistLoad(maxAge);
			}
			else
			{
				// Not expandable: the list is built synchronously from the four resource arrays
				// and shown at once, without a broadcast.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				String cacheKey = "Radio231894/radio_playlist_795559_260045_231894";
				builder.folder = cacheKey;

				Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder = builder.withResources(this,
					R.array.Radio231894_track_files,
					R.array.Radio231894_track_titles,
					R.array.Radio231894_track_descriptions,
					R.array.Radio231894_track_types);

				builder.expandMode = expandMode;
				builder.orderMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;

				builder.id = this.getClass().getName();

				playlist = builder.build();

				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
            {
				// Only a fresh start recomputes expandability; after recreation the saved value is
				// kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio231894_track_types, R.array.Radio231894_track_files);
                refreshVisible = playlistExpandable;
            }

            // Shows the refresh progress again for an expand still running when the activity was
            // recreated.
            if (Radio231894_PlaylistManager.isExpanding(this))
            {
    			updateRefreshAction();
            }
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) rotation = display.getRotation();

		// -1 asks applyThemeColors to take the color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Gives the service a newly loaded list while keeping its place. If the service list differs
	 * by matches but isSameAs the new list, the current index moves over. Example: the service
	 * index 4 no longer points at its current item, the item is found at 2 in the new list, so
	 * index 2 is set. A list that is not the same returns without changes, and a service with no
	 * list receives the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null) return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();
			if (!servicePlaylist.matches((Object) playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
				{
					return;
				}

				int index = servicePlaylist.getCurrentIndex();
				// The service index is kept only when it points at the item actually playing;
				// otherwise the item is looked up in the new list, first as an item and then by
				// uri.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						index = newPlaylist.indexOf(current);
						if (index == -1)
						{
							index = newPlaylist.indexOfUri(current.uri);
						}
					}
					else
					{
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}

			// Copying the state lets the adapter and saveListState report what the service is
			// doing.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            // Adopts a loaded list: the repeat and order modes are reset, the list is synced with
            // the service, shown and saved back, and given to the service when that service is
            // empty or was on this list. The paused blink is restarted as on connect.
            if ("net.mivorio.dev260045.app795559.Radio231894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                Playlist playlist1 = playlist;
                Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

				// Decided before the list is replaced, because it compares against the previous
				// list.
				boolean usePlaylist = audioService != null && (servicePlaylist == null
					|| servicePlaylist.isSameAs(playlist1));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.OrderMode orderMode = getPlaylistMode();

				Playlist loaded = Radio231894_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.orderMode = orderMode;
					syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylistAsync();

                    if (usePlaylist)
                    {
	    				audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkController != null) blinkController.start();
                            }
                        }
                    }
				}
				return;
			}
            
            if ("net.mivorio.dev260045.app795559.Radio231894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy, so the list is rebuilt from resources.
				startPlaylistExpand();
				return;
			}

			// Same adoption as a load, without the save, since the expand request asked the
			// manager to save afterwards. The refresh progress is hidden whether or not a list
			// arrived.
			if ("net.mivorio.dev260045.app795559.Radio231894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                Playlist playlist1 = playlist;
                Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

				boolean usePlaylist = audioService != null && (servicePlaylist == null
					|| servicePlaylist.isSameAs(playlist1));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				Playlist.OrderMode orderMode = getPlaylistMode();

				Playlist expanded = Radio231894_PlaylistManager.getCurrentPlaylist();

                if (expanded != null)
                {
					playlist = expanded;
                    playlist.repeatMode = repeatMode;
					playlist.orderMode = orderMode;
					syncServicePlaylist(playlist);

					refreshList();

                    if (usePlaylist)
                    {
	    				audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                    }
				}

				hideRefreshAction();
				return;
			}

			if ("net.mivorio.dev260045.app795559.Radio231894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}
                
            if ("net.mivorio.dev260045.app795559.Radio231894.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusCode = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status)
                    {
                        // Only an expand failure needs handling here, to stop the refresh
                        // progress; load and save errors change nothing on screen.
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            return;
                        }

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default: break;
                    }
                }
            }
		}
	}

	/**
	 * Back from the stopped state: depending on the manager's stored status, an expanded list is
	 * expanded again and a saved list is reloaded with a one-day max age. Other statuses leave the
	 * list as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Radio231894_PlaylistManager.loadStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds only when neither bound nor already binding. The three receivers are created and
	 * registered only when absent, so repeated starts do not register duplicates.
	 * refreshPlaybackUi does nothing until the service is bound.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true; 
			Intent intent = new Intent("net.mivorio.dev260045.app795559.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

        if (audioReceiver == null) 
        {
	        IntentFilter filter;

	        filter = new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED");
	        filter.addAction("net.mivorio.dev260045.app795559.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) { broadcastManager.registerReceiver(audioReceiver, filter); }
        }

		if (ringtoneReceiver == null)
        {
	        IntentFilter filter;

	        filter = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) { broadcastManager.registerReceiver(ringtoneReceiver, filter); }
        }

		if (playlistReceiver == null)
		{
	        IntentFilter filter;

	        filter = new IntentFilter("net.mivorio.dev260045.app795559.Radio231894.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("net.mivorio.dev260045.app795559.Radio231894.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) { broadcastManager.registerReceiver(playlistReceiver, filter); }
		}

        refreshPlaybackUi();
	}

	@Override
	protected void onDestroy()
	{
		// A lookup still running is cancelled so its result does not reach a destroyed activity.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves an expandable list unless the manager is already saving, then releases everything
	 * onStart acquired. Cached views and the refresh state are dropped so the next start begins
	 * clean.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

        if (playlistExpandable)
        {
			if (!Radio231894_PlaylistManager.isSaving(this))
			{
				savePlaylistAsync();
			}
        }

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			// serviceBinding is cleared together with serviceBound, so the next onStart binds
			// again.
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

        saveListState();
        retainedInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
        retainedInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys must match the ones onCreate reads. The dialog's scroll offset is read from the
	 * live view so the restored dialog opens at the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{ 
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastFailedHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		View scroll;
		if (showingTrackInfo && trackInfoView != null)
		{
			scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null)
			{
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
	
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshVisible); 
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	} 

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share entry is forced onto the toolbar with its icon, or removed when sharing is
		// hidden.
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh entry exists only for expandable lists. An expand started before the menu
		// existed is shown now.
		if (refreshVisible)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) updateRefreshAction();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Expands the refresh entry's action view while an expand runs. Without a menu the request is
     * remembered in refreshPending and replayed by onCreateOptionsMenu.
     */
    private void updateRefreshAction()
    {
        if (refreshItem != null)
        {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{ 
		boolean handled = false; 
        switch (item.getItemId())
        {
			case R.id.goto_current_track:
			{
				handled = true;

				Toast.makeText(Radio231894.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}

			case R.id.refresh:
			{
				handled = true;

                // The scroll position is saved first so refreshList can restore it when
                // PLAYLIST_EXPANDED arrives.
                saveListState();
				startPlaylistExpand();

				getEventName();
				getActivityTitleForAnalytics();

				break;
			}

            case R.id.share:
            {
                // With a track in the service, the text is its now-playing text plus a shareable
                // uri. Example: "Listening to Song" and uri "u" give "Listening to Song u".
                // Otherwise the list's current item is formatted, and an empty result falls back
                // to the app name.
                boolean playing = audioService != null && audioService.hasTrack();
                String text = null;
                if (playing)
                {
                    String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, title);
						}
					}

                    AudioItem item2 = audioService.getCurrentItem(); 
                    if (item2 != null)
                    {
                        if (item2.hasShareableUri())
						{
							String url = item2.uri;
							if (text == null || text.length() == 0)
							{
								text = "";
							}
							else
							{
								text += " ";
							}

							text += url;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
					text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text == null || text.length() == 0)
                {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, listenerId));
                }

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

                handled = true;
				break;
            }

			case R.id.shuffle_mode_off:
			{
				// Turn shuffle off
				setShuffleMode(Playlist.OrderMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				// Turn shuffle on
				setShuffleMode(Playlist.OrderMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					// Turn repeat off
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					// Repeat current track only
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					// Repeat playlist
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}

				handled = true;
				break;
			}
        }

		// Returns true for handled items, and for others only when super handles them.
		if (!handled)
		{
			if (!super.onOptionsItemSelected(item))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * A -1 color means use the text color of the toolbar theme, or the default when the theme
	 * attribute is missing. Any other value, such as the palette's contrast color, is used as
	 * given. The controls' icons and texts are tinted with it.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		else
		{
			toolbarThemeColor = color;
		}

		toolbarTextColor = toolbarThemeColor;
		int toolbarTheme2 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme2 != 0) toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme2), toolbarThemeColor);

		ImageView img;
		TextView txt;

		img = (ImageView) findViewById(R.id.play);
		if (img != null) img.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

		img = (ImageView) findViewById(R.id.pause);
		if (img != null) img.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);

		txt = (TextView) findViewById(R.id.track_title);
		if (txt != null) txt.setTextColor(toolbarThemeColor);

		txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) txt.setTextColor(toolbarThemeColor);

		img = (ImageView) findViewById(R.id.stop);
		if (img != null) img.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				return;
			}

			if ("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR".equals(action))
			{
				return;
			}
		}
	}

    @Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    @Override
	protected String getActivityTitleForAnalytics()
	{
        return getString(R.string.Radio231894_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes equal the actions 1 to 3 from requestRingtonePermission. A grant sets the
		// sound for the stored row; denial or any code lands on the clearing below.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cleared in every case, so a denied prompt cannot leave a stale action for a later
		// settings result.
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int darkMutedColor, int contrastColor)
	{
		// -1 means no color was extracted, so the bar keeps its background; the text and icon
		// colors are still applied with contrastColor.
		if (darkMutedColor != -1)
		{
			toolbarColor = darkMutedColor;

			LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
			if (bar != null) bar.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(contrastColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
