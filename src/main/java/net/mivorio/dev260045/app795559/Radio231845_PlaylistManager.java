/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService and reports each outcome as a local broadcast. Every step writes a status both to
 * a volatile field and to private SharedPreferences, so the static queries can read it from any
 * context without a service instance. A successful load or expand stores its result in the static
 * current playlist, which later expand and save requests read as their input, so a load has to
 * come first. Cancel requests are acted on in onStartCommand on the main thread, which flips state
 * on the loader or expander while the worker thread is still busy.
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

/**
 * Loads, expands and saves the playlist in a separate thread
 */
public class Radio231845_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file where setStatus keeps the status under the key "STATUS".
     */
    private static final String SP_TAG = "net.mivorio.dev260045.app795559.Radio231845.PlaylistManager";

    // actions
    public static final String ACTION_PREFIX = "net.mivorio.dev260045.app795559.Radio231845.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // intent parameters
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS";

    /**
     * Written by the worker thread and read by onDestroy and broadcastError, so it is volatile to
     * keep each thread seeing the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the following variables can be set by a new load/expand/save operation
    // so they need to be visible by other threads
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it keeps the last loaded or expanded playlist even after this service instance
     * stops between requests.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio231845_PlaylistManager() {
        super("Radio231845_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, whereas a load intent without this
     * extra gets the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio231845_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is young
     * enough; otherwise it returns null, leaving status STALE, NOT_FOUND, ERROR_LOADING, or still
     * LOADING after a failed or cancelled load. For example, with a max age of 86,400,000 ms and a
     * timestamp 90,000,000 ms before now, the age exceeds the limit, so the status becomes STALE
     * and null is returned. A negative age, meaning the timestamp lies after the start of the
     * load, also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {

            try {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    // check the age of the playlist against the allowed max age
                    long age = now - playlistLoader.timestamp;

                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller sends any
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
     * Reads the persisted status rather than the field, so it works from any context; a missing
     * key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = context.getSharedPreferences(SP_TAG, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * commit writes synchronously, so a readStatus call from another thread after this returns
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences sp = this.getSharedPreferences(SP_TAG, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes with every error so receivers can tell which step failed; the
     * filename and id are added only when known.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The three static queries below rely on the persisted status, so they reflect the last step
     * written even when no service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a cancel takes effect
     * at once instead of waiting behind a running load or expand. The cancel intent is still
     * passed to super and later reaches onHandleIntent, which does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // allow cancellation when this service is started and the intent is for that action
        if (intent != null && (ACTION_CANCEL).equals(intent.getAction())) {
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

    /**
     * The loader is left alone while saving, since savePlaylist reuses the playlistLoader field to
     * write the file.
     */
    @Override
    public void onDestroy() {
        // cancel any loader or expander that is still running
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without touching the file; otherwise the playlist is wrapped in a loader and written, ending
     * in SAVED with a saved broadcast or in ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * This method is invoked on the worker thread bound to the service
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, leaving the status unchanged.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the allowed age is 24 × 60 × 60 × 1000 = 86,400,000 ms.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            Playlist playlist;

            // An empty filename is rejected before any loader is created.
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);

            // Cancellation wins over a successful load: if the flag, the loader or an expander
            // reports it, the result is dropped and CANCELLED_LOADING is broadcast.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
            } else if (playlist != null) {
                final String bcastMsg = BROADCAST_PLAYLIST_LOADED;
                if (playlist != null && bcastMsg != null) {
                    Intent bcast = new Intent();
                    bcast.setAction(bcastMsg);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    bcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bcast);
                }
            } else {
                final String bcastMsg = BROADCAST_PLAYLIST_NOT_LOADED;
                if (bcastMsg != null) {
                    Intent bcast = new Intent();
                    bcast.setAction(bcastMsg);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    bcast.putExtra(EXTRA_STATUS, status.name());
                    bcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(bcast);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on whatever the last load or expand left in the shared playlist.
            final Playlist inputPlaylist = currentPlaylist;
            String msg = BROADCAST_PLAYLIST_EXPANDED;
            Playlist outputPlaylist = null;
            boolean saveCondition = false;
            String playlistId = null;
            String playlistFilename = null;

            if (inputPlaylist != null) {
                playlistId = inputPlaylist.id;
                int fileRes= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titleRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, but savePlaylist then rejects it with
                // ERROR_SAVING.
                saveCondition = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived earlier skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                } else if (inputPlaylist != null) {
                    /*
                     * If these resources do not exist the Resources class
                     * throws a NotFoundException.
                     */
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                        if (playlistExpander != null) {
                            String[] pathArray = resources.getStringArray(fileRes);
                            String[] titleArray = resources.getStringArray(titleRes);
                            String[] descArray = resources.getStringArray(descRes);
                            String[] trackTypeArray = resources.getStringArray(trackTypesRes);

                            // The expander takes the folder and the expand, order and repeat modes
                            // from the input playlist, so the output keeps them.
                            playlistExpander.folder = inputPlaylist.folder;
                            playlistExpander.expandMode = inputPlaylist.expandMode;
                            playlistExpander.orderMode = inputPlaylist.orderMode;
                            playlistExpander.repeatMode = inputPlaylist.repeatMode;
                            outputPlaylist = playlistExpander.expand(pathArray, titleArray, descArray, trackTypeArray).build();
                        }
                    }
                }
            }

            // Checked before the output, so a cancelled expansion broadcasts CANCELLED_EXPANDING
            // even if an output was built.
            if (inputPlaylist != null && playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (outputPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(inputPlaylist);

                if (outputPlaylist != null && msg != null) {
                    Intent bcast = new Intent();
                    bcast.setAction(msg);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the shared one, so a later save or expand
                    // works on it.
                    currentPlaylist = outputPlaylist;
                    bcast.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
                    broadcastManager.sendBroadcast(bcast);
                }

                // Saving runs right after on the same worker thread, moving the status from
                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                if (saveCondition) {
                    savePlaylist(outputPlaylist, playlistFilename);
                }
            } else {
                // Reached when no playlist had been loaded or when no output was built.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // Saves the shared playlist; if none was loaded, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, playlistFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }
}
