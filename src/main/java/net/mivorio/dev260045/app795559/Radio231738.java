/*
 * Drives a screen that lists a radio playlist and controls its playback through a bound audio
 * service. In onCreate the playlist is either built straight from resource arrays or requested
 * from a playlist manager service. That service reports back by local broadcast, handled by an
 * inner receiver that swaps in the loaded playlist, connects it to the audio service and refreshes
 * the list. onStart binds the audio service and registers three local receivers, and onStop saves
 * the playlist, unbinds and unregisters them. The playlist field and the audioService field are
 * the shared state most methods read. A pending autoplay request is used up by whichever runs
 * first with both of them present, service connection or adapter update. Context menu entries
 * fetch track info in background tasks shown through managed dialogs, set a track as a system
 * sound after permission steps, share a description, or drive the audio cache.
 */
package net.mivorio.dev260045.app795559;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as the row-click and context-menu
 * listener for the playlist adapter, so both the control panel and the list route their events
 * back into this class.
 */
public class Radio231738 extends MivorioActivity
                           implements View.OnClickListener,
                           PlaylistAdapter.ItemClickListener,
                           PlaylistAdapter.ContextMenuListener
{
    /**
     * Keys for the saved-instance bundle: onSaveInstanceState writes them and onCreate reads them
     * back, so a key renamed on only one side silently loses that value after rotation.
     */
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Named preferences file that holds the shuffle and repeat modes; it is separate from
     * getPreferences(), which this activity uses for the list scroll position and playback state.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev260045.app795559.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_FILENAME = "Radio231738_playlist.json";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), sent as the maximum age when the saved
     * playlist is loaded; onCreate sends 0 instead while a track info dialog is being shown or
     * fetched.
     */
    private static final long MS_PER_DAY = 86400000L;
    /**
     * Written into audioService.playerType and into play intents every time this screen hands its
     * playlist to the service.
     */
    private static final int PLAYER_TYPE = 3;

    /**
     * Intent actions and extras sent to the audio service; intent matching is by exact string, so
     * these must stay identical to the ones the receiving component checks.
     */
    private static final String ACTION_PLAY = "net.mivorio.dev260045.app795559.audio.action.PLAY";
    private static final String ACTION_START = "net.mivorio.dev260045.app795559.audio.action.START";
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app795559.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app795559.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app795559.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "net.mivorio.dev260045.app795559.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app795559.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "net.mivorio.dev260045.app795559.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "net.mivorio.dev260045.app795559.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "net.mivorio.dev260045.app795559.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE";

    /**
     * Actions sent to AudioCacheService by intent when no bound instance is available to call
     * directly.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "net.mivorio.dev260045.app795559.AudioCache.action.DELETE";

    /**
     * Broadcast actions matched by the AudioServiceReceiver filter that onStart registers with the
     * local broadcast manager.
     */
    private static final String ACTION_STATE_CHANGED = "net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "net.mivorio.dev260045.app795559.broadcast.ERROR";

    /**
     * Result broadcasts and intent extras for SetRingtoneService; setAsRingtone fills the three
     * extras, and SetRingtoneReceiver listens for the two actions.
     */
    private static final String ACTION_RINGTONE_SET = "net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "net.mivorio.dev260045.app795559.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Commands sent to Radio231738_PlaylistManager, and the broadcasts it answers with, which
     * PlaylistManagerReceiver handles; the extras carry the file name, maximum age, resource array
     * ids and an error status name.
     */
    private static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_DID_NOT_LOAD = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "net.mivorio.dev260045.app795559.Radio231738.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays describe a playlist that can be expanded; it decides whether
     * the playlist is loaded from and saved to a file, and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run once the options menu exists, because
     * showRefreshProgress can be called before refreshMenuItem is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when this is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list; it can be replaced by the service's instance when the
     * service is already playing the same list, so both share one current index.
     */
    private Playlist playlist;
    /**
     * Asks for track 0 to start once both the playlist and the service are present; onCreate sets
     * it false, and updateAdapter or onServiceConnected clear it after use.
     */
    private boolean playOnLoad;
    private boolean cacheBound;
    /**
     * Scroll offset of the track info dialog, saved across recreation and reapplied when the
     * dialog is prepared; it is reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;

    private static boolean firstRun = true;
    /**
     * Shared checker used by isParentReachable.
     */
    private static ParentChecker helper = new ParentChecker();
    /**
     * -1 means not yet set; onCreate then fills it from AppInfo.getAppNameResId, and it is later
     * passed to AppInfo.getAppName when building share text.
     */
    int themeColor = -1;
    private int swatchColor;
    private String statusText;
    /**
     * Request code and track index of a sound-setting action waiting on a permission dialog or the
     * system settings screen; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheUpdateTask cacheTask;
    private CacheConnectionHolder queuedTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;

    /**
     * A single Toast is kept and reused, so a new message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;


    /**
     * True only while the service is bound and its playlist counts as the same as this screen's by
     * isSameAs; most UI updates and service broadcasts are ignored when this is false.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From Android M (API 23) on, changing system sounds needs the user-granted write-settings
     * permission; on earlier versions it is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device that reports
     * PHONE_TYPE_NONE is treated as phoneless; that hides the ringtone menu entry and rejects
     * setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)(getSystemService(TELEPHONY_SERVICE));
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Creates the list adapter on the first call and afterwards only swaps its playlist, then
     * restores the saved scroll position. When both playlist and service exist it also uses up a
     * pending autoplay request. If the service is playing or is paused on this same playlist,
     * nothing is started, so returning to the screen does not interrupt playback.
     */
    private void updateAdapter() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio231738));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePreferences in onPause; with no saved value the list starts
        // at the top.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if((playlist != null) && (audioService != null)) {
            // autoPlayTrack comes from the launching intent. It is cleared even when no track was
            // started, so a later adapter update cannot start it unexpectedly.
            if (autoPlayTrack >= 0) {
                Playlist trackPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(trackPlaylist);
                // Example: service paused on another playlist gives play; paused on this playlist
                // or still playing gives nothing. A stopped service always starts the requested
                // track.
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    /*
                     * The service is stopped, or we are paused and the user selected
                     * a track from another playlist.
                     */
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if(playOnLoad) {
                Playlist trackPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(trackPlaylist);
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            // Reached only after one of the two autoplay branches ran, so playOnLoad is cleared
            // once a request has been considered.
            playOnLoad = false;
        }

    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * The local order mode is assigned SEQUENTIAL before the check, so this method returns
     * SEQUENTIAL in every case.
     */
    private Playlist.OrderMode getPlaybackMode() {
        // The default order mode is always set, so the fallbacks below are never reached.
        Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
        if(orderMode == null) {
            if(playlist != null) {
                return playlist.orderMode;
            }
            if(audioService != null) {
                return audioService.getOrderMode();
            }
            orderMode = Playlist.OrderMode.SEQUENTIAL;
        }
        return orderMode;
    }

    /**
     * Applies the order mode to this screen's playlist and to the service's playlist (possibly the
     * same object), then stores the mode name with commit(), which writes synchronously. The toast
     * shows only for a non-empty message, so menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.OrderMode orderMode, String message) {
        if(playlist != null) {
            playlist.orderMode = orderMode;
        }

        Playlist trackPlaylist = null;
        if(audioService != null) {
            trackPlaylist = audioService.getPlaylist();
        }
        if(trackPlaylist != null) {
            trackPlaylist.orderMode = orderMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, orderMode.name());
                editor.commit();
            }
        }
        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when RecyclerView reports NO_POSITION (for example
     * an empty list), plus the playlist's state and current index. Nothing is saved while
     * layoutManager is null.
     */
    private void savePreferences() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Receives the audio service once binding completes. It takes the service from the binder,
     * refreshes the now-playing area, and resumes blinking if this playlist is paused. It then
     * reconciles the service's playlist with this screen's playlist and plays any pending autoplay
     * track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            // serviceRef.get() may yield null, so the code that follows checks audioService before
            // using it; updateNowPlaying checks it as well.
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if(audioService != null) {
                if (isPlayingThisPlaylist()
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                    startBlinking();
                }
            }
            // Three cases: the service has no tracks, so it takes this playlist; it has the same
            // playlist, so this screen adopts the service's instance so index and state match what
            // is playing; or it has another playlist, which is left untouched.
            if((playlist != null) && (audioService != null)) {
                Playlist trackPlaylst = audioService.getPlaylist();
                if((trackPlaylst == null)
                        || (trackPlaylst.size() == 0)) {
                    /*
                     * The service has no tracks.
                     * Connect this playlist.
                     */
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setCachingEnabled(false);
                }
                else if (playlist.isSameAs(trackPlaylst)) {
                    /*
                     * The service plays this playlist.
                     * Use its copy here and in the adapter.
                     */
                    playlist = trackPlaylst;

                    audioService.playerType = PLAYER_TYPE;
                    audioService.setCachingEnabled(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(trackPlaylst);
                    }
                }
                // Unlike updateAdapter, this path plays the requested track without checking
                // whether the service is stopped or paused, so a pending request always starts
                // here once a playlist exists.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                }
                else if(playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The running track-info fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a value written on a background thread is seen on the UI thread. It is
     * saved across recreation, and hasNewHtml compares stream URIs against it.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress. It is saved in the
     * bundle so a recreated activity restarts the fetch when the progress dialog is prepared
     * again.
     */
    AudioItem gettingTrackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    private boolean bindRequested;
    /**
     * Example: with lastBadHtml null any non-null value counts as new; a value equal to
     * lastBadHtml returns false, and onPrepareDialog then shows empty info without fetching again.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the handler. That handler
     * belongs to the main thread, so the dialogs are touched there even when the result arrives
     * from a worker. The progress dialog is removed, the text fields filled, the scroll reset to
     * the top, and the info dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry points through which other classes reach this activity's private state: one
     * shows track info, the others clear the scroll offset, the pending item or the task and
     * return the cleared value.
     */
    static void access$3100(Radio231738 activity, AudioItem item, TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }

    static int access$5000(Radio231738 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem access$5300(Radio231738 activity) {
        activity.gettingTrackInfoItem = null;
        return null;
    }

    static TrackInfoTask access$5500(Radio231738 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Fills the fields read by onPrepareDialog. With info present the title gains the song title
     * after a blank line; for example, item "Jazz FM" and song "Blue" give "Jazz FM", two line
     * breaks, "Blue". Status, listener counts and bitrate go on separate lines. Artist, album and
     * year are always blank here, so those dialog sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String infoText;
        if((info != null) && (info != TrackInfo2.empty())) {
            String lineBreak = System.getProperty("line.separator");
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + lineBreak + lineBreak + info.getSongTitle()
                    : item.title;
            infoText = getString(
                    info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineBreak
                    + getString(
                            R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners) + lineBreak
                    + getString(
                            R.string.metadata_peak_listeners,
                            info.peakListeners) + lineBreak
                    + getString(
                            R.string.metadata_max_listeners,
                            info.maxListeners) + lineBreak
                    + getString(
                            R.string.metadata_bitrate,
                            info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            infoText = "";
        }
        trackInfoShoutcast = infoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * On connect it loads and merges the shared cache index, then points the service at this
     * screen's own cache file, in that order. Disconnect also drops any queued cache task.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Radio231738_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            queuedTask = null;
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Ids for the managed dialogs created in onCreateDialog and refreshed in onPrepareDialog each
     * time showDialog is called.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int lastRotation = -1;

    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Track index requested by the launching intent, or -1 when none.
     */
    private int autoPlayTrack = -1;

    /**
     * Each run of the runnable flips the elapsed-time view between visible and invisible; it runs
     * while playback is paused, and stopBlinking leaves the view visible.
     */
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null) {
                timeCurrentView.setVisibility(
                        titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Feature switches for the context menu: with the three sound flags false, those entries are
     * never added and their menu handlers do nothing, while sharing is enabled.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Asks the playlist manager to load the saved JSON playlist with the given maximum age. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                null,
                this,
                Radio231738_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,
                PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. An empty
     * expander-built playlist carrying folder and modes is handed to the manager first through its
     * static setter, and that must happen before startService so the service finds it. The service
     * is asked to save after expanding, and the spinner runs until EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST,
                null,
                getApplicationContext(),
                Radio231738_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio231738/radio_playlist_795559_260045_231738";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        playlistExpander.orderMode = getPlaybackMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio231738_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra(EXTRA_FILES_RESID,
                R.array.Radio231738_track_files);
        intent.putExtra(EXTRA_TITLES_RESID,
                R.array.Radio231738_track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RESID,
                R.array.Radio231738_track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RESID,
                R.array.Radio231738_track_types);
        intent.putExtra(EXTRA_FILENAME,
                PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING,
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Stores the pending action, then explains why write-settings access is needed. OK opens the
     * system screen for this package, which reports back through onActivityResult with
     * REQUEST_WRITE_SETTINGS; Cancel or dismissal clears the pending action.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons; it tells them apart by the which argument.
     */
    private void showPermissionDialog(
            String reason,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(reason)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Checks the storage permission. If granted, it applies the sound at once and clears the
     * pending action. Otherwise it asks directly, or after an explanation when the system says one
     * is due. The answer comes to onRequestPermissionsResult under the same request code, which
     * then reads pendingTrackIndex.
     */
    private void applyWithPermission(
            int requestCode,
            int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio231738.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Maps request codes 1–3 to ringtone types 1, 2 and 4; any other code applies nothing
            // but still clears the pending action.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_SOUND: {
                    setAsRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM: {
                    setAsRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String text) {
       if((text != null) && (text.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
       }
    }

    /**
     * Same pattern as setShuffleMode: it updates the service and the local playlist, persists the
     * mode name, and toasts only a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if((message != null) && (message.length() > 0)) {
            showToast(message);
        }

    }

    /**
     * Looks the view up lazily and caches it, because the control panel is inflated from a stub
     * and may not be present.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if((timeCurrentView == null) && (findViewById(R.id.time_current) != null)) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(currentTimeText);
        }
    }

    private TextView timeCurrentView;
    private boolean titleVisible = false;
    private SeekBar seekBar;

    /**
     * Refreshes the seek bar and elapsed time from the service, then reschedules itself 1000 ms
     * later only while the service is still playing, so the loop ends when playback pauses or
     * stops. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                final int currentPos = audioService.getPosition();
                if(seekBar != null) {
                    if(currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormat.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    if(currentPos != -1) {
                        setCurrentTimeText(TimeFormat.format(currentPos));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Makes the index current, takes the item from the adapter to confirm the row exists, hands
     * the playlist to the service and starts the play action with that index. Clearing
     * trackTitleView makes updateNowPlaying look the title view up and set the title again. If the
     * service is not bound yet, it is bound and onServiceConnected does the update.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setCachingEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            trackTitleView = null;
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Pause shows only when playing and the service holds this playlist; otherwise play shows. For
     * example, the service playing another playlist leaves play visible here.
     */
    private void updatePlayButtons(boolean playing) {
        final boolean thisPlaylist = (playing && isPlayingThisPlaylist());
        if((playButton == null) && (findViewById(R.id.play) != null)) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(thisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }


        if((pauseButton == null) && (findViewById(R.id.pause) != null)) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even when the title view is missing, so onSaveInstanceState still keeps
     * it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        TextView titleView = null;
        if(trackTitleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
            trackTitleView = titleView;
        }
        if(trackTitleView == null) {
            return;
        }
        trackTitleView.setText(text);
    }

    private TextView trackTitleView;

    /**
     * Expands the refresh item's action view as a busy indicator. Before the menu exists it only
     * sets the flag that onCreateOptionsMenu checks.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is set only when
     * trackTitleView is null, so callers clear that field to force a refresh. The progress loop
     * starts when playback is running.
     */
    private void updateNowPlaying() {
        if((audioService != null) && isPlayingThisPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                setCurrentTimeText(currentPos != -1 ? TimeFormat.format(currentPos) : "0:00");
                if(audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Gives the service a newly loaded playlist while keeping its place. If the service's playlist
     * does not match the field, the service is left alone unless the new list counts as the same.
     * In that case the current index is taken from the service's list when its item matches the
     * service's current item, otherwise the current item is searched for in the new list by item
     * and then by URI. Playback state is copied before the swap.
     */
    private void connectPlaylist(Playlist connectPlaylist) {
        if((audioService != null) && (connectPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.matches((Object)playlist)) {
                    if(!servicePlaylist.isSameAs(connectPlaylist)) {
                        return;
                    }
                    int currentTrackIdx = servicePlaylist.getCurrentIndex();
                    if((currentTrackIdx == -1)
                            || !AudioItem.areSame(
                                    servicePlaylist.getItem(currentTrackIdx),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            currentTrackIdx = connectPlaylist.indexOf(item);
                            if(currentTrackIdx == -1) {
                                currentTrackIdx = connectPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            currentTrackIdx = -1;
                        }
                    }
                    if(connectPlaylist.isValidIndex(currentTrackIdx)) {
                        connectPlaylist.setCurrentIndex(currentTrackIdx);
                    }
                }
                /*
                 * Carry the service's playback state over to the new playlist.
                 */
                connectPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(connectPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * Starts the blinking that marks paused playback.
     */
    private void startBlinking() {
        if(titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Leaves the time view visible after stopping, so it never stays hidden mid-blink.
     */
    private void stopBlinking() {
        if((titleBlinker != null) && (timeCurrentView != null)) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise checks the file
     * at the path the cache service builds.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, not a live stream,
     * and telephony for ringtones, toasting the first failure. Only when all pass does it start
     * SetRingtoneService with the item, folder and type. An index of -1 gives the
     * could-not-get-item toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        /*
         * Setting a sound needs mounted external storage.
         */
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        ringtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if(!hasTelephony() && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        }
        /*
         * There is no external storage mounted.
         */
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }
    /**
     * Returns the label for types 1, 2 and 4; any other value throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int stringId = R.string.ringtone;
        switch(ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected decodes. Track info is offered whenever the row has an item; the other
     * entries depend on the feature flags, and ringtone also on telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Permission request codes shared by applyWithPermission and onRequestPermissionsResult; 50 is
     * kept apart from them for the write-settings screen.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_SOUND = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids; onContextItemSelected also handles groups 11 to 19.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;

    /**
     * Sound types sent to SetRingtoneService and mapped to labels by ringtoneTypeLabel.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Produces "radio_event" by lower-casing "Radio" and adding a suffix.
     */
    private static String getAnalyticsEvent() {
        return ("Radio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio231738_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Routes the control buttons. Play hands this playlist to the service and starts at its
     * current index, or 0 without a playlist. Pause and stop just send the service's actions.
     * Previous and next command the service only when it holds this playlist; otherwise they move
     * this list's current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        final int viewId = view.getId();
        if(viewId == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = PLAYER_TYPE;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                if(playlist != null) {
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
                }
                else {
                    intent.putExtra(EXTRA_TRACK_INDEX, 0);
                }
                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);

                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if(viewId == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        }
        else if(viewId == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        }
        else if(viewId == R.id.prev) {
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                }
            }
        }
        else if(viewId == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            else {
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if(viewId == R.id.indicator_shuffle) {
            // getPlaybackMode always reports SEQUENTIAL, so this branch always turns shuffle on.
            if(getPlaybackMode() == Playlist.OrderMode.SEQUENTIAL) {
                setShuffleMode(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(viewId == R.id.indicator_repeat) {
            switch(Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds share text. Example: title "T", album "A", artist "R", year "1999" gives "T (A, R,
     * 1999)"; title only gives "T". A shareable URI is appended after a space, an item with no
     * title falls back to its URI, and a null item gives empty text. The result is always wrapped
     * in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String info = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String ext = item.year;

                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveShoutcast = (ext != null) && (ext.length() > 0);
                if (haveAlbum || haveArtist || haveShoutcast) {
                    info = item.title + " (";
                    if (haveAlbum) {
                        info = info + album;
                        if (haveArtist) {
                            info = info + ", " + artist;
                        }
                        if (haveShoutcast) {
                            info = info + ", " + ext;
                        }
                    } else {
                        if (haveArtist) {
                            info = info + artist;
                            if (haveShoutcast) {
                                info = info + ", " + ext;
                            }
                        } else {
                            info = info + ext;
                        }
                    }
                    info = info + ")";
                } else {
                    info = item.title;
                }

                if (item.hasShareableUri()) {
                    if (info.length() > 0) {
                        info = info + " ";
                    }
                    info = info + item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                info = item.uri;
            }
        }
        return getString(R.string.listening_to, info);
    }

    /**
     * Negative positions, such as a row no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int i) {
        if(i < 0) {
            return;
        }
        playTrack(i);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id is the track position and the group id selects the action; id -1 goes to the
     * superclass. Groups 11–13 and 19 act on the audio cache, 14–18 on playback or saved progress,
     * and unknown groups go to the superclass. Every other path, handled or not, ends by returning
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuItemIndex = menuItem.getItemId();
        if(menuItemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int menuGroupId = menuItem.getGroupId();
        switch(menuGroupId) {
            // Only records the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog.
            case TRACK_INFO:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if(item != null) {
                        item.type.isLiveStream();
                        gettingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case RINGTONE:
                // Sound changes take two steps: first write-settings access, then storage
                // permission in applyWithPermission, which performs the change once both are
                // granted.
                if(canSetRingtone) {
                    if (canWriteSettings()) {
                        applyWithPermission(REQUEST_RINGTONE, menuItemIndex);
                    }
                    else {
                        requestWriteSettings(REQUEST_RINGTONE, menuItemIndex);
                    }
                    return true;
                }
                break;
            case NOTIFICATION:
                if(canSetNotificationSound) {
                    if(canWriteSettings()) {
                        applyWithPermission(REQUEST_SOUND, menuItemIndex);
                    }
                    else {
                        requestWriteSettings(REQUEST_SOUND, menuItemIndex);
                    }
                    return true;
                }
                break;
            case ALARM:
                if(canSetAlarmSound) {
                    if(canWriteSettings()) {
                        applyWithPermission(REQUEST_ALARM, menuItemIndex);
                    }
                    else {
                        requestWriteSettings(REQUEST_ALARM, menuItemIndex);
                    }
                    return true;
                }
                break;
            // Shares describeItem's text as plain text, falling back to an app-name message if
            // that text is empty; a missing playlist or item gives an error toast instead.
            case SHARE:
                if(canShare) {
                    int errorResId = -1;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            String info = describeItem(item);
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    } else {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG)
                                .show();
                    }
                }
                break;
            // Downloads the track with autoplay. Each PendingIntent gets a fresh request code from
            // RequestCodes.next(), because the system reuses a PendingIntent whose request code
            // and intent match an existing one. The play intent embeds a second PendingIntent that
            // reloads the saved playlist, and the cache service fires the outer one when the
            // download is done.
            case 11: {
                // Download the track, then play it.
                if(playlist != null) {
                    final AudioItem item = playlist.getItem(menuItemIndex);
                    if((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent(
                                ACTION_PLAY,
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra(EXTRA_TRACK_INDEX, menuItemIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                        if(currentPlaylist != null) {
                            playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        }
                        playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio231738_PlaylistManager.getActionPrefix());
                        if((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra(EXTRA_TITLE, title);
                        }
                        Intent loadIntent = Radio231738_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(
                                EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));

                        PendingIntent intent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0);
                        if(intent != null) {
                            if(audioCacheService != null) {
                                audioCacheService.downloadWithOptions(item.uri, false, true, intent);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        ACTION_CACHE_DOWNLOAD,
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, item.uri);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, intent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                .show();
                        }
                        return true;
                    }
                }
                break;
            }
            // Downloads for offline use without autoplay, directly through a bound cache service
            // or by intent otherwise; live streams and items not downloadable are skipped.
            case 12:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if((item != null)
                            && item.isDownloadable()
                            && !item.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(item.uri);
                            return true;
                        }
                        else {
                            Intent intent = new Intent(
                                    ACTION_CACHE_DOWNLOAD,
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, item.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            case 13:
                if((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if(item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            // Both groups simply play the selected track.
            case 14:
            case 15: {
                playTrack(menuItemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only when the service holds this playlist and the row is its
            // current track; otherwise nothing is sent.
            case 16: {
                if((audioService != null) && (playlist != null)) {
                    Playlist trackPlaylist = audioService.getPlaylist();
                    if(playlist.isSameAs(trackPlaylist) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setCachingEnabled(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case 17: {
                if((audioService != null) && (playlist != null)) {
                    Playlist trackPlaylist = audioService.getPlaylist();
                    if(playlist.isSameAs(trackPlaylist) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setCachingEnabled(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Resets saved progress to 0: for the current track of the playing list the service's
            // playback is reset too, otherwise only the cache record. The list is redrawn whenever
            // something changed.
            case 18: {
                if((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if(playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setCachingEnabled(false);
                        audioService.resetPlayback();
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(menuItemIndex), 0);
                        }
                        changed = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(menuItemIndex), 0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly when the cache service is bound, otherwise through
            // an ACTION_CACHE_DELETE intent.
            case 19:
                if(playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if(item != null) {
                        if(audioCacheService != null) {
                            audioCacheService.delete(item.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                ACTION_CACHE_DELETE,
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(EXTRA_FROM_URI, item.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen in order: toolbar, control panel from the stub, button listeners, then
     * the list. It restores saved state, reads autoplay from the intent, and then obtains the
     * playlist. While the manager is loading or expanding, no new request is sent and only the
     * spinner is resumed; otherwise an expandable list is loaded from file, and a fixed list is
     * built from the arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio231738_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                /*
                 * In case the inflation ever fails, make the control panel invisible.
                 */
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout; later code reaches its adapter without checking
        // the view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }
        boolean wasAlreadyShowingTrackInfo = false;

        if (savedInstanceState != null) {
            wasAlreadyShowingTrackInfo = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = wasAlreadyShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD7_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(
                    BUNDLE_KEY_GETTING_TRACK_INFO);
            // A fetch that was running counts as showing info, which makes the load below ask for
            // maximum age 0.
            if (gettingTrackInfoItem != null) {
                wasAlreadyShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(
                    BUNDLE_KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if(intent != null) {
            // Index of a track to play on arrival, or -1; it is used by updateAdapter or
            // onServiceConnected.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnLoad = false;
        if(!Radio231738_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio231738_track_types,
                R.array.Radio231738_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !wasAlreadyShowingTrackInfo) ? MS_PER_DAY : 0;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                /*
                 * Build up playlist elements from arrays.
                 */
                playlistExpander.folder = "Radio231738/radio_playlist_795559_260045_231738";
                playlistExpander = playlistExpander.withResources(this,
                    R.array.Radio231738_track_files,
                    R.array.Radio231738_track_titles,
                    R.array.Radio231738_track_descriptions,
                    R.array.Radio231738_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                playlistExpander.orderMode = getPlaybackMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.ownerClassName = getClass().getName();
                playlist = playlistExpander.build();
                updateAdapter();
            }
        }
        else {
            // After recreation the flags come from the bundle; on a fresh start they are
            // recomputed from the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio231738_track_types,
                    R.array.Radio231738_track_files);
                needRefreshAction = playlistExpandable;
            }

            /*
             * If there is a refresh in progress, we will want to update the UI.
             */
            if(Radio231738_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        /*
         * This will allow the user to use the hardware volume button
         * to change the music volume.
         */
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.showBanner(this, contentAdLayout);

        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colour from the toolbar theme attribute.
        applyToolbarTheme(-1);

    }

    /**
     * Shows share as an action or removes it. The refresh item is kept only when needRefreshAction
     * is set, and a spinner requested before the menu existed starts now. Removing the item also
     * nulls refreshMenuItem so later spinner calls only set the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * For the info dialog, fills the title and shows the artist, album, year, status and
     * description sections only when non-empty. The scroll is applied in a posted runnable so it
     * runs after layout. For the progress dialog, this is where the fetch begins, so a progress
     * dialog restored after recreation starts a fresh fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (gettingTrackInfoItem != null) {
                final AudioItem item = gettingTrackInfoItem;
                // Live streams are queried only when the URI differs from lastBadHtml; otherwise
                // empty info is shown at once.
                if (item.type.isLiveStream()) {
                    boolean newHtml = hasNewHtml(item.uri);
                    if (newHtml) {
                        gettingTrackInfoItem = item;
                        Radio231738Closure15 listener = new Radio231738Closure15(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    Radio231738Closure16 listener = new Radio231738Closure16(this, item);
                    // Asset items are read from the APK's assets under the playlist folder; for
                    // example folder "F" and uri "a.mp3" open "F/a.mp3". If the asset cannot be
                    // opened, state is cleared and a handler posting reports it.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String directory = playlist.folder;
                            if ((directory != null) && (!"".equals(directory))) {
                                filename = directory + "/" + filename;
                            }
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio231738Closure17(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No pending item, as when the dialog is prepared again after its fetch finished,
                // so a handler posting is used instead.
                if (handler != null) {
                    handler.post(new Radio231738Closure18(this));
                }
            }
        }
    }

    /**
     * The info view is inflated once and kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach it. Closing or cancelling the info dialog clears
     * showingTrackInfo. Cancelling the progress dialog cancels a running fetch and removes the
     * dialog, so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if((trackInfoTask != null)) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }

        }
        return dialog;
    }

    /**
     * When returning to a stopped screen with an expandable list, the manager's last status
     * decides: EXPANDED rebuilds the list, SAVED reloads the file with one-day maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio231738_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(MS_PER_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the service once: bindRequested blocks a second bind while one is pending, and onStop
     * clears it after unbinding. Each receiver is registered only while its field is null, and
     * onStop nulls them, so start and stop pairs never double-register.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    ACTION_START,
                    null,
                    this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_STATE_CHANGED);
            intentFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(ACTION_POSITION_CHANGED);
            intentFilter.addAction(ACTION_TRACK_CHANGED);
            intentFilter.addAction(ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            playlistFilter.addAction(ACTION_PLAYLIST_DID_NOT_LOAD);
            playlistFilter.addAction(ACTION_PLAYLIST_SAVED);
            playlistFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            playlistFilter.addAction(ACTION_PLAYLIST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * The playlist is handed over through the manager's static setter before the service starts,
     * so the save command finds it.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                ACTION_SAVE_PLAYLIST,
                null,
                this,
                Radio231738_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        Radio231738_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels cache work, unbinds, and unregisters all receivers. Cached views are dropped so they
     * are looked up again after restart, and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if((playlistExpandable) && !Radio231738_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Unhandled items go to the superclass. Both shuffle items set handled to false after changing
     * the mode, so they are passed on too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch(menuItem.getItemId()) {
            case R.id.refresh: {
                savePreferences();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            }
            // Prefers the service's now-playing text, skipping the no-track placeholder, plus a
            // shareable URI. Without a track it describes this playlist's current item, and empty
            // text falls back to an app-name message.
            case R.id.share: {
                String info = "";
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.hasShareableUri()) {
                            if (info.length() > 0) {
                                info = info + " ";
                            }
                            info = info + item.uri;
                        }
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        info = describeItem(item);
                    }
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.OrderMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.OrderMode.SHUFFLE, null);
                handled = false;
                break;
            default:
                break;
        }
        if(!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, contentAdLayout);
    }

    /**
     * Cancels any running fetch so it cannot post into a destroyed activity, then drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if((trackInfoTask != null)) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The scroll offset is written only while the info dialog is showing and its view exists;
     * otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (gettingTrackInfoItem != null) {
            bundle.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }

        bundle.putString(BUNDLE_KEY_LAST_BAD7_HTML, lastBadHtml);
        bundle.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if((showingTrackInfo)
                && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(BUNDLE_KEY_STATUS_TEXT, statusText);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track index comes from pendingTrackIndex, stored before the request, and nothing is set
     * when the first result is denied. Pending values are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the write-settings screen, the pending action continues to the storage permission step
     * only if access is now granted and both pending values are set; otherwise they are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    applyWithPermission(
                            pendingRequestCode,
                            pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A swatch of -1 means none was found, so the control panel keeps its background; the theme
     * colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarTheme(themeColor);
    }

    /**
     * Picks the primary colour: the passed colour, or for -1 the text colour of the toolbar theme,
     * keeping the initial value if the attribute does not resolve. A tint is derived from it into
     * secondaryColor. The views are looked up again here rather than through the cached fields.
     */
    private void applyToolbarTheme(int themeColor) {
        if(themeColor == -1) {
            int resID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resID != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(
                        this,
                        resID));
            }
        }
        else {
            this.primaryColor = themeColor;
        }
        this.secondaryColor = primaryColor;
        int resID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resID != 0) {
            this.secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(
                    this,
                    resID),
                    primaryColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Supplies the layout for the base activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles playlist manager results. Whether to hand the list to the service is decided before
     * the field is replaced, by comparing against the old playlist. The loaded list then gets the
     * modes, is connected to the service and shown. After a load it is saved again; after
     * expansion the manager already saves it. A missing playlist changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receivingContext, Intent intent) {
            String action = intent.getAction();
            if(ACTION_PLAYLIST_LOADED.equals(action)) {
                boolean playOnLoad = false;
                if(audioService != null) {
                    Playlist playing = audioService.getPlaylist();
                    playOnLoad = ((playing == null) || playing.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getPlaybackMode();

                Playlist loadedPlaylist = Radio231738_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;

                    connectPlaylist(playlist);

                    updateAdapter();
                    savePlaylist();

                    // playOnLoad can only be true when audioService was non-null above, so the
                    // service is used safely here.
                    if(playOnLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if(ACTION_PLAYLIST_DID_NOT_LOAD.equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                refreshPlaylist();
            }
            else if(ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean playOnLoad = false;
                if(audioService != null) {
                    Playlist playing = audioService.getPlaylist();
                    playOnLoad = ((playing == null) || playing.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getPlaybackMode();

                Playlist loadedPlaylist = Radio231738_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;

                    connectPlaylist(playlist);

                    updateAdapter();

                    if(playOnLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                hideRefreshProgress();
            }
            else if(ACTION_PLAYLIST_SAVED.equals(action)) {
            }
            else if(ACTION_PLAYLIST_ERROR.equals(action)) {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant; only an expansion error changes the UI, by hiding the spinner.
                String statusString = intent.getStringExtra(EXTRA_STATUS);
                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receivingContext, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls, dropping them while the service holds another
     * playlist. State changes update the buttons, time, blinking and title, then redraw the list.
     * Position broadcasts move the seek bar and time, and errors replace the title with the
     * message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receivingContext, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingThisPlaylist()) {
                return;
            }
            if(ACTION_STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // Clears the title on stop unless it already shows the no-track
                        // placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if(ACTION_POSITION_CHANGED.equals(action)) {
                if(seekBar != null) {
                    int currentPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
                else {
                    int currentPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
            }
            else if(ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String title = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text shows the no-track placeholder. Text arriving while stopped is
                // blanked unless the title already shows the placeholder.
                if((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                }
                else {
                     if((audioService != null)
                         && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                         && (statusText != null)
                         && !statusText.equals(getString(R.string.no_track))) {
                         title = "";
                     }
                }
                setTrackTitle(title);
            }
            else if(ACTION_TRACK_CHANGED.equals(action)) {
            }
            else if(ACTION_ERROR.equals(action)) {
                String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if(msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk on a worker thread; the activity field must
     * be set before execute. Without a service it fixes cached flags and DOWNLOADED states against
     * file existence. With a service it also starts QUEUED downloads when storage is writable,
     * marks other tracks still PLAYING or STREAMING as STOPPED, and records the current track's
     * state. The list is redrawn if anything changed.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Boolean> {

        Radio231738 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if((activity.playlist == null) || (activity.audioCacheService == null)) {
                if(activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }
            else {
                boolean storageReadable = FileUtils.isExternalStorageAvailable();
                boolean downloadAllowed = FileUtils.isExternalStorageWritable();
                if(activity.audioService == null) {
                    int count = activity.playlist.size();
                    for(int i=0; (i<count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String fromUri = item.uri;

                            if(activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if(cacheItem.cached) {
                                    // A cached file that still exists needs no change; a missing
                                    // one has its cached flag cleared.
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                }
                                else {
                                    // Only DOWNLOADED items are checked: a present file sets the
                                    // cached flag, a missing one resets the state to NONE.
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isPlayingCurrent = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentPlaylist || !isPlayingCurrent)) {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track records STREAMING, PLAYING or PAUSED from the
                            // service. When the service is neither playing nor paused the record
                            // is left as it is.
                            if (playingCurrentPlaylist && isPlayingCurrent) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    cacheState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.audioCacheService.setItemState(fromUri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if(!isCancelled()) {
                if(changed) {
                    if(activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receivingContext, Intent intent) {
            String action = intent.getAction();
            if(!ACTION_RINGTONE_SET.equals(action)) {
                ACTION_RINGTONE_ERROR.equals(action);
            }
        }
    }

}
