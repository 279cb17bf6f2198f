/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: loading reads a file with a PlaylistLoader, expanding builds a new playlist from four
 * string-array resources with a PlaylistExpander, and saving writes the static current playlist to
 * a file. Every state change goes through setStatus, which keeps the status both in a field and in
 * private SharedPreferences, so static helpers can query it from other components. A cancel intent
 * is caught in onStartCommand on the main thread, so it can flag the loader and expander the
 * worker thread is using.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * requests in a service on a separate handler thread.
 */
public class Radio231901_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * In-memory copy of the stored status; broadcasts read their STATUS extra from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent; once set, every later load or expand handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives each service instance; replaced only by a successful load, a
	 * successful expand or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app795559.Radio231901.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String PREFERENCES = "net.mivorio.dev260045.app795559.Radio231901.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age used when a load intent has no max-age
	 * extra.
	 */
	private static final long TWENTY_FOUR_HOURS_IN_MILISECS = 24 * 60 * 60 * 1000;

	public Radio231901_PlaylistManager() {
		super("Radio231901_PlaylistManager");
	}

	/**
	 * Sets max age 0, which turns the staleness check in loadPlaylist off, so any readable file is
	 * accepted.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio231901_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
	 * failed; in the last two cases the status stays LOADING. Example: max age 86,400,000 and a
	 * timestamp from 25 hours ago gives age 90,000,000, which exceeds the limit, so the status
	 * becomes STALE; a timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgePlaylistInFileMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				// Taken before the load so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
	
			    if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
			    	if (maxAgePlaylistInFileMillisecs > 0) {
			    		long age = now - playlistLoader.timestamp;
			    		if ((age < 0) || (age > maxAgePlaylistInFileMillisecs)) {
					    	setStatus(PlaylistStatus.STALE);
					    	return null;
			    		}
			    	}
					playlist = playlistLoader.getPlaylist(this);
			    	setStatus(PlaylistStatus.FRESH);
			    	AudioService.onPlaylistLoaded(playlist);
			    }
			} catch (FileNotFoundException x) {
		    	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the preference rather than the field, so callers need no running service; returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Carries the current status name; the filename and playlist id extras are added only when
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent mediaStatusIntent = new Intent();
		mediaStatusIntent.setAction(BROADCAST_ERROR);
		mediaStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mediaStatusIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			mediaStatusIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			mediaStatusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(mediaStatusIntent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		 currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING; otherwise the
	 * status moves SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING on an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String toFileName) {
		String filename = toFileName;
		
    	if ((playlist == null) || (filename == null) || filename.equals("")) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent mediaStatusIntent = new Intent();
			mediaStatusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			mediaStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			mediaStatusIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(mediaStatusIntent);
		} catch (IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so once this returns, getStoredStatus in other components
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}
	
	/**
	 * These checks use the stored status, so they work from any component without binding to the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast in onHandleIntent and savePlaylist depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left running, so destroying the service does not mark the loader
		// cancelled during a write.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra falls back to 24 hours; newLoadIntent always passes 0 instead.
			long maxAgePlaylistInFileMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					TWENTY_FOUR_HOURS_IN_MILISECS);

			if ((filename != null) && !filename.equals("")) {
				Playlist playlist = loadPlaylist(filename, maxAgePlaylistInFileMillisecs);
				// Checked after loading returns, so a cancel that arrives mid-load discards even a
				// successful result.
				if (cancelled
						|| ((playlistLoader != null) && playlistLoader.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
			    	setStatus(PlaylistStatus.CANCELLED_LOADING);
			    	broadcastError(filename, null);
			    	return;
				}
			    if (playlist != null) {

		    		if (playlist != null) {
						Intent mediaStatusIntent = new Intent();
						mediaStatusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						mediaStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    currentPlaylist = playlist;
					    mediaStatusIntent.putExtra(EXTRA_FILENAME, filename);
						mediaStatusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(mediaStatusIntent);
					}
			    } else {
					Intent mediaStatusIntent = new Intent();
					mediaStatusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					mediaStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist,
					// or LOADING if the loader failed without an exception.
					mediaStatusIntent.putExtra(EXTRA_STATUS, status.name());
					mediaStatusIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(mediaStatusIntent);
			    }
			} else {
		    	// An absent or empty filename is reported as a load error without touching any
		    	// file.
		    	setStatus(PlaylistStatus.ERROR_LOADING);
	    		broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlist.id;

			// Each id defaults to 0 when the extra is absent.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String saveAfterExpandingAs = intent.getStringExtra(EXTRA_FILENAME);
			// Saving happens only when the flag extra is true and the filename is not the empty
			// string.
			boolean saveAfterExpanding = !("".equals(saveAfterExpandingAs))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
		    if (cancelled) {
		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expanded playlist inherits folder and all three modes from the
						// current playlist.
						playlistExpander.folder = playlist.folder;
						playlistExpander.expandMode = playlist.expandMode;
						playlistExpander.orderMode = playlist.orderMode;
						playlistExpander.repeatMode = playlist.repeatMode;
						expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

		    // Catches a cancel that arrived while expand was running.
		    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the pre-expansion playlist; currentPlaylist is replaced
				// just below.
				AudioService.onPlaylistExpanded(playlist);
   	    		if (expandedPlaylist != null) {
					Intent mediaStatusIntent = new Intent();
					mediaStatusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					mediaStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					mediaStatusIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(mediaStatusIntent);
				}
				// savePlaylist then moves the status on from EXPANDED to SAVING and then SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, saveAfterExpandingAs);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
    		broadcastError(null, playlistId);
		} else if (ACTION_SAVE.equals(action)) {
			// Saves the static current playlist, which is whatever the last load or expand left
			// there.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			savePlaylist(currentPlaylist, filename);
		
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
