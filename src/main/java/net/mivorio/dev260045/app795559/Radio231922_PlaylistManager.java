/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records its PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can check progress through
 * the static getStatus helpers without a reference to the service. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which an expand request reads and replaces and a save
 * request writes out. Cancel requests are handled in onStartCommand on the main thread, which
 * flags the running loader or expander while the worker is still busy.
 */
package net.mivorio.dev260045.app795559;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app795559.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app795559.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app795559.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio231922_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives one service instance and an expand or save request can use a playlist
	 * loaded by an earlier instance.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read or write these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The status is stored under the STATUS key as the enum name, so getStatus can read it from
	 * any ContextWrapper.
	 */
	private static final String SHARED_PREFERENCE = "net.mivorio.dev260045.app795559.Radio231922.PlaylistManager";
	private static final String SHARED_PREFERENCE_STATUS = "STATUS";
	
	/**
	 * Intent actions and broadcast actions are both built from this prefix, for example prefix +
	 * "action.LOAD" or prefix + "broadcast.ERROR".
	 */
	private static final String ACTION_PREFIX 
			= "net.mivorio.dev260045.app795559.Radio231922.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action." + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action." + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action." + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action." + "CANCEL";
	
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast." + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED 
			= ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED 
			= ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED 
			= ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED 
			= ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED"; 
	
	
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app795559.PlaylistManager.extra." + "STATUS";
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app795559.PlaylistManager.extra." + "FILENAME";
	private static final String EXTRA_MAX_AGE = "net.mivorio.dev260045.app795559.PlaylistManager.extra." + "MAX_AGE_MILLISECS";
	private static final String EXTRA_TRACK_TYPES_RES_ID 
			= "net.mivorio.dev260045.app795559.PlaylistManager.extra." + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID 
			= "net.mivorio.dev260045.app795559.PlaylistManager.extra." + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID 
			= "net.mivorio.dev260045.app795559.PlaylistManager.extra." + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID 
			= "net.mivorio.dev260045.app795559.PlaylistManager.extra." + "FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID 
			= "net.mivorio.dev260045.app795559.PlaylistManager.extra." + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 
			= "net.mivorio.dev260045.app795559.PlaylistManager.extra." + "SAVE_AFTER_EXPANDING";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public Radio231922_PlaylistManager() {
		super(Radio231922_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio231922_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Reads the saved status, so it gives the last setStatus value even after the service has
	 * stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = getStatus(wrapper);
		return currentStatus == PlaylistStatus.LOADING 
				|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus currentStatus = getStatus(wrapper);
		return currentStatus == PlaylistStatus.SAVING 
				|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The loader is stored in the field before loading so that a cancel can mark it mid-load.
	 * Returns null when the load is cancelled, fails, is stale, is missing or cannot be read, and
	 * the status left here lets the caller tell these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxCacheAge) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or stopped: nothing is loaded
				} else {
					// Example: with maxCacheAge 3600000 and a file two hours old, fileAge is
					// 7200000, so the result is STALE. A negative age is also stale. A maxCacheAge
					// of 0 or less skips the check.
					long fileAge = now - loader.timestamp;
					
					if (maxCacheAge > 0 && (fileAge < 0 || fileAge > maxCacheAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This handler must come before the IOException one, since FileNotFoundException
				// is a subclass of IOException. A missing file gets its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, and it is set once for each
		// service instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the worker thread for one queued intent at a time, in the order they arrive.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age is one day in milliseconds (24 * 60 * 60 * 1000 =
				// 86400000).
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000);
				
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					
					// Cancellation is checked first because a cancelled load returns null and
					// would otherwise be reported as NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) 
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers that call
							// getCurrentPlaylist already get it.
							currentPlaylist = playlist;
							notifyIntent.putExtra(EXTRA_FILENAME, filename);
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(notifyIntent);
						}
					} else {
						Intent notifyIntent = new Intent();
						notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING if the loader failed without an exception.
						notifyIntent.putExtra(EXTRA_STATUS, status.name());
						notifyIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notifyIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test, so saving can be requested without
					// one, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					// The flag stays set for the rest of this instance, so an expand queued after
					// a cancel is reported as cancelled without running.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							// Stored in the field before expanding so that onStartCommand or
							// onDestroy can cancel it. The folder and the expand, order and repeat
							// modes come from the source playlist.
							expander = new PlaylistExpander(playlist.id, playlist.name);
							
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.folder = playlist.folder;
								expander.expandMode = playlist.expandMode;
								expander.orderMode = playlist.orderMode;
								expander.repeatMode = playlist.repeatMode;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING and not as ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
						if (expandedPlaylist != null) {
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so a later save writes the expanded tracks.
							currentPlaylist = expandedPlaylist;
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(notifyIntent);
						}
						
						// The save runs inline on this thread, so within one request the status
						// goes EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds. A null playlist or an empty filename ends
				// in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * On success it broadcasts SAVED and returns early. Bad input or an IOException falls through
	 * to the single error path at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the shared loader field, and onDestroy leaves it alone while the status is
			// SAVING.
			loader = new PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent notifyIntent = new Intent();
					notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notifyIntent);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING); 
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel can act while
		// onHandleIntent is still busy with an earlier request.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				// The loader is stopped by setting its state directly, while the expander is
				// stopped through its cancel method.
				loader.state = LoaderState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel(); 
			}
			
			stopSelf();
		}
		
		// The cancel intent still reaches the worker queue, and onHandleIntent ignores it there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not touched. Otherwise a load that is running
		// or pending is marked cancelled.
		if (status != PlaylistStatus.SAVING 
				&& loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel(); 
		}
		
		super.onDestroy();
	}
	
	/**
	 * Each error broadcast carries the current status name. The filename and playlist id are added
	 * only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit writes the preference synchronously, so getStatus sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences 
			= getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString(SHARED_PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet. A stored name is turned back into the enum with
	 * valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences 
			= wrapper.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
		PlaylistStatus status = DEFAULT_STATUS;
		
		if (preferences != null && preferences.contains(SHARED_PREFERENCE_STATUS)) {
			status 
				= PlaylistStatus.valueOf(preferences.getString(
						SHARED_PREFERENCE_STATUS, DEFAULT_STATUS.name()));
		}
		
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
