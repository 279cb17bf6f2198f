/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome with a LocalBroadcastManager broadcast. onHandleIntent picks the work
 * by intent action. Loading goes through loadPlaylist, expansion builds a new playlist from
 * string-array resources with a Playlist.PlaylistExpander, and saving goes through savePlaylist.
 * The static currentPlaylist is shared by every instance: a successful load or expansion replaces
 * it, and expand and save both read it, so they only do useful work after a load has succeeded.
 * Every status change is written to SharedPreferences so that other components can read it through
 * readStatus.
 */
package net.mivorio.dev260045.app795559;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio231838_PlaylistManager extends IntentService {
	
	// Actions that this IntentService can perform, e.g. ACTION_LOAD.
    private static final String ACTION_BASE = "net.mivorio.dev260045.app795559.Radio231838.PlaylistManager.";	
    /**
     * Cancel intents are acted on in onStartCommand on the main thread, not in the queued
     * onHandleIntent.
     */
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";    
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    
    // Broadcasts that the Service will send on completion.
    public static final String ACTION_BROADCAST_BASE = ACTION_BASE + "broadcast.";
    /**
     * Each broadcast carries EXTRA_FILENAME and/or EXTRA_PLAYLIST_ID when they are known; error
     * and not-loaded broadcasts also carry EXTRA_STATUS as a PlaylistStatus name.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =  ACTION_BROADCAST_BASE + "ERROR";
    
    // Extras passed to the service and returned in its broadcasts.
    public static final String EXTRA_BASE = "net.mivorio.dev260045.app795559.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";    
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID"; 
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    
    // Preferences for this Service
    public static final String PREFS_BASE = "net.mivorio.dev260045.app795559.Radio231838.PlaylistManager";
    public static final String PREFS_STATUS_KEY = "STATUS";    
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives a single service instance and can be read by static callers such as
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    // Remember status across intents.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Things that we can cancel.
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand on the main thread writes these fields while onHandleIntent
     * reads them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    public Radio231838_PlaylistManager() {
        super("Radio231838_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String filename) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context,
				Radio231838_PlaylistManager.class);
		
		// By default, consider the playlist to be saved forever.
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		// Because the age is 0, loadPlaylist skips the staleness check; an intent without this
		// extra gets a one-day limit instead.
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return serviceIntent;
    }
    
	public static String getActionPrefix() { return ACTION_BASE; }
	
	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an IOException.
	 * Cancellation and failure leave the status unchanged (LOADING from the caller); the other
	 * cases set STALE, NOT_FOUND or ERROR_LOADING, and success sets FRESH.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				
				// If the loader stopped early, don't do any further work.
				if (loader.isCancelled() || loader.hasFailed()) {
					return(null);
				}
				
				// Check the age of the file and mark it stale if too old.
				long fileAge = currentTime - loader.timestamp;
				// With maxAge 86,400,000 and a timestamp 90,000,000 ms in the past, fileAge
				// exceeds maxAge and the file is STALE. A timestamp in the future gives a negative
				// age, which is also treated as stale.
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					setStatus(PlaylistStatus.STALE); 
					return(null);
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Hand the loaded playlist to the audio service.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return(playlist);
	}  
	
    /**
     * Returns UNKNOWN when no status has been stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; // default value
		SharedPreferences prefs = c.getSharedPreferences(PREFS_BASE, 0);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			String prefsStatus = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(prefsStatus);
		}
		return(status);
	}
	 
    /**
     * Sends the current status field, so callers call setStatus first. Filename and playlist id
     * are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		} 
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	} 
	
   static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	
	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
	 * broadcast. A successful save returns early; an IOException falls through to the same error
	 * path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means that onDestroy and onStartCommand now act on this save rather
			// than on an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast the message.
				Intent saveIntent = new Intent();
				saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(saveIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}  
	
	/**
	 * Sets the status in memory and in preferences. commit() writes synchronously, so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs = getSharedPreferences(PREFS_BASE, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}
	
    static Playlist getCurrentPlaylist() { return(currentPlaylist); }
	
	static boolean isExpanding(ContextWrapper c) {
		return(readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		// EXPANDING counts as loading here, and below as saving too, because an expansion can end
		// with a save.
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader working under SAVING status is left to run. Only a pending or running load is
    	// marked cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null &&
    			(loader.isPending() || loader.isRunning())) {
    		// Load or save in progress, cancel it.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
 
    	if (expander != null &&
    			(expander.isPending() || expander.isRunning())) {
    		// Expansion in progress, cancel it.
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
        	String action = intent.getAction();	
        	if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		long millisPerDay = DateUtils.DAY_IN_MILLIS;
        		// Without the extra, the limit is one day (86,400,000 ms).
        		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, millisPerDay);
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		} else {
        			Playlist playlist = loadPlaylist(filename, maxAge);
	    			// Cancellation is checked before the null result, so a cancelled load reports
	    			// CANCELLED_LOADING even though loadPlaylist returned null.
	    			if (cancelled || (loader != null && loader.isCancelled()) ||
	    					(expander != null && expander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
	    			} else if (playlist == null) {
	    				Intent notLoadedIntent = new Intent();
	    				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
	    				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	    				broadcastManager.sendBroadcast(notLoadedIntent);
	    			} else {
	    				if (playlist != null) {
	    					Intent loadedIntent = new Intent();
	    					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// Remember the loaded playlist.
	      	        		currentPlaylist = playlist;
	    					loadedIntent.putExtra(EXTRA_FILENAME, filename);
	    					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    					broadcastManager.sendBroadcast(loadedIntent);
	    				}
    				}
        		}
        	} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		String playlistId = null;
        		Playlist playlist = null;
        		Playlist currentPlaylist = getCurrentPlaylist();
        		if (currentPlaylist != null) {
        			playlistId = currentPlaylist.id;
        			// Missing resource extras default to 0; getStringArray throws
        			// Resources.NotFoundException for id 0.
        			int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			
        			String filename = intent.getStringExtra(EXTRA_FILENAME);
        			boolean saveAfterExpanding = false;
        			// A null filename passes this test, so saving can be requested with no
        			// filename; savePlaylist then reports ERROR_SAVING.
        			if (!"".equals(filename)) {
        				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			}
        			
        			// The cancelled flag is set by onStartCommand and is never reset in this
        			// instance.
        			if (cancelled) {
        				// In case we weren't expanding when cancelled came in.
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, currentPlaylist.id);
        			} else if (currentPlaylist != null) {
        				Resources r = getResources();
        				if (r != null) {
        					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
        				
        					if (expander != null) {
        						// The four arrays are passed in parallel to expand.
        						String[] files_array = r.getStringArray(files);
        						String[] titles_array = r.getStringArray(titles);
        						String[] descriptions_array = r.getStringArray(descriptions);
        						String[] trackTypes_array = r.getStringArray(trackTypes);
        				
        						// Carry the current playlist's settings over to the expander.
        						expander.folder = currentPlaylist.folder;
        						expander.expandMode = currentPlaylist.expandMode;
        						expander.orderMode = currentPlaylist.orderMode;
        						expander.repeatMode = currentPlaylist.repeatMode;
        				
        						// Expand the old playlist into a new playlist.
        						playlist = expander.expand(files_array, titles_array, descriptions_array,
        							trackTypes_array).build();
        					}
        				}
        			}
        			
        			// Cancellation wins over a non-null result, as in the load path.
        			if (expander != null && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
        			} else if (playlist != null) {
        				
	        			setStatus(PlaylistStatus.EXPANDED);   
	        			
	        			// The audio service gets the playlist as it was before expansion, because
	        			// the static is replaced only below.
	        			AudioService.onPlaylistExpanded(currentPlaylist);
	        			if (playlist != null) {
	        				Intent expandedIntent = new Intent();
	        				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				
	        				// Remember the expanded playlist.
	        				Radio231838_PlaylistManager.currentPlaylist = playlist;
	        				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        				broadcastManager.sendBroadcast(expandedIntent);
	        			}  
	        			// The save runs after the expanded broadcast, so listeners see EXPANDED
	        			// before SAVED or an error.
	        			if (saveAfterExpanding) {
	        				savePlaylist(playlist, filename);
	        			}
        			} else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistId);
        			}  	
        		} else {
        			// There is no current playlist, so the error broadcast carries neither
        			// filename nor id.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
        	} else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		// Saves the static currentPlaylist, so a save before any successful load or expand
        		// reports ERROR_SAVING.
        		savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
       		} else if (ACTION_CANCEL.equals(action)) {
       			// Cancellation is handled in onStartCommand().
        	}
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
        	String action = intent.getAction();	
        	// This runs on the main thread while a request may be running on the worker thread.
        	// The loader and expander are flagged so that they can stop early, and onHandleIntent
        	// checks those flags afterwards.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (loader != null) {
        			// Ask the loader to stop.
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			// Ask the expander to stop.
        			expander.cancel();
        		}
        		// Cancelling means we're done here, so stop the service.
        		stopSelf();
        	}
    	}
    	// The superclass also queues the cancel intent, which onHandleIntent then ignores.
    	return(super.onStartCommand(intent, flags, startId));
    }
 
}
