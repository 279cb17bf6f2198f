/*
 * Runs playlist loading, expansion and saving as queued background requests. Each request is
 * picked by its Intent action and handled one at a time by onHandleIntent. Every step records a
 * PlaylistStatus in a volatile field and in a SharedPreferences file, so the static isLoading,
 * isExpanding and isSaving checks can read progress from any context without a reference to the
 * service. Results go out as local broadcasts carrying the filename, playlist id or status name,
 * and a successful load or expand replaces the static current playlist. A cancel request is caught
 * in onStartCommand, which flags the running loader and expander.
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

public class Radio231894_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service and by callers of
	 * setCurrentPlaylist and getCurrentPlaylist. Expand and save requests read it, and a
	 * successful load or expand overwrites it.
	 */
	private static Playlist currentPlaylist = null;
	
    /**
     * Name of the SharedPreferences file that holds the persisted status under the STATUS key, so
     * the status outlives the service instance.
     */
    private static final String SAVE_STATE_FILE = "net.mivorio.dev260045.app795559.Radio231894.PlaylistManager";
    private static final String SAVED_STATE_KEY_CURRENT_PLAYLIST_STATUS = "STATUS";

    /** Loads and saves playlist files */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    /** Expands the current playlist */
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * These action strings tell onHandleIntent which of the four request kinds to run; the
     * broadcast names below share this prefix, which getActionPrefix exposes to receivers.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app795559.Radio231894.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app795559.PlaylistManager.";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Private, so outside code sets it only through createLoadIntent; when the extra is absent,
     * onHandleIntent falls back to one day (24*60*60*1000 = 86,400,000 ms).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED =  ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =  ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =  ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =  ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =  ACTION_PREFIX + "broadcast.ERROR";

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    /**
     * Last status passed to setStatus. It fills EXTRA_STATUS in broadcasts, and onDestroy reads it
     * to leave a running save uncancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand and never reset on this instance, so any
     * later load or expand handled by the same instance reports cancellation.
     */
    private volatile boolean cancelled = false;

    /**
     * A max age of 0 turns off the staleness check in load, so the file is accepted however old
     * its timestamp is.
     */
    static Intent createLoadIntent(Context context, String loadFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio231894_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, loadFilename);
        // To force load, specify 0 as max age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private LocalBroadcastManager broadcaster;

    /**
     * Loads through a new loader kept in the field so a cancel can reach it. Returns null when the
     * load is cancelled, fails or is too old; the status records STALE, NOT_FOUND or ERROR_LOADING
     * where it applies.
     */
    private Playlist load(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
            	// The clock is read before loading, so the age is measured from the start of the
            	// request and not from after a slow read.
            	long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // Cancel or failure returns null without touching the status, which stays LOADING;
                // a plain failure then reaches receivers as PLAYLIST_NOT_LOADED carrying LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    return newPlaylist;
                }

                long playlistAge = now - playlistLoader.timestamp;
                
                // A negative age means a timestamp in the future, which also counts as stale. With
                // the one-day default, a file saved 25 hours ago gives 90,000,000 > 86,400,000 and
                // is rejected. A max age of 0 or less skips the check.
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                	// too old - don't load it
                	setStatus(PlaylistStatus.STALE);
                } else {
	                newPlaylist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService learns of the new playlist here, before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            } catch(FileNotFoundException ex) {
            	// This catch must come before the IOException one because FileNotFoundException is
            	// its subclass; that order gives a missing file its own NOT_FOUND status.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    public Radio231894_PlaylistManager() {
        super("Radio231894_PlaylistManager");
    }
    
    /**
     * Reads the persisted status, so it works from any ContextWrapper even while the service is
     * not running, and reports whatever status was last written.
     */
    static boolean isLoading(android.content.ContextWrapper module) {
    	PlaylistStatus status = loadStatus(module);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper module) {
    	return loadStatus(module) == PlaylistStatus.EXPANDING;
	}

    /**
     * EXPANDING counts here too, because an expand request with EXTRA_SAVE_AFTER_EXPANDING ends in
     * a save.
     */
    static boolean isSaving(ContextWrapper module) {
    	PlaylistStatus status = loadStatus(module);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
     * stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus loadStatus(android.content.ContextWrapper module)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = module.getSharedPreferences(SAVE_STATE_FILE, 0);
    	if (settings != null && settings.contains(SAVED_STATE_KEY_CURRENT_PLAYLIST_STATUS)) {
    		result = PlaylistStatus.valueOf(
    				settings.getString(SAVED_STATE_KEY_CURRENT_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }

    /**
     * The current status name tells receivers which step ended in error; the filename and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio231894_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Installs the playlist that later expand and save requests will act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; only a completed save broadcasts PLAYLIST_SAVED with
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader field is replaced, so onDestroy sees it and leaves
            // this loader running.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(Radio231894_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning here skips the error path below, which every other route reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field, then persists the name with the synchronous commit, so the static status
     * checks see the change once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
        SharedPreferences settings = getSharedPreferences(SAVE_STATE_FILE, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(SAVED_STATE_KEY_CURRENT_PLAYLIST_STATUS, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, so the handlers depend on onCreate having run first.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A save in progress is left to finish. Otherwise a running or pending loader is marked
    	// cancelled, and so is a running or pending expander.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
    	
    	super.onDestroy();
    }

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A load sets LOADING and ends with one broadcast. That is PLAYLIST_LOADED with the
            // playlist id, or PLAYLIST_NOT_LOADED with the status that explains why (STALE,
            // NOT_FOUND, ERROR_LOADING, or LOADING after a failed read). A cancel or a missing
            // filename sends ERROR instead.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = load(filename, maxAgeMillisecs);

                    // Any of the service flag, the loader's cancelled state or the expander's
                    // cancelled state routes to CANCELLED_LOADING. The expander is whatever the
                    // last expand request left in the field.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                    		&& (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // not cancelled
                        if (playlist != null) {
                            // valid
                        	if (playlist != null) {
	                            Intent returnIntent = new Intent();
	                            returnIntent.setAction(Radio231894_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
	                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
	                            // The shared current playlist is replaced before the broadcast is
	                            // sent.
	                            currentPlaylist = playlist;
	
	                            returnIntent.putExtra(EXTRA_FILENAME, filename);
	                            returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                            broadcaster.sendBroadcast(returnIntent);
                        	}
                        } else {
                            // Invalid
                            Intent returnIntent = new Intent();
                            returnIntent.setAction(Radio231894_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            returnIntent.putExtra(EXTRA_STATUS, status.name());
                            returnIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(returnIntent);
                        }
                    } else {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	// cancelled
                        broadcastError(filename, null);
                    }
                } else {
                    // No filename to load from
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a current playlist; without one it reports ERROR_EXPANDING with
                // no id. It builds a new playlist from four string-array resources named by id
                // extras, copying the folder and mode settings from the current playlist.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist loadedPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist newPlaylist = null;
                boolean saveAfterExpanding = false;
                String filename = null;

                if (loadedPlaylist != null) {
                	playlistId = loadedPlaylist.id;

                	// Callers must supply all four ids: with the default 0, getStringArray throws
                	// Resources.NotFoundException.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename forces the save off. A null filename still honours
                    // the extra, and savePlaylist then rejects it with ERROR_SAVING.
                    if ("".equals(filename)) {
                    	// Override save request. No filename to save to.
                    	saveAfterExpanding = false;
                    } else {
                    	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                	// A cancel that arrived before this request reports CANCELLED_EXPANDING
                	// without building anything.
                	if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                	} else if (loadedPlaylist != null) {
	                	Resources resources = getResources();
	                	if (resources != null) {
		                    playlistExpander =
	                                new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] labels = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // Copy settings from the currently loaded playlist
                                playlistExpander.folder = loadedPlaylist.folder;
                                playlistExpander.expandMode = loadedPlaylist.expandMode;
                                playlistExpander.orderMode = loadedPlaylist.orderMode;
                                playlistExpander.repeatMode = loadedPlaylist.repeatMode;

                                newPlaylist = playlistExpander.expand(files, labels, descriptions, types).build();
                            }
	                	}
                	}

                    // If the expander was cancelled during expand, that cancel outweighs any
                    // playlist expand returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the playlist that was expanded, not the newly built
                        // one, and gets it before the current playlist is replaced.
                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        // Expansion successful
                        if (newPlaylist != null) {
	                        Intent returnIntent = new Intent();
	                        returnIntent.setAction(Radio231894_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
	                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
	                        currentPlaylist = newPlaylist;

	                        returnIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                        broadcaster.sendBroadcast(returnIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                	// No playlist
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect while onHandleIntent is
        // still busy on the worker thread. The intent is still passed to super, and onHandleIntent
        // ignores the CANCEL action when it is dequeued.
        if (intent != null &&  ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
