/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in shared preferences, so the static query methods can read progress through any
 * ContextWrapper. Results go out as local broadcasts carrying the filename, playlist id or status.
 * The loaded or expanded playlist is kept in a static field shared with callers. CANCEL is acted
 * on in onStartCommand on the main thread, setting volatile flags that the worker checks after
 * loading or expanding.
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

public class Radio231806_PlaylistManager extends IntentService {
	
    /**
     * Static, so the latest loaded or expanded playlist outlives each service instance; it is
     * written on the worker thread by LOAD and EXPAND and also through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent assigns and runs them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once CANCEL sets this it stays set for this instance, since the only write stores true.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value given to setStatus; broadcasts read this field rather than the stored
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

	public Radio231806_PlaylistManager() {
		super("Radio231806_PlaylistManager");
	}
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check runs only
     * for a positive limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent localIntent = new Intent("net.mivorio.dev260045.app795559.Radio231806.PlaylistManager.action.LOAD", null, context, Radio231806_PlaylistManager.class);
        localIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", filename);
        localIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app795559.Radio231806.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status last committed by setStatus; with no stored entry it returns UNKNOWN, and a
     * stored name that is not a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app795559.Radio231806.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")){
        	localPlaylistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", localPlaylistStatus.name()));
        }

        return localPlaylistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus localPlaylistStatus = getStatus(context);
        return (localPlaylistStatus == PlaylistStatus.LOADING)
                || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus localPlaylistStatus = getStatus(context);
        return (localPlaylistStatus == PlaylistStatus.SAVING)
                || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist p) {
    	currentPlaylist = p;
    }

    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("net.mivorio.dev260045.app795559.Radio231806.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS", status.name());
        if (filename != null){
        	localIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null){
        	localIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * not stale; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING, or left unchanged
     * when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist localPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before load, so the age is measured from the start of this
                // call.
                long millisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                // For example, with millisecs 1,000,000 and a timestamp of 900,000 the age is
                // 100,000 and passes a one-day limit, while a timestamp of 1,100,000 gives
                // -100,000 and is rejected.
                long loaderAge = millisecs - loader.timestamp;
                // a positive max age rejects files saved too long ago or in the future
		        if ((maxAgeMillis > 0L)
		                && ((loaderAge < 0L) || (loaderAge > maxAgeMillis))) {
                	setStatus(PlaylistStatus.STALE);
                	return null;
		        }
		        localPlaylist = loader.getPlaylist(this);
		        setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(localPlaylist);
			}
                return localPlaylist;
            } catch (FileNotFoundException localFileNotFoundException) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        	
            setStatus(errorStatus);
        }
        return localPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING plus an error broadcast; success sets SAVED and sends PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
        if (playlist != null && filename != null && !"".equals(filename)){
            // While status is SAVING, onDestroy does not mark this loader cancelled, so a save in
            // progress is left to finish.
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null){
            	try {
            		loader.save(this, filename);
            		setStatus(PlaylistStatus.SAVED);
            		
            		Intent localIntent = new Intent();
            		localIntent.setAction("net.mivorio.dev260045.app795559.Radio231806.PlaylistManager.broadcast.PLAYLIST_SAVED");
            		localIntent.addCategory("android.intent.category.DEFAULT");
            		localIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", filename);
            		broadcastManager.sendBroadcast(localIntent);
            		return;
            	} catch (IOException localIOException) {
            		localIOException.printStackTrace();
            	}
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit, which writes before returning, so a getStatus call that follows sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app795559.Radio231806.PlaylistManager", 0);
    	if (prefs != null){
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null){
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // Must be set before any intent is handled, since every result is sent through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A loader still running or pending is marked CANCELLED unless a save is underway; a
        // running or pending expander is cancelled whatever the status.
        PlaylistStatus localPlaylistStatus = status;
        if (localPlaylistStatus != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
        	expander.cancel();
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        String filename;
        int files_res_id;
        boolean savePlaylist = false;
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app795559.Radio231806.PlaylistManager.action.LOAD".equals(action)) {
            	// LOADING is stored before the filename is checked, so queries report progress
            	// even for a request that then fails at once.
            	setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
                Playlist playlist;
                // Without this extra the age limit is 86,400,000 ms, that is 24 hours;
                // createLoadIntent passes 0 instead.
                long maxAge = intent.getLongExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // Cancellation wins over any result: a CANCEL seen in onStartCommand, or a
                // cancelled loader or expander, reports CANCELLED_LOADING even when a playlist
                // came back.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                	Intent loadedIntent = new Intent();
                	loadedIntent.setAction("net.mivorio.dev260045.app795559.Radio231806.PlaylistManager.broadcast.PLAYLIST_LOADED");
                	loadedIntent.addCategory("android.intent.category.DEFAULT");
                	// The static field is replaced only on success, so a failed load keeps the
                	// previous playlist.
                	currentPlaylist = playlist;
                	loadedIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", filename);
                	loadedIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                	broadcastManager.sendBroadcast(loadedIntent);
                } else {
		            Intent notLoadedIntent = new Intent();
		            notLoadedIntent.setAction("net.mivorio.dev260045.app795559.Radio231806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
		            // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still
		            // LOADING when the loader failed or stopped without an exception.
		            notLoadedIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS", status.name());
		            notLoadedIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", filename);
		            broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("net.mivorio.dev260045.app795559.Radio231806.PlaylistManager.action.EXPAND".equals(action)){
                // EXPAND works on the static current playlist, so a LOAD must have succeeded or
                // setCurrentPlaylist been called first; with none, the outer else reports
                // ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
            	if (playlist != null){
	                String playlistId = playlist.id;
	                // These four resource ids name the string arrays of files, titles,
	                // descriptions and track types passed to expand in that order.
	                files_res_id = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titles_res_id = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptions_res_id = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int track_types_res_id = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                filename = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
	                // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
	                // other than empty; a null filename passes this test but savePlaylist then
	                // rejects it.
	                if (!"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
	                    savePlaylist = true;
	                }
	                Playlist expandedPlaylist = null;
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist.id);
	                } else if (playlist != null) {
	                	Resources localResources = getResources();
	    	            if (localResources != null) {
	    	                // The expander copies folder and expand, order and repeat modes from
	    	                // the current playlist before expand builds the new one.
	    	                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	    	                if (expander != null){
					                String[] filesArray = localResources.getStringArray(files_res_id);
					                String[] titlesArray = localResources.getStringArray(titles_res_id);
					                String[] descriptionsArray = localResources.getStringArray(descriptions_res_id);
					                String[] trackTypeNamesArray = localResources.getStringArray(track_types_res_id);
					                expander.folder = playlist.folder;
					                expander.expandMode = playlist.expandMode;
					                expander.orderMode = playlist.orderMode;
					                expander.repeatMode = playlist.repeatMode;
					                expandedPlaylist  = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypeNamesArray).build();
	    	                }
	    	            }
	                }

	                // A cancel arriving during expand discards the result before it can replace
	                // currentPlaylist.
	                if (expander != null && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	                    return;
	                }
	                if (expandedPlaylist != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
				        // AudioService is passed the playlist as it was before expansion;
				        // currentPlaylist switches to the expanded one only afterwards.
				        AudioService.onPlaylistExpanded(playlist);		
		            	Intent expandedIntent = new Intent();
		            	expandedIntent.setAction("net.mivorio.dev260045.app795559.Radio231806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		            	expandedIntent.addCategory("android.intent.category.DEFAULT");
		            	if (expandedPlaylist != null){
		            		currentPlaylist = expandedPlaylist;
		            		expandedIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		            		broadcastManager.sendBroadcast(expandedIntent);
		            	}
	                	if (savePlaylist){
	                		// Saving moves the status on from EXPANDED to SAVING and then to SAVED
	                		// or ERROR_SAVING.
	                		savePlaylist(expandedPlaylist, filename);
	                	}
	                	return;
	                } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId);
	                }
				} else {
				   	setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, null);
				}
            } else if ("net.mivorio.dev260045.app795559.Radio231806.PlaylistManager.action.SAVE".equals(action)){
                // SAVE writes whatever currentPlaylist holds; when that is null savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	filename = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
            	savePlaylist(playlist, filename);
            } else if ("net.mivorio.dev260045.app795559.Radio231806.PlaylistManager.action.CANCEL".equals(action)){
                // cancelling is handled in onStartCommand
            }
        }
        return;
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
	        String action = intent.getAction();
	        // This runs on the main thread before the intent is queued, so it reaches work already
	        // running on the worker thread instead of waiting behind it.
	        if ("net.mivorio.dev260045.app795559.Radio231806.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	            if (loader != null){
	            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
	        		expander.cancel();
	            }
	        	stopSelf();
	       }
        }
        // A CANCEL intent is still passed on and queued here, where onHandleIntent does nothing
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
