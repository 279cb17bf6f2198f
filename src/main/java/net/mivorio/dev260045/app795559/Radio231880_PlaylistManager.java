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
 * Handles asynchronous loading, saving, and expanding of playlists.
 */
public class Radio231880_PlaylistManager extends IntentService {

    public Radio231880_PlaylistManager() {
        super("Radio231880_PlaylistManager");

    }

    // Non-public constants
    // --------------------------------------------------------------------------------
    private static final String ACTION_PREFIX = Radio231880_PlaylistManager.getActionPrefix();
    private static final String ACTION_BROADCAST_PREFIX =
            getActionPrefix() + "broadcast.";

    // Inputs
    static final String ACTION_LOAD
            = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL_LOAD_EXPAND
            = ACTION_PREFIX + "action.CANCEL";

    /**
     * Returns a new "Load playlist" intent that can be passed to
     * {@link Context#startService(Intent)}.
     *
     * @param context  the context in which the Service will run
     * @param filename the filename of the playlist to load */
    static Intent newLoadIntent(Context context, String filename) {

        // Create the intent that will execute the task
        Intent intent = new Intent(Radio231880_PlaylistManager.ACTION_LOAD, null, context,
                Radio231880_PlaylistManager.class);
        // Put the filename in the extras
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /** Returns the prefix of any action constant. */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app795559.Radio231880.PlaylistManager.";
    }


    // Outputs
    // --------------------------------------------------------------------------------
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            ACTION_BROADCAST_PREFIX + "ERROR";

    // Intent extra keys
    // --------------------------------------------------------------------------------

    /** Common prefix of the intent extra keys. */
    private static final String EXTRA_PREFIX =
            "net.mivorio.dev260045.app795559.PlaylistManager.extra.";

    /** Extra key for the filename of the playlist. */
    private static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "FILENAME";
    /** Extra key for the status of the PlaylistManager. */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /** Extra key for the playlist ID. */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /** Extra key for the resource ID of the files string array. */
    static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    /** Extra key for the resource ID of the titles string array. */
    static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    /** Extra key for the resource ID of the descriptions string array. */
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /** Extra key for the resource ID of the track types string array. */
    static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /** Extra key for the Long maximum age for the Playlist. */
    static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /** Extra key for the saveAfterExpanding flag for the Playlist. */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // SharedPreferences file holding the PlaylistManager status.
    /*package*/
    static final String PREFS_NAME =
            "net.mivorio.dev260045.app795559.Radio231880.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Returns true if the {@link PlaylistStatus} is
     * {@link PlaylistStatus#EXPANDING}. */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the {@link PlaylistStatus} is
     * {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}. */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /** Returns true if the {@link PlaylistStatus} is
     * {@link PlaylistStatus#SAVING} or
     * {@link PlaylistStatus#EXPANDING}. */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /** Returns the current status of the PlaylistManager. */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && (settings.contains(PREF_STATUS_KEY))) {
            String statusStr = settings.getString(PREF_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    // Instance fields
    // --------------------------------------------------------------------------------

    /** For broadcasting local intents back to the Activity. */
    private LocalBroadcastManager broadcastManager;

    /** The current status of the PlaylistManager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The Playlist that will be loaded and expanded. */
    private static Playlist currentPlaylist;
    /**
     * The PlaylistLoader that can be used to stop loading. */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The PlaylistExpander that can be used to stop expanding. */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Performs the load, expand or save action requested by the intent.
     *
     * @param intent the intent containing the data for the operation */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000L * 60L * 60L * 24L);
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    if (cancelled
                            || ((loader != null) && (loader.isCancelled()))
                            || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(
                                    ACTION_BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist; // Save for quick reference
                            outIntent.putExtra(EXTRA_FILENAME, fileName);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                    } else {
                        Intent outIntent = new Intent();
                        outIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist origPlaylist = currentPlaylist;
                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String origPlaylistId = origPlaylist.id;

                    int filesArrayResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int mimetypesArrayResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = (!"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false));
                    String[] filesArray = null;
                    String[] titlesArray = null;
                    String[] descriptionsArray = null;
                    String[] mimetypesArray = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                    } else if (origPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Create expanded playlist
                            expander = new Playlist.PlaylistExpander(
                                    origPlaylist.id, origPlaylist.name);
                            if (expander != null) {
                                filesArray = res.getStringArray(filesArrayResId);
                                titlesArray = res.getStringArray(titlesArrayResId);
                                descriptionsArray =
                                        res.getStringArray(descriptionsArrayResId);
                                mimetypesArray =
                                        res.getStringArray(mimetypesArrayResId);
                                expander.folder = origPlaylist.folder;
                                expander.expandMode = origPlaylist.expandMode;
                                expander.orderMode = origPlaylist.orderMode;
                                expander.repeatMode = origPlaylist.repeatMode;
                                playlist = expander.expand(filesArray, titlesArray,
                                        descriptionsArray, mimetypesArray)
                                        .build();
                            }

                        }
                    }
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(origPlaylist);
                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist; // Save for quick reference
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                        .getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_LOAD_EXPAND.equals(action)) {
                // Nothing to do here; cancellation is handled in onStartCommand()
            }

        } // if (intent != null)
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** Cancels any loading or expanding that is still running. */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING)) {
            if ((loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads the raw Playlist without expanding it.
     *
     * @param fileName     file name of playlist xml file
     * @param maxAgeMillis the age (in ms) after which a playlist is considered stale;
     *                     0 or less disables the check */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long nowTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = nowTime - loader.timestamp;
                    if (maxAgeMillis > 0L
                            && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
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
     * Saves the given playlist to a file.
     *
     * @param playlist The Playlist to save
     * @param fileName The filename of the XML file to save */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;
        if ((playlist != null) && (fileName != null)
                && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    success = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent outIntent = new Intent();
                    outIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(outIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sends an intent to the Activity representing failure in a
     * PlaylistManager operation.
     *
     * @param filename      the filename for the playlist that was loaded/saved
     * @param playlistId the playlist ID of the expanded playlist */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sets the status of the PlaylistManager and stores it in the preferences.
     *
     * @param status the {@link PlaylistStatus} to set */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /** Replaces the current playlist. */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_LOAD_EXPAND.equals(action)) {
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

}
