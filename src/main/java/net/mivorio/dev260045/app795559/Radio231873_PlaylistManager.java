/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued LOAD,
 * EXPAND or SAVE intent at a time, and reports each outcome to in-app receivers through
 * LocalBroadcastManager. CANCEL is handled earlier, in onStartCommand on the main thread, by
 * flagging the loader and expander that the worker is using. The static currentPlaylist is shared
 * across service instances: LOAD and EXPAND set it, and EXPAND and SAVE read it. Each status
 * change is written to SharedPreferences, so other components can query progress through the
 * static getters without binding to the service.
 */
package net.mivorio.dev260045.app795559;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio231873_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel running work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by CANCEL. It is checked after a load finishes and before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a single service instance; it is also exposed through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Live copy of the status; setStatus also persists it, and broadcastError sends its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	
    /**
     * Prefix for action and broadcast names; with its trailing dot removed it is also the
     * SharedPreferences file name used by setStatus and getStatus.
     */
    public static String getActionPrefix()
    {
    	return "net.mivorio.dev260045.app795559.Radio231873.PlaylistManager.";
    }

    public Radio231873_PlaylistManager()
	{
		super("Radio231873_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
    	super.onCreate();
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect at once rather
     * than waiting behind the work it cancels; the CANCEL intent is still queued, but no branch in
     * onHandleIntent matches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
		{
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				stopSelf();
			}   			
		}

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
    	// The loader is not cancelled while SAVING, so a save in progress is left to finish.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
	    	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    		playlistExpander.cancel();

    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs;

				// Defaults to 24 hours when the extra is absent; createLoadIntent passes 0, which
				// turns the age check in loadPlaylist off.
				maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L); // 86400000 = 24 hours in milliseconds

				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation can come from the flag or from either worker's own state, and
					// it is reported as an ERROR broadcast carrying CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// The playlist is non-null only when the status is FRESH; otherwise
						// NOT_LOADED carries the status, such as STALE or NOT_FOUND, so receivers
						// can tell the cases apart.
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent localIntent = new Intent();
								localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so a receiver that calls
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								localIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", filename);
								localIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								localBroadcastManager.sendBroadcast(localIntent);
							}
						}
						else
						{
							Intent localIntent = new Intent();
							localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS", status.name());
							localIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", filename);
							localBroadcastManager.sendBroadcast(localIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
				// the source part way through an expansion.
				final Playlist p = currentPlaylist;

				String playlistId = null;

				// Callers must supply all four array ids; an id left at 0 makes getStringArray
				// throw Resources.NotFoundException.
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;

				final boolean saveAfterExpanding;

				if (p != null)
				{
					playlistId = p.id;

					filesResId = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename passes this test, but
					// savePlaylist then rejects it and reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
				}
				else
				{
					if (p != null)
					{
						final Resources r = getResources();
						if (r != null)
						{
							// Kept in the field so CANCEL or onDestroy can call cancel() while
							// expand runs; folder and mode settings are copied from the source
							// playlist.
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.name);
							if (playlistExpander != null)
							{
								final String files[] = r.getStringArray(filesResId);
								final String titles[] = r.getStringArray(titlesResId);
								final String descriptions[] = r.getStringArray(descriptionsResId);
								final String trackTypes[] = r.getStringArray(trackTypesResId);

								playlistExpander.folder = p.folder;
								playlistExpander.expandMode = p.expandMode;
								playlistExpander.orderMode = p.orderMode;
								playlistExpander.repeatMode = p.repeatMode;

								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Checked after expand returns, because cancellation may arrive while it is
				// running.
				if ((playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(p);

						// Broadcast the PLAYLIST_EXPANDED message for the expanded playlist
						if (expandedPlaylist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}

						// Runs after the EXPANDED broadcast, so listeners see EXPANDED before
						// SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist currently is; if it is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist p = currentPlaylist;
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
				savePlaylist(p, filename);
			}
		}
	}

	/**
	 * Creates an intent that starts this service to perform action LOAD with the
	 * given filename. If the service is already performing a task this action
	 * will be queued.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, net.mivorio.dev260045.app795559.Radio231873_PlaylistManager.class);
		i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", playlistFilename);
		// A maximum age of 0 makes loadPlaylist accept the file however old it is.
		i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return i;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// commit() writes synchronously, so a getStatus call made right after this returns sees
		// the new value.
		SharedPreferences p = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (p != null)
		{
			SharedPreferences.Editor e = p.edit();
			if (e != null)
			{
				e.putString("STATUS", status.name());
				e.commit();
			}
		}
	}
	
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Create a new loader
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is read before loading. For example, with a timestamp 90000000 ms
				// before now and the default of 86400000 ms the playlist is STALE; a negative age,
				// meaning a timestamp in the future, is also STALE unless the maximum is 0 or
				// less.
				final long nowMillisecs = System.currentTimeMillis();                    
				
				// Load the new playlist file
				playlistLoader.load(this, playlistFilename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					final long ageMillisecs = nowMillisecs - playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists; stale ones return null.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
			
	/**
	 * Reads the persisted status, so it works from any component holding a context; UNKNOWN is
	 * returned when nothing has been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences p = context.getSharedPreferences(net.mivorio.dev260045.app795559.Radio231873_PlaylistManager.getActionPrefix().substring(0, net.mivorio.dev260045.app795559.Radio231873_PlaylistManager.getActionPrefix().length() - 1), MODE_PRIVATE);
		if (p != null && p.contains("STATUS"))
			status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		boolean saved = false;

		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping an existing playlist, used here only for writing; it replaces the
			// field so onDestroy sees it during the save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null)
				return;
			
			try
			{
				playlistLoader.save(this, playlistFilename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast the PLAYLIST_SAVED message
				Intent localIntent = new Intent();
				localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", playlistFilename);
				localBroadcastManager.sendBroadcast(localIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// saved stays false both for null or empty arguments and for an IOException, and each of
		// these ends in ERROR_SAVING plus an error broadcast.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Sends the current status name so receivers can tell cancellation from failure; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			localIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			localIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(localIntent);
	}
}
