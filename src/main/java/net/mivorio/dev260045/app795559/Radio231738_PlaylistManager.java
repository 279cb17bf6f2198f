/*
 * Runs playlist loading, template expansion and saving as queued intents on the IntentService
 * worker thread, and keeps the resulting playlist in a static field that the rest of the process
 * shares. Each step records its status in a volatile field and in private shared preferences, so
 * other components can poll it through readStatus and its helpers. Results go out as local
 * broadcasts that carry the filename, the playlist ID or the status name. An expand request takes
 * currentPlaylist as its template, so a playlist must be loaded or set first, and the expanded
 * result can be saved straight after. Cancel intents are caught in onStartCommand on the main
 * thread before they are queued, so they can flag the loader or expander that is running now.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio231738_PlaylistManager extends IntentService {
    // Intent actions that this service can handle
    private static final String ACTION_LOAD   = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.action.CANCEL";

    private static final String PREF_NAME = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager";
    private static final String PREF_ITEM_STATUS = "STATUS";

    /**
     * 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000). It applies only when a load intent lacks
     * the max-age extra, and createLoadIntent always supplies 0.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Intent extra parameters
     */
    public static final String EXTRA_FILENAME      = "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS";

    static final String BROADCAST_PLAYLIST_LOADED     = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED   = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED      = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.broadcast.ERROR";

    // The current playlist
    private static Playlist currentPlaylist = null;
    /**
     * This is read on the main thread in onDestroy and written on the worker thread by setStatus,
     * hence volatile. Broadcasts send its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each load and save replaces this loader. onStartCommand and onDestroy run on the main thread
     * and set its state to CANCELLED while the worker thread uses it.
     */
    private volatile PlaylistLoader fileLoader;
    private volatile PlaylistExpander expander;
    /**
     * This is set only by a cancel intent. Once it is true, every later load or expand handled by
     * this service instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * This is assigned in onCreate, before any intent is handled. Every result and error goes
     * through it, so broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcaster;

    public Radio231738_PlaylistManager() {
        super("Radio231738_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit class makes the intent start this service. A max age of 0 turns off the
        // staleness check in loadPlaylist, so a file of any age loads.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio231738_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        // This cuts ACTION_LOAD just before "action", giving the namespace that ends in
        // "Radio231738.PlaylistManager." with its trailing dot. The action and broadcast names
        // share that prefix, but the EXTRA_ names do not.
        return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("action"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING so a write in progress can finish. A
        // pending or running load is flagged cancelled, and a pending or running expander is
        // cancelled.
        if (status != PlaylistStatus.SAVING && fileLoader != null
                && (fileLoader.isPending() || fileLoader.isRunning())) {
            // Cancel the loader, unless the playlist is being saved
            fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This stays null unless a load or an expansion succeeds. Null selects the not-loaded or
        // error broadcast below.
        Playlist newPlaylist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                // A null or empty filename sends an error broadcast without a filename extra. The
                // method then falls through to its end without loading.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // loadPlaylist sets STALE, FRESH, NOT_FOUND or ERROR_LOADING itself, and the
                    // not-loaded broadcast below passes that status on.
                    newPlaylist = loadPlaylist(filename, maxAge);
                    // A cancel can arrive on the main thread while the load runs, so the flags are
                    // checked afterwards. Any of the flags wins even if a playlist was produced,
                    // and that result is dropped.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on success, so a failed load
                            // leaves the previous playlist as the expand template.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Notify the activity that the playlist was not loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The receiver learns why from this status. For example, a file older than
                        // maxAge gives STALE, and a missing file gives NOT_FOUND.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final String filename, templatePlaylistID;
                final boolean saveAfter;
                // The template is copied into a local variable, so a later setCurrentPlaylist
                // cannot swap it out during the expansion.
                Playlist templatePlaylist = currentPlaylist;

                if (templatePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                templatePlaylistID = templatePlaylist.id;

                // Each missing ID defaults to 0, which is not a valid resource, so getStringArray
                // below would throw Resources.NotFoundException. All four extras must be given.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false. When the
                // save extra is true, savePlaylist then rejects the null filename with
                // ERROR_SAVING.
                saveAfter =  !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylist.id);
                }
                else {

                    if (templatePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the template's id and name here, and its folder
                            // and three mode fields are copied below. The four resource arrays
                            // supply the candidate files and their titles, descriptions and track
                            // types.
                            expander = new PlaylistExpander(templatePlaylist.id,
                                    templatePlaylist.name);

                            String[] filenamesToCheck, titlesArrays,
                                    descriptionsArray, trackTypes;

                            if (expander != null) {
                                filenamesToCheck = resources.getStringArray(filesResID);
                                titlesArrays = resources.getStringArray(titlesResID);
                                descriptionsArray = resources.getStringArray(descriptionsResID);
                                trackTypes = resources.getStringArray(trackTypesResID);

                                expander.folder = templatePlaylist.folder;
                                expander.expandMode =
                                        templatePlaylist.expandMode;
                                expander.orderMode = templatePlaylist.orderMode;
                                expander.repeatMode =
                                        templatePlaylist.repeatMode;

                                // The expander may be cancelled from the main thread while this
                                // runs, which the check after this block detects.
                                newPlaylist = expander.expand(filenamesToCheck,
                                        titlesArrays, descriptionsArray, trackTypes).build();
                            }
                        }
                    }
                }
                // This check comes before the result is published, so a cancelled expansion leaves
                // currentPlaylist unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylistID);
                    return;
                }
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the template, not the new playlist, and this happens
                    // before the expanded playlist replaces currentPlaylist.
                    AudioService.onPlaylistExpanded(templatePlaylist);
                    if (newPlaylist != null) {

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // The save runs on this same worker thread after the broadcast, so listeners
                    // get EXPANDED first and then SAVED or an error.
                    if (saveAfter) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templatePlaylistID);
                }
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This writes whatever the static playlist holds. A null playlist, for example
                // before any load, ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
                return;
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so it can reach
            // the job the worker thread is running now. The cancel intent itself is still queued,
            // and onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancel flag
                cancelled = true;

                if (fileLoader != null) {
                    // Tell the loader that it has been cancelled.
                    fileLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // Tell the PlaylistExpander that it has been cancelled
                    expander.cancel();
                }

                // stopSelf() without a start ID stops the service even with intents still queued,
                // and this leads to onDestroy.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This reads what setStatus persisted, so other components can check progress without binding
     * to the service. It returns UNKNOWN when nothing is stored, and valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_ITEM_STATUS)) {
            String statusStr = sharedPreferences.getString(PREF_ITEM_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is set first so the broadcasts that follow carry the new name. commit() writes
     * synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_ITEM_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error together with the current status.
     * @param filename the playlist file, or null
     * @param playlistID the playlist ID, or null
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extras for the filename and the ID are added only when they are non-null, so
        // receivers must allow for them to be absent.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Loads the playlist from a file.
     * @param filename the playlist file
     * @param maxAge the maximum age of the file in milliseconds, or 0 for any age
     * @return the playlist, or null if it is missing, stale or was not read
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Staleness worked through with maxAge 86,400,000: a file stamped 90,000,000 ms ago gives
        // millisSinceModTime 90,000,000, which exceeds maxAge, so the status is STALE and null is
        // returned. A timestamp in the future gives a negative age and is stale too. A maxAge of 0
        // skips the check.
        Playlist p = null;

        fileLoader = new PlaylistLoader();

        if (fileLoader != null) {
            try {
                long playlistLastModTime;
                long now = System.currentTimeMillis();

                // Read the playlist file. If it was saved recently enough,
                // convert it, otherwise return null.
                fileLoader.load(this, filename);

                // Check if cancelled
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    // This returns without changing the status, which stays LOADING. The caller
                    // then reports either a cancellation or a not-loaded broadcast.
                    return null;
                }

                // The file was loaded successfully
                playlistLastModTime = fileLoader.timestamp;
                long millisSinceModTime = now - playlistLastModTime;

                if (maxAge > 0L
                        && (millisSinceModTime < 0L || millisSinceModTime > maxAge)) {

                    setStatus(PlaylistStatus.STALE);

                    return null;
                }

                // Convert it into a playlist
                p = fileLoader.getPlaylist(this);

                // FRESH is set only after the conversion returns, so an IOException thrown while
                // converting ends in ERROR_LOADING instead.
                setStatus(PlaylistStatus.FRESH);

                // Register the playlist with AudioService
                AudioService.onPlaylistLoaded(p);
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Save the playlist.
     * @param p the playlist to save
     * @param filename the file to save it to
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING, and no
        // loader is created.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            boolean writeOK = false;

            // The saving loader replaces fileLoader while the status is SAVING, so onDestroy does
            // not cancel it.
            fileLoader = new PlaylistLoader(p);
            if (fileLoader == null) {
                return;
            }

            try {
                fileLoader.save(this, filename);
                writeOK = true;

                if (writeOK) {
                    // SAVED and its broadcast happen only when save returns without an exception.
                    // An IOException leaves writeOK false, which leads to ERROR_SAVING and an
                    // error broadcast.
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (!writeOK) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }

        }
    }

    /**
     * Returns the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Setting this changes both the template for the next expand and what ACTION_SAVE writes.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
}
