/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are handled at once in onStartCommand on the main thread by setting
 * volatile flags that the worker checks. Each step writes a PlaylistStatus to shared preferences,
 * so the static helpers can read progress from any context without the service instance. Results
 * and failures go out as local broadcasts. The static current playlist links the requests: a load
 * stores it, an expand reads and replaces it, and a save writes it out.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio231866_PlaylistManager extends IntentService {

    /**
     * Created in onCreate; every result goes through this local manager, so only receivers in the
     * same process get the broadcasts.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread. fileStore is replaced by each load and save.
     */
    private volatile Playlist.PlaylistLoader fileStore = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and onDestroy read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel request, it stays true for this service instance, so load and expand
     * requests check it after their work.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives the service instance and other classes can reach it through the
     * getter and setter.
     */
    private static Playlist currentPlaylist;

    public Radio231866_PlaylistManager() {
        super("Radio231866_PlaylistManager");
    }

    private static final String ACTION_LOAD =
            "net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
            "net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.action.EXPAND";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String STATUS_PREFS_KEY =
            "net.mivorio.dev260045.app795559.Radio231866.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Every ACTION_ and BROADCAST_ constant starts with this prefix, so a receiver can match all
     * of them; the EXTRA_ keys do not use it.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but a load or save is left alone while status is
        // SAVING; the expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING &&
                fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here because onHandleIntent only receives an intent after the
            // current one has finished, which is too late to stop it. The intent is still passed
            // to super, so it is queued and later reaches the empty cancel branch.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * These helpers read the persisted status, not the field, so callers need only a
     * ContextWrapper.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus s = readStatus(wrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus s = readStatus(wrapper);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * commit() writes synchronously, so a readStatus call right after this returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(STATUS_PREFS_KEY, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is missing. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                wrapper.getSharedPreferences(STATUS_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String statusName = prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes the maxAgeMs > 0L test in loadPlaylist false, which skips the
        // staleness check.
        Intent result = new Intent(ACTION_LOAD,  null, context,
                Radio231866_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename ends the load with ERROR_LOADING and an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist playList = loadPlaylist(filename, maxAgeMs);
                    // Cancellation from the flag, the loader or the expander wins over a
                    // successful load and gives CANCELLED_LOADING.
                    if (!cancelled && (fileStore == null || !fileStore.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playList != null) {
                            Intent tickIntent = null;
                            if (playList != null) {
                                tickIntent = new Intent();
                                tickIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                tickIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers that
                                // call getCurrentPlaylist get the new one.
                                Radio231866_PlaylistManager.setCurrentPlaylist(playList);
                                tickIntent.putExtra(EXTRA_FILENAME, filename);
                                tickIntent.putExtra(EXTRA_PLAYLIST_ID, playList.id);
                                broadcaster.sendBroadcast(tickIntent);
                            }
                        } else {
                            // status still holds whatever loadPlaylist set, such as STALE or
                            // NOT_FOUND, so receivers can tell why nothing was loaded.
                            Intent tickIntent = new Intent();
                            tickIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            tickIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            tickIntent.putExtra(EXTRA_STATUS, status.name());
                            tickIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(tickIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = getCurrentPlaylist();
                if (pl != null) {
                    String id = pl.id;
                    // Resource ids default to 0 when an extra is absent, and getStringArray(0)
                    // throws Resources.NotFoundException, so callers must supply all four ids.
                    int f = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int t = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int d = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int k = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. With the flag set,
                    // saveAfterExpand is then true, and savePlaylist rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpand =
                            (!"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Cancellation is checked once before the build; a cancel that arrives during
                    // expand is caught through expander.isCancelled() below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        pl = null;
                    } else {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expander copies folder and modes from the current playlist, then
                            // builds a new playlist from four parallel string arrays.
                            expander = new Playlist.PlaylistExpander(pl.id,
                                    pl.name);
                            if (expander != null) {
                                String[] p1 = res.getStringArray(f);
                                String[] p2 = res.getStringArray(t);
                                String[] p3 = res.getStringArray(d);
                                String[] p4 = res.getStringArray(k);
                                expander.folder = pl.folder;
                                expander.expandMode = pl.expandMode;
                                expander.orderMode =
                                        pl.orderMode;
                                expander.repeatMode = pl.repeatMode;
                                pl = expander.expand(p1, p2, p3, p4).build();
                            } else {
                                pl = null;
                            }
                        } else {
                            pl = null;
                        }
                    }
                    // id was taken before expansion because pl may be null by this point.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (pl != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the playlist held before this expansion, since
                            // the expanded one is stored only at setCurrentPlaylist below.
                            AudioService.onPlaylistExpanded(getCurrentPlaylist());
                            Intent tickIntent = null;
                            if (pl != null) {
                                tickIntent = new Intent();
                                tickIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                tickIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Radio231866_PlaylistManager.setCurrentPlaylist(pl);
                                tickIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcaster.sendBroadcast(tickIntent);
                            }
                            // The save runs after the expanded broadcast, so status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpand) {
                                savePlaylist(pl, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = getCurrentPlaylist();
                savePlaylist(pl, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand
            }
        }
    }

    /**
     * The status extra tells receivers which stage failed; filename and id are added only when not
     * null.
     */
    private void broadcastError(String filename, String id) {
        Intent tickIntent = new Intent();
        tickIntent.setAction(BROADCAST_ERROR);
        tickIntent.addCategory(Intent.CATEGORY_DEFAULT);
        tickIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            tickIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            tickIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(tickIntent);
    }

    /**
     * Age is measured from the time taken before load() against the loader's timestamp. Example:
     * maxAgeMs 86400000 and a timestamp two days old give ageMs 172800000, which is STALE, and
     * null is returned. A timestamp in the future gives a negative age and is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist result = null;
        try {
            fileStore = new Playlist.PlaylistLoader();
            if (fileStore != null) {
                long nowMs = System.currentTimeMillis();
                fileStore.load(this, filename);
                // A cancelled or failed load returns null and leaves status at LOADING.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long ageMs = nowMs - fileStore.timestamp;
                    if (maxAgeMs > 0L &&
                            (ageMs < 0L || ageMs > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = fileStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(Playlist toSave, String filename) {
        if (toSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigning fileStore here lets onDestroy see status SAVING and leave this write
            // running.
            fileStore = new Playlist.PlaylistLoader(toSave);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
}
