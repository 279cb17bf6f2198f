/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Commands arrive as intents
 * whose action is one of the ACTION_* strings. The current playlist lives in the static
 * loadedPlaylist: a successful load or expand replaces it, and expand and save read it as their
 * input. Each step writes a PlaylistStatus name to SharedPreferences, so other components can ask
 * isLoading, isSaving or isExpanding without binding to the service. Cancel is handled in
 * onStartCommand, not in the worker queue.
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

public class Radio232005_PlaylistManager extends IntentService {
    /**
     * Every command and broadcast action starts with this prefix, which getActionPrefix returns.
     */
    private static final String ACTION_BASE = "net.mivorio.dev260045.app795559.Radio232005.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    static final String ACTION_PLAYLIST_ERROR = ACTION_BASE + "broadcast.ERROR";
    static final String ACTION_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    /**
     * Extra keys use a different base from the actions; it lacks the Radio232005 segment.
     */
    static final String EXTRA_BASE = "net.mivorio.dev260045.app795559.PlaylistManager.extra";
    static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
    static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
    /**
     * Name of the SharedPreferences file; PLAYLIST_STATUS_KEY inside it holds the PlaylistStatus
     * name.
     */
    private static final String PLAYLIST_MANAGER_KEY = "net.mivorio.dev260045.app795559.Radio232005.PlaylistManager";
    private static final String PLAYLIST_STATUS_KEY = "STATUS";
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here sets it back to false.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the stored status; broadcastError and the not-loaded broadcast send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance. Written by a successful load, a successful
     * expand and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences plistManager = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_KEY, Context.MODE_PRIVATE);
        if (plistManager != null && plistManager.contains(PLAYLIST_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(plistManager.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit() writes synchronously, so a later getStoredStatus call in any component sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_KEY, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
     * save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStoredStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public Radio232005_PlaylistManager() {
        super("Radio232005_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // loadTask also holds the saver created by savePlaylist, so the SAVING check keeps an
        // in-progress save from being marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loadTask != null) && (loadTask.isRunning() || loadTask.isPending())) {
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86400000 ms is 24 hours; createLoadIntent passes 0, which turns off
            // the age check in loadPlaylist.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename fails at once with ERROR_LOADING; an empty name is still
            // sent as EXTRA_FILENAME, a null one is omitted.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAge);

            // Cancellation is checked only after the synchronous load returns; if it is set, a
            // loaded playlist is discarded and loadedPlaylist is left unchanged.
            if (cancelled || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast is sent, so a receiver calling getLoadedPlaylist
                    // gets this playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING when the loader reported failure.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever playlist was last loaded or set; with none, it ends in
            // ERROR_EXPANDING and the error carries no playlist id.
            final Playlist unexpandedPlaylist = loadedPlaylist;
            Playlist playlist = null;
            String filename = null;
            boolean saveAfterExpanding = false;

            if (unexpandedPlaylist != null) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Each missing array id defaults to 0, which is not a valid resource id, so
                // callers must supply all four.
                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // An empty filename turns saving off; a null one is left to savePlaylist, which
                // rejects it and reports ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    playlist = null;
                } else if (unexpandedPlaylist == null) {
                    playlist = null;
                } else {
                    final Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        // The expander is kept in a field so onStartCommand and onDestroy can
                        // cancel it while expand runs.
                        expandTask = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (expandTask == null) {
                            playlist = null;
                        } else {
                            final String[] files = resources.getStringArray(filesId);
                            final String[] names = resources.getStringArray(titlesId);
                            final String[] descriptions = resources.getStringArray(descriptionsId);
                            final String[] trackTypes = resources.getStringArray(trackTypesId);

                            // Folder and the three modes are copied so the expanded playlist keeps
                            // the settings of the one it replaces.
                            expandTask.folder = unexpandedPlaylist.folder;
                            expandTask.expandMode = unexpandedPlaylist.expandMode;
                            expandTask.orderMode = unexpandedPlaylist.orderMode;
                            expandTask.repeatMode = unexpandedPlaylist.repeatMode;
                            playlist = expandTask.expand(files, names, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            final String playlistId;
            if (unexpandedPlaylist != null) {
                playlistId = unexpandedPlaylist.id;
            } else {
                playlistId = null;
            }

            // A cancelled expander wins over any result it produced, and loadedPlaylist stays
            // unexpanded.
            if ((unexpandedPlaylist != null) && (expandTask != null) && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the old, unexpanded playlist before loadedPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(unexpandedPlaylist);
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Runs after the EXPANDED broadcast; savePlaylist sends its own SAVED or error
                // broadcast, so this path can emit two.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null loadedPlaylist, or a null or empty filename, ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null) {
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Ending the service also runs onDestroy, which repeats the cancellation for tasks
                // still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only if the loader finishes without being cancelled or failing and the
     * file passes the age check; otherwise it returns null and leaves the status to explain why.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward its age.
                final long currentTicks = System.currentTimeMillis();

                loadTask.load(this, filename);
                if ((loadTask.isCancelled()) || (loadTask.hasFailed())) {
                    return playlist;
                }
                // Example: with maxAge 86400000 and a timestamp 30 hours old, fileAge is
                // 108000000, which exceeds maxAge, so the result is STALE. A timestamp in the
                // future gives a negative age, which is also STALE. A maxAge of 0 or less skips
                // the check.
                final long fileAge = currentTicks - loadTask.timestamp;
                if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loadTask.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only after the status has become FRESH.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException drop) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException error) {
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio232005_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a stored playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXTRA_STATUS reports the status set just before this call, so callers must call setStatus
     * first.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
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

    private void savePlaylist(Playlist playlist, String filename) {
        // Any precondition failure skips straight to the ERROR_SAVING path at the end.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The saver replaces loadTask, which is what the SAVING check in onDestroy protects.
            loadTask = new Playlist.PlaylistLoader(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error path; an IOException falls through to it after
                // the stack trace is printed.
                return;
            } catch (IOException error) {
                error.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Lets other code supply the playlist that ACTION_EXPAND and ACTION_SAVE act on, without
     * loading it first.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

}
