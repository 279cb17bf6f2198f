/*
 * Background worker that loads, expands and saves one shared playlist, driven by action intents
 * that IntentService handles one at a time on its worker thread. Each step records a status
 * through setStatus, which stores it in shared preferences so the static readStatus helpers can
 * report progress without a service instance. Results go out as local broadcasts carrying
 * filename, playlist id or status extras. The loaded or expanded playlist lives in a static field,
 * so expand and save act on whatever the last load or expand left there. A cancel intent is caught
 * in onStartCommand on the main thread, which flags the running loader and expander.
 */
package net.mivorio.dev260045.app795559;

import static net.mivorio.dev260045.app795559.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio231936_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from PREFIX, while extras use the separate
	 * EXTRA_PREFIX, so senders and receivers must build keys from the same prefix.
	 */
	private static final String PREFIX = "net.mivorio.dev260045.app795559.Radio231936.PlaylistManager.",
			PREFS_NAME = "net.mivorio.dev260045.app795559.Radio231936.PlaylistManager",
			STATUS_KEY = "STATUS",
			EXTRA_PREFIX = "net.mivorio.dev260045.app795559.PlaylistManager.extra.",
			ACTION_LOAD_PLAYLIST = PREFIX + "action.LOAD",
			ACTION_EXPAND_PLAYLIST = PREFIX + "action.EXPAND",
			ACTION_SAVE_PLAYLIST = PREFIX + "action.SAVE",
			ACTION_CANCEL = PREFIX + "action.CANCEL",
			ACTION_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR",
			ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
			ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
			ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
			ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	private LocalBroadcastManager broadcaster;

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Shared by all instances; it is set after a successful load or expansion and read by expand
	 * and save, so those actions need an earlier load.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 makes loadPlaylist skip its staleness check, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent =
			new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio231936_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Volatile because onStartCommand flags these on the main thread while onHandleIntent uses
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = UNKNOWN;
	private volatile boolean cancelled;

	public Radio231936_PlaylistManager() {
		super("Radio231936_PlaylistManager");
	}

	/**
	 * Returns the playlist only when loading finishes uncancelled and within maxAgeMillis;
	 * otherwise it returns null and the caller broadcasts the status left here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// The time is taken before loading, so the age compares the stored timestamp with
				// the start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading cancelled;
				} else {
					long age = now - loader.timestamp;
					// Example: a max age of 86,400,000 ms and a timestamp two days old give an age
					// of 172,800,000, so the status is STALE; a timestamp in the future gives a
					// negative age and is also stale.
					if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
						setStatus(STALE);
					} else {
						playlist = loader.getPlaylist(this);

						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(STATUS_KEY)) {
				final String statusName = prefs.getString(STATUS_KEY, UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error uses one action, so the current status tells receivers which failure
		// occurred.
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is busy while SAVING is left alone, so destroying the service does not
		// mark a save in progress as cancelled.
		if ((status != SAVING) && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because queued intents wait behind the running one, while this runs at
			// once on the main thread and marks the running work cancelled; the intent still
			// reaches the queue, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(LOADING);

				final String filename =
					intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Without the extra, the default max age is one day: 1 × 24 × 60 × 60 × 1000 =
				// 86,400,000 ms.
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
						1l * 24l * 60l * 60l * 1000l);

				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation takes priority over any result, so a playlist loaded just
					// before a cancel is not published.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(EXPANDING);

				// The local copy keeps the pre-expansion playlist fixed while the static field may
				// be replaced below.
				final Playlist currentPlaylist = Radio231936_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist playlist = null;
				final String playlistId = currentPlaylist.id;
				// Each id defaults to 0, and getStringArray then throws
				// Resources.NotFoundException, so senders must supply all four.
				final int filesResId =
					intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				final int titlesResId =
					intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				final int descriptionsResId =
					intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId =
					intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				final String filename =
					intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				final boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else {
					final Resources resources = getResources();
					if (resources != null && currentPlaylist != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist takes its folder and its three modes from the
							// playlist being expanded.
							expander.folder = currentPlaylist.folder;
							expander.expandMode = currentPlaylist.expandMode;
							expander.orderMode = currentPlaylist.orderMode;
							expander.repeatMode = currentPlaylist.repeatMode;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(EXPANDED);
					// This receives the playlist as it was before expansion; the static field
					// switches to the new one only afterwards.
					AudioService.onPlaylistExpanded(currentPlaylist);
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio231936_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Uses the filename from the expand intent; savePlaylist answers a null
					// filename with ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename =
					intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Saves whatever playlist the last load or expand stored; if there is none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Any path that does not reach the SAVED broadcast (a null playlist, a null or empty filename,
	 * or an IOException) ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			// Assigning the field lets cancel and onDestroy see this saving loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				setStatus(SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the in-memory field first, then stores the name with a synchronous commit, so
	 * readStatus in other components sees it once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}

	// Accessors

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}
}
