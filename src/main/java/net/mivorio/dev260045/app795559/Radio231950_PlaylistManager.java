/*
 * Loads a playlist file, expands the in-memory playlist with tracks from four string-array
 * resources, and saves it, running one queued intent at a time on the IntentService worker thread.
 * onHandleIntent dispatches on the action suffix appended to getActionPrefix(). Each branch moves
 * a status through setStatus, which mirrors it into private shared preferences so the static
 * readStatus helpers can answer from any component. The playlist lives in a static field: LOAD
 * sets it and EXPAND and SAVE read it, so those two need a successful LOAD in the same process
 * first. Results go out as local broadcasts, and CANCEL is handled in onStartCommand on the main
 * thread.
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

/*
 * Service that loads a playlist from a file, expands it with the tracks listed in string-array
 * resources and saves it back to a file.
 *
 * The current playlist is kept in a static field so that it can be shared with other components,
 * and the service status is kept in the shared preferences so that it can be queried from outside
 * the service.
 */
public class Radio231950_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * setStatus keeps it equal to the value stored in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance, which an IntentService stops once its queue is
     * empty; it is replaced only after a successful load or expansion.
     */
    private static Playlist loadedPlaylist;

    /**
     * The current loader and expander are held in fields so onStartCommand and onDestroy, on the
     * main thread, can cancel work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    /**
     * Set only by a CANCEL intent; as an instance field it starts false again in each new service
     * instance.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate, which runs before any intent is handled, so every broadcast sent here
     * can use it; local broadcasts stay inside the app process.
     */
    private LocalBroadcastManager broadcaster;

    public Radio231950_PlaylistManager() {
        super("Radio231950_PlaylistManager");
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR".
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app795559.Radio231950.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent for this service; the max-age extra of 0 makes loadPlaylist
     * accept the file however old it is, instead of the 24-hour default that onHandleIntent uses
     * when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String id) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio231950_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", id);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // Load the playlist from the given file, unless it is older than maxAgeMillis
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load skips the age check and sets no status here, leaving
                // null to be returned.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAgeMillis 86,400,000 (24 h) and a file timestamp 25 h before now,
                    // age is 90,000,000, so the status becomes STALE and null is returned; a
                    // timestamp later than now gives a negative age, which is also STALE unless
                    // maxAgeMillis is 0 or less.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) { //maxAgeMillis <= 0 means never consider too old
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a playlist that passed the age check.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, kept apart from other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on cancel, failure, stale data, missing file or read error; the caller tells these
        // apart by the status and the cancel flags.
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        // static, so the status is read from the preferences rather than from the instance field
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app795559.Radio231950.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf expects the exact enum name that setStatus wrote.
            newStatus = PlaylistStatus.valueOf(strStatus);
        }
        return newStatus;
    }

    private void broadcastError(String filename, String playlistId)
    {
        // The current status name goes into every error broadcast so receivers can tell which step
        // failed; file name and playlist id are added only when known.
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(i);
    }

    // Storing the playlist in memory after it has been loaded or expanded
    static void setLoadedPlaylist(Playlist playlist) {
        Radio231950_PlaylistManager.loadedPlaylist = playlist;
    }

    // Save the playlist to the given file
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty file name skips saving and ends in ERROR_SAVING
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onStartCommand can reach it, while onDestroy leaves it
            // running because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(i);
                // Returning here keeps a successful save from falling through to the error status
                // and broadcast.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both for invalid arguments and for an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus s) {
        this.status = s;
        // The status is written to the field and, with a synchronous commit, to preferences, so
        // readStatus in another component sees the change as soon as this method returns.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app795559.Radio231950.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers query the persisted status, so they report the last state this service reached
     * even while it is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loader cancellation is skipped while SAVING so a save in progress can finish; the
        // expander is cancelled in every case.
        if(status != PlaylistStatus.SAVING) { //don't interrupt saving of the playlist
            if (loader != null) {
                if (loader.isPending() || loader.isRunning())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;

        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING, then either publishes and broadcasts the playlist or sends
            // PLAYLIST_NOT_LOADED carrying the status loadPlaylist left, such as STALE or
            // NOT_FOUND.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
                // An absent extra means a 24-hour limit, 86,400,000 ms; createLoadIntent passes 0
                // to turn the limit off.
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 3600000); //default 24 hrs

                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked first so a cancelled run reports CANCELLED_LOADING
                    // rather than a plain not-loaded result.
                    if(cancelled || (loader != null && loader.isCancelled())
                            ||(expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if(playlist != null) {
                            if ( playlist != null) {
                                Intent i = new Intent();
                                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast goes out so
                                // receivers calling getLoadedPlaylist get the new one.
                                Radio231950_PlaylistManager.setLoadedPlaylist(playlist);
                                i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", filename);
                                i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(i);
                            }
                        }
                        else {
                            Intent i = new Intent();
                            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                }
                else {
                    // A missing or empty file name never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
             }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND works on the playlist from the last LOAD or EXPAND and needs all four
                // array resource ids, since 0, the default for a missing extra, is not a valid
                // resource id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Radio231950_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
                    // Saving after expansion is read only when the filename extra is not the empty
                    // string; a missing filename still reaches savePlaylist, which then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            ?intent.getBooleanExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                            :false;

                    Playlist updatedPlaylist = null;

                    // Checked before any resources are read, so a cancelled service does no
                    // expansion work.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if(playlist != null) {
                        resources = getResources();

                        if( resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(expander != null) {
                                // The four arrays are read from resources and handed to expand
                                // together with the folder and mode settings copied below.
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);

                                // The expander is built with only id and name, so folder and the
                                // three modes are copied over from the source playlist before
                                // expanding.
                                expander.folder = playlist.folder;
                                expander.expandMode = playlist.expandMode;
                                expander.orderMode = playlist.orderMode;
                                expander.repeatMode = playlist.repeatMode;

                                updatedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's own cancel flag is checked after expanding, because
                    // onStartCommand or onDestroy can cancel it while expand runs.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if(updatedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);

                            if ( updatedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting, as in LOAD, so receivers read the
                                // expanded playlist.
                                Radio231950_PlaylistManager.setLoadedPlaylist(updatedPlaylist);
                                i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", updatedPlaylist.id);
                                broadcaster.sendBroadcast(i);
                            }
                            // Saving runs only after the EXPANDED broadcast, so listeners see the
                            // result first and then a SAVED or error broadcast.
                            if(saveAfterExpanding)
                                savePlaylist(updatedPlaylist, filename);
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist has been loaded in this process, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever playlist the static field currently holds to the requested
                // file.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio231950_PlaylistManager.getLoadedPlaylist();
                String filename = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if((getActionPrefix() + "action.CANCEL").equals(action)) {
                //cancelling is handled in onStartCommand, while this thread may still be busy
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy, so CANCEL
        // raises the flag and cancels the current loader and expander here; the intent is still
        // passed to super, and its branch in onHandleIntent does nothing.
        if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
