/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes its status to both the status
 * field and shared preferences, so the static query methods can read the last status from any
 * context. The static currentPlaylist is shared state: a successful load or expand replaces it,
 * and expand and save read it. A cancel request is seen first in onStartCommand on the main
 * thread, which sets volatile flags that the worker checks after loading and after expanding.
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

public class Radio231731_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance; only a successful load, a successful expand
	 * or setCurrentPlaylist replaces it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set to true only by onStartCommand on the main thread; the worker reads it after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

    public Radio231731_PlaylistManager() {
        super("Radio231731_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness test in loadPlaylist, so any playlist that reads
     * without error is accepted; an intent without this extra gets ONE_DAY instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio231731_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws; for cancelled or failed
     * loads it leaves the status the caller set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {

    	Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
	        try {
	            final long nowMilliSecs = System.currentTimeMillis();
	        	playlistLoader.load(this, filename);
	            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
	            	boolean isFresh = true;
	            	final long playlistAgeMilliSecs = nowMilliSecs - playlistLoader.timestamp;
					// With the ONE_DAY default, a timestamp 90,000,000 ms old gives an age above
					// 86,400,000, so the playlist is STALE; a timestamp in the future gives a
					// negative age and is also stale; a max age of 0 or less skips the test.
					if (maxAgeMilliSecs > 0 && (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
	            		isFresh = false;
	            	}
					if (!isFresh) {
	            		setStatus(PlaylistStatus.STALE);
	            	}
	            	else {
		            	playlist = playlistLoader.getPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
		            	// AudioService is told about the playlist before onHandleIntent sends the
		            	// loaded broadcast.
		            	AudioService.onPlaylistLoaded(playlist);
	            	}
	            }
	        }
	        catch (FileNotFoundException e) {
        		setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) {
	            e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
    	return playlist; 
    }

    /**
     * Reads the persisted status, so callers outside the service still see the last one; a missing
     * key gives UNKNOWN, and a stored string that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
    	PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    	SharedPreferences stickyState = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (stickyState != null && stickyState.contains(KEY_STATUS)) {
        	currentStatus = PlaylistStatus.valueOf(stickyState.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
	}

    /**
     * Receivers tell failures apart by the status name in the intent; filename and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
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
        broadcaster.sendBroadcast(broadcastIntent);
    }

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast; only a save that returns normally sends PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
	        if (playlistLoader == null) {
	        	return;
	        }
        	try {
	        	playlistLoader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
	        	return;
			}
        	catch (IOException e) {
				e.printStackTrace();
			}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value; the work runs on the worker thread, where blocking does not stall the UI.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences stickyState = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (stickyState != null) {
            SharedPreferences.Editor editPrefs = stickyState.edit();
            if (editPrefs != null) {
		        editPrefs.putString(KEY_STATUS, newStatus.name());
                editPrefs.commit();
        	}
        }
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

	/**
	 * These predicates read the persisted status, not the instance field, so static callers can
	 * use them.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus currentStatus = getStatus(cw);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
        PlaylistStatus currentStatus = getStatus(cw);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

	public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 is 86,400 as an int; multiplying by the long 1000l gives 86,400,000 ms.
	 */
	public static final long ONE_DAY = 24 * 60 * 60 * 1000l;

	public static final String ACTION_LOAD = "net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.action.LOAD"; 
	public static final String ACTION_EXPAND = "net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Every ACTION_ and BROADCAST_ string starts with this prefix; the EXTRA_ keys do not.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.";
	private static final String PREFS_NAME = "net.mivorio.dev260045.app795559.Radio231731.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the status is not SAVING, so a save in progress
		// is left to finish; a running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
        	
        	final String action = intent.getAction();
        	
			if (ACTION_LOAD.equals(action)) {
				
				// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
				// reports true at once.
				setStatus(PlaylistStatus.LOADING);
				
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
        		
        		if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	            	return;
        		}

        		final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
	    		
	    		// A cancel that arrives while loading wins even if a playlist was read; an
	    		// expander cancelled earlier on this instance also counts.
	    		if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	            	return;
	    		}

	    		if (playlist != null) {

	                if (playlist != null) {
		                Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only here, after a successful load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                broadcaster.sendBroadcast(broadcastIntent);
	                }
	        		return;
	        	}

				{
	                // Reached when no playlist was produced; the status sent is then STALE,
	                // NOT_FOUND, ERROR_LOADING or still LOADING.
	                Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcaster.sendBroadcast(broadcastIntent);
				}

        	}

			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from whatever playlist the last load, expand or
				// setCurrentPlaylist left.
				final Playlist initialPlaylist = currentPlaylist;
				if (initialPlaylist == null) {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	            	return;
				}
				final String playlistId = initialPlaylist.id;

				// A missing extra leaves 0, which is not a valid resource id, so getStringArray
				// would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename with the flag set still
				// gives true, and savePlaylist then ends in ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		    	Playlist playlist = null;

	    		// A cancel received before this point skips the expansion entirely.
	    		if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
		        }
		        else if (initialPlaylist != null) {
		    		final Resources res = getResources();
		    		if (res != null) {
		    			playlistExpander = new Playlist.PlaylistExpander(initialPlaylist.id, initialPlaylist.name);
		    	        if (playlistExpander != null) {
		    	            final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
		    				final String[] descriptions = res.getStringArray(descriptionsResId);
		    				final String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expander copies the folder and all three modes from the initial
							// playlist, so the built playlist keeps them.
							playlistExpander.folder = initialPlaylist.folder;
							playlistExpander.expandMode = initialPlaylist.expandMode;
							playlistExpander.orderMode = initialPlaylist.orderMode;
							playlistExpander.repeatMode = initialPlaylist.repeatMode;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		    	        }
		    		}
		        }

	    		// A cancel during expansion discards any result before it can replace
	    		// currentPlaylist.
	    		if (playlistExpander != null && playlistExpander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	            	return;
	    		}

	        	if (playlist != null) {

	        		setStatus(PlaylistStatus.EXPANDED);

        			// AudioService gets the playlist as it was before expansion, not the expanded
        			// one.
        			AudioService.onPlaylistExpanded(initialPlaylist);

		            if (playlist != null) {
		                Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                broadcaster.sendBroadcast(broadcastIntent);
		            }

					// The save happens after the EXPANDED broadcast, so receivers get that
					// broadcast before any saved or error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}

	             }

	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}

        	}

			else if (ACTION_SAVE.equals(action)) {

				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(currentPlaylist, filename);
        	}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
        	}

    	}
	}

	/**
	 * This runs on the main thread as soon as the intent arrives, so a cancel reaches work already
	 * running instead of waiting in the queue; the cancel intent is still passed to super and
	 * later handled as a no-op.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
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
