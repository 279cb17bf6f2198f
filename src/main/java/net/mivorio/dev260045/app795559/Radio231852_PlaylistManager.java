/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a field
 * and in shared preferences, so other components can poll it through readStatus() and the is...()
 * helpers. A loaded or expanded playlist is kept in a static field, which the next EXPAND uses as
 * its template and SAVE writes out. CANCEL is handled in onStartCommand() on the main thread,
 * outside the worker queue: it sets a flag and cancels whichever loader or expander the worker is
 * using.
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
 * This class is used to load, save and expand playlists
 * in a background thread managed by IntentService.
 */
public class Radio231852_PlaylistManager extends IntentService {
    /**
     * The actions this service accepts and the broadcasts it sends both start with this prefix,
     * and getActionPrefix() exposes it so receivers can match them.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app795559.Radio231852.PlaylistManager.";

    private static final String NAME = "Radio231852_PlaylistManager";

    /**
     * Preferences file that holds the last status under STATUS_KEY; setStatus() writes it and
     * readStatus() reads it.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app795559.Radio231852.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app795559.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Zero or a negative value turns off the staleness check in loadPlaylist().
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * 24 hours, used when a LOAD intent has no max-age extra; buildLoadIntent() always sends 0
     * instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    private static final boolean DEFAULT_SAVE_AFTER_EXPANDING = false;

    // Objects
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate(), and every broadcast goes through it, so receivers must register with
     * the LocalBroadcastManager of this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread assigns these while onStartCommand() and onDestroy() read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Mirrors the value last stored in preferences; the broadcasts send its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL start and never cleared in this class, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    public Radio231852_PlaylistManager() {
        super(NAME);
    }

    // Builds an intent that loads the given file without an age limit.
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio231852_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check, so a saved playlist of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Returns the prefix of every action and broadcast of this service.
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Uses PlaylistLoader instance to load a playlist.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Try to load playlist
        Playlist playlist = null;
        // Kept in the field rather than a local so that a CANCEL can reach this loader while
        // load() runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load() so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A load that is cancelled, or that fails without throwing, leaves playlist null
                // and does not change the status, which stays LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Is the playlist fresh or stale?
                    long age = now - playlistLoader.timestamp;
                    // Example with the default limit of 86,400,000 ms: a playlist saved 25 hours
                    // ago has an age of 90,000,000 and is rejected, and a timestamp in the future
                    // gives a negative age and is rejected too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Do not use stale playlist.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent() sends
                    // any broadcast.
                    AudioService.onPlaylistLoaded(playlist);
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

    // Static method so that anything can read the current status.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        // Read from preferences configured by setStatus()
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf() throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // name.
            ret = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    /**
     * Sends the current status name; the filename and playlist id extras are added only when
     * non-null, so receivers must allow for either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the playlist that the next EXPAND uses as its template and that SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails here before the status moves to
        // SAVING, so no save is attempted.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Try to save playlist
        setStatus(PlaylistStatus.SAVING);
        // Replacing the field lets onDestroy() see this loader, and it leaves the loader alone
        // while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            // The SAVED broadcast goes out only after save() returns without throwing.
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Store status in preferences so that anything can read it.
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Store status in preferences so that anything can read it.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                // commit() writes synchronously, so a readStatus() call made right after it sees
                // the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so any component holding a
     * ContextWrapper can call them.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader unless the status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            // Only runs when the status is not SAVING, so a save in progress is never cancelled by
            // the service being destroyed.
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Cancel expanding
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread for one queued intent at a time; each handled action sets a
     * starting status first, so the is...() helpers report work in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing to do without an intent.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Try to load playlist
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to the one-day default, while buildLoadIntent() sets 0.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Don't send broadcasts if cancelled
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                // Checked after the load so that a CANCEL arriving during it overrides any result,
                // even a playlist that did load.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                // Tell apps that no playlist was loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist() left: STALE, NOT_FOUND, ERROR_LOADING, or
                // still LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            // Tell apps that we loaded a playlist
            if (playlist != null) {
                // Tell apps that we just loaded a playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast so receivers calling getCurrentPlaylist() get this
                // playlist.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }
        // Expand the current playlist with the given resource arrays.
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Read once, so a setCurrentPlaylist() call during expansion does not change which
            // template is used.
            Playlist template = currentPlaylist;
            if (template == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Expand playlist
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off, but a null one does not, and then savePlaylist()
            // reports ERROR_SAVING after a successful expansion.
            boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(
                    EXTRA_SAVE_AFTER_EXPANDING, DEFAULT_SAVE_AFTER_EXPANDING);
            // A CANCEL that arrived before this intent was handled skips the expansion.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
            } else if (template != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Kept in the field so a CANCEL can stop it while expand() runs.
                    playlistExpander = new Playlist.PlaylistExpander(template.id, template.name);
                    if (playlistExpander != null) {
                        String[] localFiles = resources.getStringArray(filesResId);
                        String[] localTitles = resources.getStringArray(titlesResId);
                        String[] localDescriptions = resources.getStringArray(descriptionsResId);
                        String[] localTrackTypes = resources.getStringArray(trackTypesResId);
                        // Copy properties from the template playlist
                        playlistExpander.folder = template.folder;
                        playlistExpander.expandMode = template.expandMode;
                        playlistExpander.orderMode = template.orderMode;
                        playlistExpander.repeatMode = template.repeatMode;
                        playlist = playlistExpander.expand(localFiles, localTitles, localDescriptions,
                                localTrackTypes).build();
                    }
                }
            }

            // The expander may have been cancelled while it was running.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                // A cancel during expand() wins over its result, so the new playlist is neither
                // stored nor broadcast.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Tell AudioService which playlist was expanded.
                AudioService.onPlaylistExpanded(template);

                // Tell apps that we just expanded a playlist
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the template as the current playlist before the broadcast, so a
                    // later SAVE writes the expanded one.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) {
                    // Saving runs inline on the worker thread and sends its own SAVED or error
                    // broadcast after the EXPANDED one.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, template.id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist() sets SAVING again if its checks pass, and switches to ERROR_SAVING if
            // currentPlaylist is null or the filename is null or empty.
            setStatus(PlaylistStatus.SAVING);

            // Save playlist
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // savePlaylist() checks for null Filename
            savePlaylist(playlist, filename);
        } else {
            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
            // CANCEL reaches this point as well, because onStartCommand() queues every intent
            // after acting on it.
            return;
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel loading or saving
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // Same direct state change that onDestroy() uses to cancel the loader.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel expanding
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() stops the service, which then runs onDestroy().
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent(), including a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
