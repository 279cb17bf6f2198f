/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist, expanding the
 * current playlist from string-array resources, and saving it to a file. Each step records its
 * PlaylistStatus both in a field and in private shared preferences, so the static helpers can
 * check progress from other components without binding to the service. Results go out as local
 * broadcasts, and the loaded or expanded playlist is kept in a static field that later EXPAND and
 * SAVE requests read. CANCEL is handled in onStartCommand, on the main thread, by setting flags
 * and loader or expander state that the worker checks between steps.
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

import net.mivorio.dev260045.app795559.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app795559.Playlist.PlaylistLoader;

public class Radio231784_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "net.mivorio.dev260045.app795559.Radio231784.PlaylistManager.action.LOAD";
    public static final String FILENAME = "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME";
    private static final String EXPAND = "net.mivorio.dev260045.app795559.Radio231784.PlaylistManager.action.EXPAND";
    static final String SAVE = "net.mivorio.dev260045.app795559.Radio231784.PlaylistManager.action.SAVE";
    private static final String CANCEL = "net.mivorio.dev260045.app795559.Radio231784.PlaylistManager.action.CANCEL";
    public static final String MAX_AGE_MILLISECS = "net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PLAYLIST_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app795559.Radio231784.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app795559.Radio231784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app795559.Radio231784.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app795559.Radio231784.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "net.mivorio.dev260045.app795559.Radio231784.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the preferences file that holds the status string under the key "STATUS".
     */
    private static final String PLAYLIST_MANAGER_PREFS = "net.mivorio.dev260045.app795559.Radio231784.PlaylistManager";

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile PlaylistExpander expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance and stays available to EXPAND and
     * SAVE requests handled by a later instance.
     */
    private static Playlist currentPlaylist;

    public Radio231784_PlaylistManager() {
        super("Radio231784_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a stored playlist of any age. An intent without
     * the extra gets the 86400000 ms (24 hour) default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(Radio231784_PlaylistManager.ACTION_LOAD, null, context, Radio231784_PlaylistManager.class);
        intent.putExtra(Radio231784_PlaylistManager.FILENAME, filename);
        intent.putExtra(Radio231784_PlaylistManager.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Covers the action and broadcast names only; the extra keys use a shorter prefix without
     * "Radio231784.".
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app795559.Radio231784.PlaylistManager.";
    }

    /**
     * Returns null when the loader is cancelled or fails, when the file is missing or unreadable,
     * or when the stored playlist is too old. A cancelled or failed load leaves the status
     * unchanged, so it stays LOADING. Example: with a maximum age of 86400000 and a timestamp
     * 90000000 ms old, the age exceeds the limit, the status becomes STALE and null is returned. A
     * timestamp later than now gives a negative age, which is rejected unless the maximum is
     * non-positive.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted toward the playlist's age.
                final long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                final long ageMillisecs = currentTime - loader.timestamp;
                // A non-positive maximum age accepts a playlist of any age
                if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent sends
                    // BROADCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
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
     * Reads the status last committed by setStatus, or UNKNOWN if none was stored. valueOf throws
     * IllegalArgumentException for a string that is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                readStatus = PlaylistStatus.valueOf(status);
            }
        }
        return readStatus;
    }

    /**
     * The STATUS extra carries the status already set by the caller, which lets receivers tell
     * apart error, cancel and stale outcomes. The filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Radio231784_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without trying to
     * write. Otherwise the loader field is replaced with one wrapping the playlist, so onDestroy,
     * which sees status SAVING, leaves it running.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus called from elsewhere sees the new value once
     * this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the next two helpers read the persisted status, so they work from any component
     * that has a ContextWrapper.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before delivering any intent, so the broadcast manager is
        // ready before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (Radio231784_PlaylistManager.ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Radio231784_PlaylistManager.FILENAME);
            // The fallback of 86400000 ms, 24 hours, applies only when the extra is absent.
            final long maxAgeMillisecs = intent.getLongExtra(Radio231784_PlaylistManager.MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation can come from the CANCEL flag, from the loader, or from an expander
                // left over from an earlier EXPAND in this instance. Any of these turns the result
                // into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {

                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(Radio231784_PlaylistManager.FILENAME, filename);
                            broadcast.putExtra(Radio231784_PlaylistManager.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The STATUS extra explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader reported failure.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra(Radio231784_PlaylistManager.FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
        } else if (Radio231784_PlaylistManager.EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // A local copy is taken so that a concurrent setCurrentPlaylist cannot swap the
            // playlist partway through the expansion.
            final Playlist currentPlaylist = Radio231784_PlaylistManager.currentPlaylist;
            String playlistId = null;
            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;
                final int filesResId = intent.getIntExtra(Radio231784_PlaylistManager.FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Radio231784_PlaylistManager.TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Radio231784_PlaylistManager.DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Radio231784_PlaylistManager.TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Radio231784_PlaylistManager.FILENAME);
                // Only an empty filename turns saving off here. A null filename still passes, and
                // savePlaylist then reports it as ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(Radio231784_PlaylistManager.SAVE_AFTER_EXPANDING, false);

                // Cancellation is checked before any resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Folder and modes are copied so the expanded playlist keeps the
                            // current playlist's settings.
                            expander.folder = currentPlaylist.folder;
                            expander.expandMode = currentPlaylist.expandMode;
                            expander.orderMode = currentPlaylist.orderMode;
                            expander.repeatMode = currentPlaylist.repeatMode;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expand takes priority over a playlist that was
                // built anyway.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist the expansion started from, before the
                    // static field is replaced with the expanded one.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio231784_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(Radio231784_PlaylistManager.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // The save runs on this same worker call, so SAVED or ERROR_SAVING follows
                        // right after EXPANDED.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, null);
            }
        } else if (Radio231784_PlaylistManager.SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(Radio231784_PlaylistManager.FILENAME);
            // The static playlist set by the last load, expansion or setCurrentPlaylist is what
            // gets saved.
            savePlaylist(currentPlaylist, filename);
        } else if (Radio231784_PlaylistManager.CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
     * running work at once rather than after it. The cancelled flag is never reset, so any request
     * still queued in this instance ends as cancelled.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio231784_PlaylistManager.CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // CANCEL intents are still queued through the superclass and reach the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
