/*
 * Runs playlist work on the IntentService's background thread: loading a saved playlist from a
 * file, expanding the current playlist from four string-array resources, and saving it back. A
 * static field holds the current playlist, which load and expand replace and save reads. Each step
 * writes its status both to a volatile field and to shared preferences, so other components can
 * poll it through the static status helpers. Results go out as local broadcasts. A cancel intent
 * is caught in onStartCommand, so it can stop a loader or expander that is already working.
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

public class Radio231929_PlaylistManager extends IntentService {
    /**
     * Shared across instances, so a playlist loaded by one run of the service is still there for a
     * later expand or save request.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile. Nothing shown resets it to false.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status;

    /**
     * Both are kept as fields only so that onStartCommand and onDestroy can cancel whichever one
     * is running.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231929.PlaylistManager.action.LOAD", null, context, Radio231929_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getActionPrefix() {
        // The trailing dot lets the action names be built by appending to it, and is cut off to
        // form the preferences file name.
        return "net.mivorio.dev260045.app795559.Radio231929.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, or when the loader reports that it
     * was cancelled or failed. In those cases the status field says why, except after cancel or
     * failure, where it stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so a slow read does not add to the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!(this.loader.isCancelled() || this.loader.hasFailed())) {
                    // With a positive maximum age, a file that is too old or dated in the future counts as stale.
                    long age = currentTimeMillis - this.loader.timestamp;
                    // Example: with the default max age of 86400000 ms (24 h), a file written 2 h
                    // earlier has age 7200000 and loads as FRESH. At 25 h it is STALE and no
                    // playlist is returned.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Both getStatus and setStatus use a preferences name built the same way, the action
        // prefix without its final dot. A missing key reads as UNKNOWN.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio231929_PlaylistManager() {
        super("Radio231929_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The status in the broadcast is whatever setStatus recorded just before, so callers must set
     * the status first.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // An empty or null file name is rejected before any loader is created, and the status is
        // set to ERROR_SAVING.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit writes synchronously on this worker thread, so the status is on disk before any
     * broadcast that follows it.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a load that is pending or running is cancelled. A save in progress is left alone,
        // so the file is not cut off partway through writing.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isPending() || this.loader.isRunning()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.expander == null || !(this.expander.isPending() || this.expander.isRunning()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            Intent broadcast;
            String action = intent.getAction();
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            String saveFileName;
            if (("net.mivorio.dev260045.app795559.Radio231929.PlaylistManager.action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
                // When the extra is missing, the max age falls back to 24 hours. createLoadIntent
                // always sets it to 0.
                long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeMillis);
                // A cancel counts even if loadPlaylist returned a playlist. The loaded playlist is
                // then discarded and not made current.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        broadcast.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", fileName);
                        broadcast.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    return;
                } else {
                    // Covers stale, missing and unreadable files. Receivers tell them apart by the
                    // STATUS extra.
                    broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the current playlist set by an earlier load, so a LOAD must
                // come first.
                playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that the audio service is told about the playlist as it was before
                // expansion, and so the id is still there for errors after playlist is replaced.
                Playlist original = playlist;
                String playlistId = playlist.id;
                filesResId = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                saveFileName = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null file name is not equal to "", so the save flag is still read.
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(saveFileName)) {
                    saveAfterExpanding = intent.getBooleanExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                } else if (playlist == null) {
                    playlist = null;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander == null) {
                            playlist = null;
                        } else {
                            // Any resource id missing from the intent defaults to 0.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander is built from the id and name only, so the folder and
                            // the expand, order and repeat modes are copied over by hand.
                            this.expander.folder = playlist.folder;
                            this.expander.expandMode = playlist.expandMode;
                            this.expander.orderMode = playlist.orderMode;
                            this.expander.repeatMode = playlist.repeatMode;
                            playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    } else {
                        playlist = null;
                    }
                }
                // An expander cancelled while it worked wins over a result. Otherwise a null
                // playlist means a step above failed.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(original);
                        if (playlist != null) {
                            Intent expandedBroadcast = new Intent();
                            expandedBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedBroadcast.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the current one before the save,
                            // because savePlaylist is given this new object.
                            currentPlaylist = playlist;
                            expandedBroadcast.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expandedBroadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, saveFileName);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                String fileName = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, fileName);
                return;
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
        // thread, so this is where a running job can be stopped. The intent is still passed on and
        // later reaches the empty CANCEL branch.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stopping the service leads to onDestroy, which checks the loader and expander again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
