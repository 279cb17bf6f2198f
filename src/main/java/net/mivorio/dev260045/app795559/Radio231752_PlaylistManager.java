/*
 * A background IntentService that loads, expands and saves playlists one intent at a time on its
 * worker thread, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus in both a field and SharedPreferences, so other components can poll it through
 * getStatus and the isLoading, isExpanding and isSaving helpers. The static currentPlaylist links
 * the actions: a successful load sets it, expand reads it and replaces it with the expanded
 * playlist, and save writes it. This means a load or setCurrentPlaylist must come before expand or
 * save. A cancel is caught in onStartCommand on the main thread, which sets volatile flags that
 * the worker checks after loading or expanding.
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

public class Radio231752_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = "net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFERENCES_NAME = "net.mivorio.dev260045.app795559.Radio231752.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
	 * cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a cancel intent sets this, and nothing here clears it, so later expand intents handled
	 * by the same instance report CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the persisted status; the error and not-loaded broadcasts send its name,
	 * so it must be set before they are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns a playlist only when it loads and is fresh. For example, with a max age of
	 * 86,400,000 and a file stamped two days before, age is 172,800,000, so the status becomes
	 * STALE and null is returned. A max age of 0 turns the check off, and a timestamp in the
	 * future also counts as stale.
	 */
	private Playlist loadPlaylist(String aFilename, long aMaxAgeInMilliseconds) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return playlist;

		try {
			// Taken before the load so that the time spent reading is not added to the age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, aFilename);
			// A cancelled or failed load returns null and keeps whatever status the caller set,
			// normally LOADING; onHandleIntent then decides between cancelled and not loaded.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) return playlist;
			long age = now - playlistLoader.timestamp;
			if ((aMaxAgeInMilliseconds > 0) && ((age < 0) || (age > aMaxAgeInMilliseconds))) {
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);				
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader that replaces the field, then writes it. It broadcasts
	 * SAVED with the filename, or an error with ERROR_SAVING if the input is null or empty or the
	 * write throws.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		if ((aPlaylist == null) || (aFilename == null) || ("".equals(aFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves this loader uncancelled.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
		if (playlistLoader == null) return;

		try {
			playlistLoader.save(this, aFilename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, aFilename);
			localBroadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
		}
	}

	/**
	 * The EXTRA_STATUS value comes from the current status, so callers call setStatus first; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String aFilename, String aPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (aFilename != null) {
			intent.putExtra(EXTRA_FILENAME, aFilename);
		}
		if (aPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
		}
		localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses a synchronous commit so that a getStatus call made right after, from any component,
     * sees the new value.
     */
    private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
    	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit(); 
	    	if (editor != null) {
	    		editor.putString(STATUS_KEY, aStatus.name());
	    		editor.commit();
	    	}
    	}
    }

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name must match a
	 * PlaylistStatus constant, because valueOf throws otherwise.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    	SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if ((preferences != null) && preferences.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here as loading, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper); 
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper); 
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Matches the start of the LOAD, EXPAND, SAVE and CANCEL actions and of the broadcast actions,
	 * but not of the extra keys, which have no Radio231752 segment.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.";
	}

    public Radio231752_PlaylistManager() {
		super("Radio231752_PlaylistManager");
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel reaches a loader or expander
     * that the worker is still running. The cancel intent is still queued and later reaches
     * onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader running a save is not cancelled here; only a pending or running load is.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A max age of 0 turns the staleness check off; without this extra, onHandleIntent would apply
	 * a default of one day.
	 */
	static Intent createLoadIntent(Context context, String aFilename) {
		Intent resultIntent = new Intent(ACTION_LOAD, null, context, Radio231752_PlaylistManager.class);
		resultIntent.putExtra(EXTRA_FILENAME, aFilename);
		resultIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return resultIntent;
	}
    
    @Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000*60*60*24 = 86,400,000 ms, one day.
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist result = loadPlaylist(filename, max_age);
                // Any of the three cancel sources wins over the load result: the outcome is
                // reported as CANCELLED_LOADING even if a playlist was read.
                if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
                    return;
                }

                // currentPlaylist is assigned before the broadcast, so receivers that call
                // getCurrentPlaylist see the new playlist.
                if (result != null) {
	    	        if (result != null) {
	    	            Intent messageIntent = new Intent();
	    	            messageIntent.setAction(ACTION_PLAYLIST_LOADED);
	    	            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	            currentPlaylist = result;
	    	            messageIntent.putExtra(EXTRA_FILENAME, filename);
	    	            messageIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
	    	            localBroadcastManager.sendBroadcast(messageIntent);
	    	        }
                } else {
    	            // Reached for STALE, NOT_FOUND or ERROR_LOADING, or with status still LOADING
    	            // when the loader failed; receivers can tell these apart by EXTRA_STATUS.
    	            Intent messageIntent = new Intent();
    	            messageIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    	            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	            messageIntent.putExtra(EXTRA_STATUS, status.name());
    	            messageIntent.putExtra(EXTRA_FILENAME, filename);
    	            localBroadcastManager.sendBroadcast(messageIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expand needs a playlist already in currentPlaylist, from an earlier load or from
            	// setCurrentPlaylist.
            	Playlist aPlaylist = currentPlaylist;
            	if (aPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
            	}
            	String id = aPlaylist.id;
            	// All four extras must name string-array resources; each defaults to 0 when it is
            	// missing.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename turns the save off; a null filename passes this test, and
            	// savePlaylist then reports ERROR_SAVING.
            	boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	Playlist playlist = null;
            	if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, aPlaylist.id);
            	} else if (aPlaylist != null) {
        			Resources resources = getResources();
        			if (resources != null) {
        				// Kept in the field so that a cancel arriving during expand can reach it;
        				// the folder and the three modes come from the source playlist.
        				playlistExpander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.name);
        				if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
        					String[] titles = resources.getStringArray(titlesResId);
        					String[] descriptions = resources.getStringArray(descriptionsResId);
        					String[] trackTypes = resources.getStringArray(trackTypesResId);
        					playlistExpander.folder = aPlaylist.folder;
        					playlistExpander.expandMode = aPlaylist.expandMode;
        					playlistExpander.orderMode = aPlaylist.orderMode;
        					playlistExpander.repeatMode = aPlaylist.repeatMode;
        					playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
        				}
        			}
            	}

            	// The error is reported with the id of the source playlist, read before expanding.
            	if ((playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
                    return;
            	}
            	
            	if (playlist != null) {
            		setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(aPlaylist);
    	            if (playlist != null) {
        	            Intent messageIntent = new Intent();
        	            messageIntent.setAction(ACTION_PLAYLIST_EXPANDED);
        	            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	            // The expanded playlist replaces currentPlaylist before the broadcast and
        	            // before the optional save, so both use the expanded version.
        	            currentPlaylist = playlist;
        	            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	            localBroadcastManager.sendBroadcast(messageIntent);
    	            }
    	            if (saveAfterExpanding) {
    	            	savePlaylist(playlist, filename);
    	            }
            	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever is in currentPlaylist; if it is null, savePlaylist reports
            	// ERROR_SAVING.
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components provide the playlist that a later expand or save intent will use,
	 * without a load.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

}
