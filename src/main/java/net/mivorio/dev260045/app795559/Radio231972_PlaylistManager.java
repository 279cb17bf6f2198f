/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. Requests share two things: the static lastPlaylist, which LOAD
 * fills, EXPAND reads and replaces, and SAVE writes out, and the status, which is kept in a
 * volatile field and also committed to shared preferences so the static isLoading, isExpanding and
 * isSaving helpers can read it from outside the service. EXPAND and SAVE therefore need
 * lastPlaylist to be set first, by a LOAD or by setLastPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, so it can flag a request that the worker is already running.
 */
package net.mivorio.dev260045.app795559;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager: An {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Radio231972_PlaylistManager extends IntentService {

	/**
	 * The loader of the Playlist being loaded or saved.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The Playlist being expanded.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Flag to signify the loader and expander have been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Current status of the playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The local broadcast manager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * The "static" last Playlist instance.
	 */
	private static Playlist lastPlaylist;



	/**
	 * The system needs a public no-argument constructor to create the service; the name is passed
	 * to IntentService, which uses it for its worker thread.
	 */
	public Radio231972_PlaylistManager() {
		super("Radio231972_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
	 * check in loadPlaylist, which only applies when the age limit is greater than 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio231972_PlaylistManager.ACTION_LOAD, null, context, Radio231972_PlaylistManager.class);
		intent.putExtra(Radio231972_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio231972_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Prefix shared by the ACTION_ and BROADCAST_ names, but not by the EXTRA_ keys, which use a
	 * shorter prefix.
	 */
	public static String getActionPrefix()				{return "net.mivorio.dev260045.app795559.Radio231972.PlaylistManager.";}

	/**
	 * LOAD, EXPAND and SAVE are queued to onHandleIntent. CANCEL is handled in onStartCommand,
	 * then also queued, where it matches no branch.
	 */
	protected static final String ACTION_LOAD 				= "net.mivorio.dev260045.app795559.Radio231972.PlaylistManager.action.LOAD";
	public    static final String ACTION_EXPAND	    		= "net.mivorio.dev260045.app795559.Radio231972.PlaylistManager.action.EXPAND";
	public    static final String ACTION_SAVE 	    		= "net.mivorio.dev260045.app795559.Radio231972.PlaylistManager.action.SAVE";
	public    static final String ACTION_CANCEL			    = "net.mivorio.dev260045.app795559.Radio231972.PlaylistManager.action.CANCEL";

	/**
	 * Each broadcast goes through the LocalBroadcastManager and carries CATEGORY_DEFAULT.
	 */
	public    static final String BROADCAST_PLAYLIST_LOADED	= "net.mivorio.dev260045.app795559.Radio231972.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public    static final String BROADCAST_PLAYLIST_NOT_LOADED	= "net.mivorio.dev260045.app795559.Radio231972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public    static final String BROADCAST_PLAYLIST_EXPANDED	= "net.mivorio.dev260045.app795559.Radio231972.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public    static final String BROADCAST_PLAYLIST_SAVED	= "net.mivorio.dev260045.app795559.Radio231972.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * ERROR carries the current status name in EXTRA_STATUS, plus the filename and the playlist id
	 * when they are known.
	 */
	public    static final String BROADCAST_ERROR		     	= "net.mivorio.dev260045.app795559.Radio231972.PlaylistManager.broadcast.ERROR";

	public    static final String EXTRA_FILENAME 			     	= "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME";
	public    static final String EXTRA_PLAYLIST_ID 			    = "net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID";
	public    static final String EXTRA_STATUS 			     	= "net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS";
	/**
	 * IDs of the string-array resources that EXPAND hands to the expander; each reads as 0 when
	 * absent.
	 */
	protected static final String EXTRA_FILES_RES_ID 			    = "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID 			= "net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID 		= "net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID 		= "net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING 		= "net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	protected static final String EXTRA_MAX_AGE_MILLISECS 		= "net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Preferences file and key that hold the status as its enum name.
	 */
	private static final String SHARED_PREFERENCES_NAME = "net.mivorio.dev260045.app795559.Radio231972.PlaylistManager";
	private static final String SHARED_PREFERENCES_STATUS = "STATUS";

	/**
	 * Returns UNKNOWN when the key has never been written. Otherwise valueOf needs the stored
	 * string to be the exact name of a constant, which holds for values written by setStatus
	 * through name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFERENCES_STATUS)) {
				String statusStr = prefs.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/**
	 * The static playlist is the handoff between requests and between the service and its callers;
	 * it outlives any single service instance.
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

	/**
	 * EXPANDING counts as loading here and as saving in isSaving. Because the status comes from
	 * preferences, these helpers report the last status committed, even after the service has
	 * stopped.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any intent is handled, because every result and error path sends through
		// it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker, so CANCEL
		// reaches a running load or expand through the volatile fields.
		if (intent != null) {
			// Read the action
			final String action = intent.getAction();
			if (Radio231972_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// If we need to cancel, set the flag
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
	public void onDestroy() {
		// A loader left over from a save is not marked cancelled while the status is SAVING, so a
		// save in progress keeps running.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();


	}

	/**
	 * Updates this instance's status and commits it to preferences. commit writes synchronously,
	 * so a static reader sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist the status in the shared preferences, where the static readers look it up
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}

	}

	/**
	 * Handles the load, expand and save actions, broadcasting the outcome of each.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here one at a time, in the order they were queued, on the worker thread.
		if (intent != null) {
			// Read the action
			final String action = intent.getAction();
			if (Radio231972_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Show the user that we are in action
				setStatus(PlaylistStatus.LOADING);
				// Read the filename and the maximum age of cached playlist, and start loading
				final String filename = intent.getStringExtra(Radio231972_PlaylistManager.EXTRA_FILENAME);
				// The 86400000 ms (24 hour) default applies only when the extra is missing;
				// createLoadIntent always supplies 0.
				final long maxAgeMilliSecs = intent.getLongExtra(Radio231972_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked after the load finishes. Any of the three signals
					// turns the outcome into CANCELLED_LOADING, even if a playlist came back.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// A null playlist leaves the reason in status (STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed). The NOT_LOADED
						// broadcast forwards it; for example, an aged file gives STATUS "STALE".
						if (playlist != null) {
							// Send the load result.
							if (playlist != null) {
								final Intent result = new Intent();
								result.setAction(Radio231972_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// lastPlaylist is set before the broadcast goes out, so receivers
								// calling getLastPlaylist see the new playlist. The status stays
								// FRESH, as loadPlaylist set it.
								Radio231972_PlaylistManager.setLastPlaylist(playlist);
								result.putExtra(Radio231972_PlaylistManager.EXTRA_FILENAME, filename);
								result.putExtra(Radio231972_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(result);
							}
						} else {
							final Intent result = new Intent();
							result.setAction(Radio231972_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra(Radio231972_PlaylistManager.EXTRA_STATUS, status.name());
							result.putExtra(Radio231972_PlaylistManager.EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(result);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (Radio231972_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist. With none set, the request ends as
                // ERROR_EXPANDING with neither filename nor id.
                final Playlist playlistToExpand = lastPlaylist;
                if (playlistToExpand != null) {
                    String sessionId = playlistToExpand.id;

                    Playlist playlistExpanded = null;

                    // Read indentifiying resources, filename, and whether to save
                    final int filesResId = intent.getIntExtra(Radio231972_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Radio231972_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(Radio231972_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(Radio231972_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Radio231972_PlaylistManager.EXTRA_FILENAME);
                    // An empty filename disables saving here. A null filename still passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Radio231972_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The CANCEL flag is checked before any work starts.
                    if (cancelled) {
                        playlistExpanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, sessionId);
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A fresh expander is made for each request and kept in the field, so
                            // CANCEL and onDestroy can reach it. It takes the source playlist's id
                            // and name.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                // Read the index-related resources
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descResId);
                                final String[] trackTypes = res.getStringArray(typesResId);

                                // Copy the playlist's properties to the expander
                                expander.folder = playlistToExpand.folder;
                                expander.expandMode = playlistToExpand.expandMode;
                                expander.orderMode = playlistToExpand.orderMode;
                                expander.repeatMode = playlistToExpand.repeatMode;

                                // build returns a new Playlist; the source playlist object is not
                                // replaced in place.
                                final Playlist replacementPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                playlistExpanded = replacementPlaylist;
                            }
                        }
                    }
                    // A cancel that arrives during expand takes precedence over a playlist that
                    // was built anyway.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, sessionId);
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Send the expand result.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (playlistExpanded != null) {
                            final Intent result = new Intent();
                            result.setAction(Radio231972_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE
                            // writes the expanded version.
                            Radio231972_PlaylistManager.setLastPlaylist(playlistExpanded);
                            result.putExtra(Radio231972_PlaylistManager.EXTRA_PLAYLIST_ID, playlistExpanded.id);
                            broadcaster.sendBroadcast(result);
                        }
                        // The save runs after the EXPANDED broadcast, on the same thread. The
                        // status then moves from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, sessionId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (Radio231972_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Read the filename, and start saving
                final String filename = intent.getStringExtra(Radio231972_PlaylistManager.EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds when the intent is handled; a null playlist is
                // reported as ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            }
        }

    }

    /**
     * Save the playlist to a file.
     *
     * @param playlistToSave  the Playlist to save
     * @param filename  the filename
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {

        // A missing playlist or a null or empty filename is reported before any loader is created.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        } else {
            // Show the user that we are in action
            setStatus(PlaylistStatus.SAVING);

            // Kept in the shared field so onDestroy can see it; onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    // The save is synchronous. Status and broadcast change only after it returns.
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // Send the save result.
                    final Intent result = new Intent();
                    result.setAction(Radio231972_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(Radio231972_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(result);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }

    /**
     * Load a playlist from a filename, and return the Playlist object encapsulating it.
     * If loading fails, or the loaded playlist is older than the maximum age, null is returned.
     *
     * @param filename the filename
     * @return the Playlist object encapsulating the load operation, null if the load operation failed
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Returns null on any failure and leaves the reason in status. A cancelled or failed
        // loader sets no new status, so it stays LOADING.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the age is measured from when the request
                // started, not from when it finished.
                long timeStamp = System.currentTimeMillis();

                loader.load(this, filename);

                // The age check runs only when the loader was neither cancelled nor failed.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long millisSinceFileSavedOnLocalDevice = timeStamp - loader.timestamp;
                    // Example: now 1,000,000, file timestamp 900,000, age 100,000 ms. With a limit
                    // of 86,400,000 it is fresh. A negative age, where the file time is after now,
                    // also counts as stale. A limit of 0 or less skips the check.
                    if (maxAgeMilliSecs > 0 && (millisSinceFileSavedOnLocalDevice < 0 || millisSinceFileSavedOnLocalDevice > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // AudioService is told only after the status is FRESH.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
     * The status is read from the field when the error is sent, so every caller sets the status
     * first. The filename and id extras are added only when they are non-null.
     */
    private void sendError(String filename, String sessionId) {
        final Intent result = new Intent();
        result.setAction(Radio231972_PlaylistManager.BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(Radio231972_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(Radio231972_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (sessionId != null) {
            result.putExtra(Radio231972_PlaylistManager.EXTRA_PLAYLIST_ID, sessionId);
        }
        broadcaster.sendBroadcast(result);
    }

}
