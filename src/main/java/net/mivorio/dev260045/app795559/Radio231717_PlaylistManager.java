/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one request at a time,
 * and reports each result through local broadcasts. Each stage records a PlaylistStatus in the
 * volatile status field and in private SharedPreferences. Other components can therefore poll
 * progress through readStatus and the isXxx helpers without a running instance. The last loaded or
 * expanded Playlist sits in a static field shared across service instances, so EXPAND and SAVE
 * work on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left there. CANCEL is acted on in
 * onStartCommand before the intent reaches the worker queue, by setting flags that the worker
 * checks after loading or expanding.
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

public class Radio231717_PlaylistManager extends IntentService {
	
	/**
	 * Shared prefix for both the incoming action names and the outgoing broadcast names, so both
	 * live under one namespace.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app795559.Radio231717.PlaylistManager.";

	/**
	 * Preferences file that, in this class, holds only the status string stored under
	 * PLAYLIST_STATUS.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = "net.mivorio.dev260045.app795559." +
		"Radio231717.PlaylistManager";

	private static final String PLAYLIST_STATUS = "STATUS";

	/**
	 * Assigned in onCreate, so it is null until then; every broadcast path relies on onCreate
	 * having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast." +
		"PLAYLIST_LOADED";

	private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast." +
		"PLAYLIST_NOT_LOADED";

	private static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

	private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast." +
		"PLAYLIST_SAVED";

	/** The name of the file containing the playlist, used with the LOAD, EXPAND and SAVE actions. */
	public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app795559.PlaylistManager." +
		"extra.FILENAME";
	
	/** The ID of the playlist. */
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra." +
		"PLAYLIST_ID";

	/** Max age of playlist in milliseconds, used only with the LOAD action. */
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app795559." +
		"PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * EXPAND reads this and the three following ids as string array resources; a missing extra
	 * comes back as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app795559." +
		"PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app795559." +
		"PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app795559." +
		"PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app795559." +
		"PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Honoured only when the EXPAND intent's filename extra is not the empty string; a missing
	 * (null) filename still passes that check.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app795559." +
		"PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Current status of the playlist manager, sent with broadcasts. */
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app795559.PlaylistManager." +
		"extra.STATUS";
	
	/**
	 * 24 h × 60 min × 60 s × 1000 ms; applied only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000; // 1 day

	/** Playlist maintained across instances of the manager. */
	private static Playlist currentPlaylist = null;

	/**
	 * These four fields are written on the worker thread and by onStartCommand and onDestroy on
	 * the main thread, so volatile makes each write visible across both threads. loader is also
	 * replaced by savePlaylist, and status starts at UNKNOWN for each new instance even though the
	 * stored preference value persists.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Actions used on intents received by the Playlist Manager.
	/**
	 * LOAD loads the playlist file, builds the Playlist and sends a broadcast with the result.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * EXPAND fills in the current playlist from resource arrays. It also sends out a
	 * PLAYLIST_EXPANDED broadcast.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * SAVE persists the current playlist.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** Note that CANCEL may fail if it comes too late in the processing. */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, so intents built here never
	 * become STALE.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio231717_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistName);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Constructs an instance with an internal name of "Radio231717_PlaylistManager" for the
	 * worker thread.
	 */
	public Radio231717_PlaylistManager() {
		// Names the IntentService worker thread.
		super("Radio231717_PlaylistManager");
	}
	
	/**
	 * Returns the built playlist only when the load neither fails nor is cancelled and the file is
	 * young enough; otherwise it returns null with STALE, NOT_FOUND or ERROR_LOADING recorded.
	 * After a cancelled or failed load without an exception, the status is left as LOADING.
	 */
	private Playlist loadPlaylist(String playlistName, long maxPlaylistAgeMillisecs) {
		Playlist rslt = null;
		PlaylistStatus newStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent reading the file does not count
				// toward the file's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, playlistName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = currentTime - loader.timestamp;
					// Example: with max 86400000 and a file stamped 3600000 ms ago, fileAge is
					// 3600000 and the playlist is FRESH. A timestamp later than currentTime gives
					// a negative fileAge and is STALE unless the max is 0 or less.
					if (maxPlaylistAgeMillisecs <= 0
							|| (fileAge >= 0 && fileAge <= maxPlaylistAgeMillisecs)) {
						rslt = loader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(rslt);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (newStatus != null) {
				updateStatus(newStatus);
			}
		}
		return rslt;
	}

	/**
	 * Works from any ContextWrapper because it reads only the persisted value. The stored string
	 * always comes from PlaylistStatus.name() in updateStatus, so valueOf maps it back to the same
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus rslt = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES,
			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
			rslt = PlaylistStatus.valueOf(
				prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return rslt;
	}

	/**
	 * Sends the current status as EXTRA_STATUS so receivers can tell which stage failed. Every
	 * caller updates status first, and null name or id extras are simply left out.
	 */
	private void broadcastError(String playlistName, String playlistId) {
		Intent i = new Intent();
		i.setAction(ERROR_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (playlistName != null)
			i.putExtra(EXTRA_FILENAME, playlistName);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Replaces the shared playlist that later EXPAND and SAVE requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is cancelled by setting its state directly, while the expander uses cancel().
	 * Both are cancelled only while pending or running.
	 */
	@Override
	public void onDestroy() {
		/*
		 * A save in progress is not cancelled.
		 */
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before any file work, so isLoadingOrExpanding reports true
				// for the whole load.
				updateStatus(PlaylistStatus.LOADING);
				String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				// A missing or empty file name is an immediate ERROR_LOADING with no load attempt.
				if (playlistName == null || "".equals(playlistName)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistName, null);
				} else {
					Playlist rslt = loadPlaylist(playlistName, maxPlaylistAgeMillisecs);
					// Any of the three cancellation signals turns the outcome into
					// CANCELLED_LOADING, even when loadPlaylist returned a playlist.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())
					) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistName, null);
					} else {
						if (rslt != null) {
							if (rslt != null) {
								Intent i = new Intent();
								i.setAction(PLAYLIST_LOADED_ACTION);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so a
								// receiver calling getCurrentPlaylist sees the new one.
								currentPlaylist = rslt;
								i.putExtra(EXTRA_FILENAME, playlistName);
								i.putExtra(EXTRA_PLAYLIST_ID, rslt.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							// Here status is whatever loadPlaylist left (STALE, NOT_FOUND,
							// ERROR_LOADING or still LOADING), and it is sent so receivers can
							// tell these cases apart.
							Intent i = new Intent();
							i.setAction(PLAYLIST_NOT_LOADED_ACTION);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, playlistName);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist rslt = null;
				// Works on a snapshot of the shared playlist, so a concurrent setCurrentPlaylist
				// does not change this expansion.
				Playlist playlist = currentPlaylist;
				boolean saveAfterExpanding = false;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					if (!"".equals(filename)) {
						saveAfterExpanding =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel received before this point skips the resource reads entirely.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
							if (expander != null) {
								// The four arrays are passed to expand in the order files, titles,
								// descriptions, track types.
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								// Copies the source playlist's folder and its expand, order and
								// repeat modes, so the rebuilt playlist keeps these settings.
								expander.folder = playlist.folder;
								expander.expandMode = playlist.expandMode;
								expander.orderMode = playlist.orderMode;
								expander.repeatMode = playlist.repeatMode;
								rslt = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
							}
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so it reports an error
					// with no id and returns before the cancel and result checks below.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				// A cancel that arrived during expand wins over any result the expander produced.
				if (expander != null && expander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
				} else if (rslt != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (rslt != null) {
						Intent i = new Intent();
						i.setAction(PLAYLIST_EXPANDED_ACTION);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes the shared one before the broadcast and
						// before the optional save.
						currentPlaylist = rslt;
						i.putExtra(EXTRA_PLAYLIST_ID, rslt.id);
						broadcastManager.sendBroadcast(i);
					}
					if (saveAfterExpanding) {
						savePlaylist(rslt,
							intent.getStringExtra(EXTRA_FILENAME));
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is persisted first; savePlaylist then moves it to SAVED or ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				/*
				 * Cancellation is handled in onStartCommand.
				 */
			}
		}
	}

	/**
	 * This method is invoked when an external entity calls {@link
	 * android.content.Context#startService(Intent)}. If the intent has an action of {@link
	 * #ACTION_CANCEL} the {@link #loader} and {@link #expander} will be told to cancel and then
	 * the service will be stopped as soon as possible. This method always calls the inherited
	 * version to ensure proper IntentService behavior.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startld) {
		// Runs on the main thread, so cancellation reaches a loader or expander that the worker
		// thread is still running. The cancelled flag is never reset in this class, so any later
		// LOAD or EXPAND handled by this instance also reports cancellation. super is still
		// called, which queues the CANCEL intent; onHandleIntent then ignores it.
		if (intent != null) {
			String action = intent.getAction();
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
		return super.onStartCommand(intent, flags, startld);
	}

	/**
	 * A null playlist or a null or empty name skips saving and falls through to ERROR_SAVING. On
	 * success, the early return skips the error path.
	 */
	private void savePlaylist(Playlist playlist, String playlistName) {
		if (playlist != null && playlistName != null && !"".equals(playlistName)) {
			// The SAVING status also makes onDestroy leave the new loader alone, so a save in
			// progress is not cancelled.
			updateStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistName);
				updateStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(PLAYLIST_SAVED_ACTION);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, playlistName);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistName, null);
	}

	/** Stores the status in memory and in the preferences. */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences newPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (newPrefs != null) {
			SharedPreferences.Editor editor = newPrefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, newStatus.name());
				// commit writes synchronously, so a readStatus call made after updateStatus
				// returns sees the new value.
				editor.commit();
			}
		}
	}

	/** Local broadcast to indicate that a playlist has been expanded. */
	public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast." +
		"PLAYLIST_EXPANDED";
	
	/** Returns the playlist built or modified by loading or expansion. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last updateStatus from any
	 * instance rather than checking the worker directly.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
