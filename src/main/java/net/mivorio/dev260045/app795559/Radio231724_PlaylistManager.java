/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A status value is kept both in a volatile
 * field and in private SharedPreferences under "STATUS", so the static helpers can query it from
 * other components without a service instance. Loaded or expanded playlists are published in a
 * static field, and EXPAND and SAVE act on whatever that field holds, so a LOAD or
 * setCurrentPlaylist must come first. A CANCEL intent is caught on the main thread in
 * onStartCommand and flags the loader or expander the worker is using.
 */
package net.mivorio.dev260045.app795559;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio231724_PlaylistManager extends IntentService {
	
	public Radio231724_PlaylistManager() {
		super("Radio231724_PlaylistManager");
	}
	
	/**
	 * Set in onCreate; every broadcast sent by this service goes through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Mirrors the last value passed to setStatus. It is volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker. broadcastError and
	 * the not-loaded broadcast report it as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once CANCEL sets this, it stays true for this service instance, so a later EXPAND handled by
	 * the same instance ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so main-thread code in onStartCommand and onDestroy can reach the work in
	 * progress and cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Static, so it outlives any one service instance; a successful load or expansion replaces it,
	 * and so does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any component even when the service is not
	 * running.
	 */
	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status_ = readStatus(contextWrapper);
		return status_ == PlaylistStatus.SAVING ||
			   status_ == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status_ = readStatus(contextWrapper);
		return status_ == PlaylistStatus.LOADING ||
			   status_ == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The stored string must be a PlaylistStatus
	 * constant name, which setStatus guarantees by writing name(); valueOf throws on any other
	 * text.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status_ = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(
				"net.mivorio.dev260045.app795559.Radio231724.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status_ = PlaylistStatus.valueOf(
							prefs.getString(
								"STATUS",
								PlaylistStatus.UNKNOWN.name()));
		return status_;
	}
	
	/**
	 * commit writes synchronously, so a readStatus made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences(
				"net.mivorio.dev260045.app795559.Radio231724.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age; intents without this
	 * extra get a one-day limit in onHandleIntent.
	 */
	static Intent createLoadIntent(
			Context context,
			String playlistFilename) {
		Intent intent =
			new Intent(
				getPrefix() + "action.LOAD",
				null,
				context,
				Radio231724_PlaylistManager.class);
		intent.putExtra(
			"net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME",
			playlistFilename);
		intent.putExtra(
				"net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the load succeeds and passes the age check; otherwise returns
	 * null with status STALE, NOT_FOUND or ERROR_LOADING. If the loader ends cancelled or failed
	 * without throwing, the status stays LOADING. Example: maxAgeMillis 86400000 and a timestamp
	 * two days old give age 172800000, which exceeds the limit, so the result is STALE. A negative
	 * age, meaning a timestamp after now, is also rejected.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before the load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long timeStamp = this.loader.timestamp;
					long age = now - timeStamp;
					// A max age of 0 or less accepts the stored playlist regardless of its age
					if (maxAgeMillis  <= 0 || (age >=0 && age <= maxAgeMillis)) {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end as ERROR_SAVING with an
	 * error broadcast. Success ends as SAVED with a PLAYLIST_SAVED broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a CANCEL or onDestroy from now on targets this save's
			// loader.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(
					"net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME",
					filename);
		    	broadcaster.sendBroadcast(broadcast);
				// Skips the shared error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Cancellation is handled here so it reaches a load or expansion still running in onHandleIntent
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, but onHandleIntent has no branch
		// for it, so it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Common prefix for every action and broadcast name this service uses; callers must build
	 * action strings with it.
	 */
	public static String getPrefix() {
		return "net.mivorio.dev260045.app795559.Radio231724.PlaylistManager.";
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPrefix() + "action.LOAD").equals(action)) {
			    // Set before the filename check, so even an empty filename passes through LOADING
			    // before ERROR_LOADING.
			    setStatus(PlaylistStatus.LOADING);
            	final String playlistFilename =
            		intent.getStringExtra(
            			"net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
            	long maxAgeMillis =
            		intent.getLongExtra(
            			"net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS",
            			DateUtils.DAY_IN_MILLIS);
            	if (playlistFilename == null || "".equals(playlistFilename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(playlistFilename, null);
            	} else {
                	Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
                	// Cancellation is checked first, so a cancelled request reports
                	// CANCELLED_LOADING even if a playlist came back. The expander test also
                	// matches an expander left over from an earlier EXPAND.
                	if (cancelled ||
                		this.loader != null && this.loader.isCancelled() ||
                		this.expander != null && this.expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(playlistFilename, null);
                	} else if (loadedPlaylist != null) {
                		if (loadedPlaylist != null) {
                			Intent broadcast = new Intent();
                			broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    		// Published before the broadcast so receivers can read it through
                    		// getCurrentPlaylist.
                    		Radio231724_PlaylistManager.currentPlaylist = loadedPlaylist;
    						broadcast.putExtra(
    							"net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME",
    							playlistFilename);
    			    		broadcast.putExtra(
    			    			"net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID",
    			    			loadedPlaylist.id);
    			    		broadcaster.sendBroadcast(broadcast);
                		}
                	} else {
    	        		// The STATUS extra carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or
    	        		// LOADING when the loader failed without throwing.
    	        		Intent broadcast = new Intent();
    	        		broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    	        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    					broadcast.putExtra(
    						"net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS",
    						status.name());
    					broadcast.putExtra(
    						"net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME",
    						playlistFilename);
    		    		broadcaster.sendBroadcast(broadcast);
                	}
            	}
            	
            } else if ((getPrefix() + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Snapshot of the shared field, so a setCurrentPlaylist during expansion does not
            	// change the playlist being expanded.
            	final Playlist playlistToExpand = currentPlaylist;
            	if (playlistToExpand != null) {
	            	Playlist expandedPlaylist = null;
	            	final String existingPlaylistId = playlistToExpand.id;

	            	// All four ids must name string-array resources; the default 0 is not a valid
	            	// resource id, and getStringArray throws Resources.NotFoundException for ids
	            	// it cannot find.
	            	final int filesResId = intent.getIntExtra(
	        			"net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID", 0);
	            	final int titlesResId = intent.getIntExtra(
	        			"net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	final int descriptionsResId = intent.getIntExtra(
	    				"net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	final int trackTypesResId = intent.getIntExtra(
	    				"net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	final String filename =
	        			intent.getStringExtra(
	        				"net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
	            	// An empty filename turns saving off; a null filename leaves it on, and
	            	// savePlaylist then ends as ERROR_SAVING.
	            	final boolean saveAfterExpanding = !"".equals(filename) &&
	        			intent.getBooleanExtra(
	        				"net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	        				false);
	            	
	            	if (cancelled) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistToExpand.id);
	            	} else if (playlistToExpand != null) {
	            		Resources expanderResources = getResources();
	            		if (expanderResources != null) {
	                		this.expander = new Playlist.PlaylistExpander(
	            				playlistToExpand.id,
	            				playlistToExpand.name);
	            			if (this.expander != null) {
	            	    		String[] filenames = 
	  	        					expanderResources
	        							.getStringArray(filesResId);
	    	        			String[] titles =
	    	        				expanderResources
	        							.getStringArray(titlesResId);
		        				String[] descriptions =
		    	        			expanderResources
		        						.getStringArray(
	        								descriptionsResId);
	                			String[] trackTypes =
		    	        			expanderResources
	                					.getStringArray(
	            							trackTypesResId);
	                			// Copies folder and modes from the source so the expanded playlist
	                			// keeps them.
	                			this.expander.folder =
	            					playlistToExpand.folder;
	                			this.expander.expandMode =
	            					playlistToExpand.expandMode;
	                			this.expander.orderMode =
	            					playlistToExpand.orderMode;
	                			this.expander.repeatMode =
	            					playlistToExpand.repeatMode;
	                			expandedPlaylist =
	            					this.expander.expand(
	    	        					filenames,
	        	        				titles,
		        	        			descriptions,
	                    				trackTypes)
	                    					.build();
	            			}
	            		} else {
	            			expandedPlaylist = null;
	            		}
	            	} else {
	            		expandedPlaylist = null;
	            	}
	            	
	        		// Cancellation takes priority over a built result, as in LOAD.
	        		if (this.expander != null && this.expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, existingPlaylistId);
	        		} else if (expandedPlaylist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			AudioService.onPlaylistExpanded(playlistToExpand);
		    			if (expandedPlaylist != null) {
		        			Intent broadcast = new Intent();
		        			broadcast.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
		        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Published before the broadcast so receivers can read it through
		        			// getCurrentPlaylist.
		        			Radio231724_PlaylistManager.currentPlaylist =
		        				expandedPlaylist;
		    	    		broadcast.putExtra(
		    	    			"net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID",
		    	    			expandedPlaylist.id);
		    	    		broadcaster.sendBroadcast(broadcast);
		    	    	}
		    			// The save runs after the EXPANDED broadcast, so the status moves from
		    			// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
		    			if (saveAfterExpanding) {
		    				savePlaylist(expandedPlaylist, filename);
		    			}
	        		} else {
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			broadcastError(null, existingPlaylistId);
	        		}
            	} else {
            		// No current playlist, so there is no id to report.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
        		
            } else if ((getPrefix() + "action.SAVE").equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	final String filename =
            		intent.getStringExtra(
            			"net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
            	
            	// Saves whatever the shared field holds; a null playlist ends as ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            	
            }
        }
	}
    
    /**
     * Always carries the current status as the reason; filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(getPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
			"net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS", 
			status.name());
		if (filename != null) {
			broadcast.putExtra(
				"net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME",
				filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(
				"net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
    }
	
	/**
	 * A save in progress is left to finish; only a pending or running load or expansion is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

}
