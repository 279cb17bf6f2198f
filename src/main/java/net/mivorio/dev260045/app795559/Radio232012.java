/*
 * Runs a radio playlist screen. It lists tracks in a RecyclerView, binds to AudioService and
 * steers it with action intents, and gets its playlist from Radio232012_PlaylistManager, which
 * loads, expands and saves it in the background and replies through local broadcasts. The shared
 * `playlist` field is the hinge: PlaylistManagerReceiver replaces it, syncServicePlaylist and
 * playTrackAt hand it to the service, and isPlaybackActive compares it with the service's playlist
 * to decide whether broadcasts and buttons apply to this screen. The lifecycle order matters:
 * onStart binds the service and registers three receivers, and onStop saves the playlist, unbinds
 * and unregisters them. Context-menu actions cover sharing, caching and setting a ringtone, and a
 * track can be set as a ringtone only after a write-settings step and a storage-permission step.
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

import net.mivorio.dev260045.app795559.AudioService.PlaybackState;
import net.mivorio.dev260045.app795559.CacheItem.CacheState;
import net.mivorio.dev260045.app795559.Playlist.AdvanceReason;
import net.mivorio.dev260045.app795559.Playlist.ExpandMode;
import net.mivorio.dev260045.app795559.Playlist.OrderMode;
import net.mivorio.dev260045.app795559.Playlist.RepeatMode;

/**
 * Also serves as the click listener for the transport buttons and as the adapter's row-click and
 * context-menu callback; the adapter is built in refreshList with `this` passed for both listener
 * roles.
 */
public class Radio232012 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Despite its name, this is the key under which saveListPosition stores the first fully
     * visible row in the activity's own preferences, and refreshList reads it back to restore the
     * scroll.
     */
    private static final String PREFS_NAME = "listIndex";
    /**
     * Group ids for the context-menu entries. onCreateItemContextMenu adds an entry under one of
     * these ids only when the matching *Allowed flag is set, and onContextItemSelected checks that
     * flag again before acting.
     */
    private static final int SET_RINGTONE_ALLOWED = 1;
    private static final int SET_NOTIFICATION_ALLOWED = 2;
    private static final int SET_ALARM_ALLOWED = 3;
    private static final int SET_SHARE_ALLOWED = 4;
    /**
     * Group id for the track-info entry, kept apart from the ids above so that
     * onContextItemSelected can test for it before its switch.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Ids for the deprecated showDialog API; onCreateDialog builds these two dialogs and
     * onPrepareDialog fills them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * These request codes are passed to requestPermissions and also choose the sound type when a
     * grant comes back, so each code maps to exactly one RINGTONE_TYPE_* value.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen, which onActivityResult watches for so it
     * can continue the ringtone flow.
     */
    private static final int REQUEST_SYSTEM_WRITE_PERMISSION = 50;
    /**
     * Sound types sent to SetRingtoneService; their values 1, 2 and 4 match RingtoneManager's
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Sent as the PLAYER_TYPE extra and written into audioService.playerType each time this screen
     * hands a playlist to the service.
     */
    private static final int PLAYER_TYPE = 3;
    private static boolean analyticsEnabled = true;
    private static ParentChecker parentLookup = new ParentChecker();
    /**
     * Created when the activity is constructed, so it posts to the main looper; task callbacks use
     * it to get dialog work onto the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * -1 means not set yet; onCreate fills it from AppInfo.getAppNameResId and share texts pass it
     * to AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * Together with the next field, this holds a ringtone request while the user passes through
     * the permission screens. Despite its name, pendingRingtoneType stores the playlist position,
     * not a sound type, and -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private int toolbarColor;
    private SeekBar seekBar;
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private TextView timeCurrentView;
    private Toast toast = null;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Both colors are overwritten by applyToolbarTheme, and only baseColor is applied to the
     * control views.
     */
    private int baseColor = -536870913;
    private int tintedColor = -536870913;
    /**
     * These track-info values outlive the dialog: onSaveInstanceState stores them, onCreate
     * restores them, and onPrepareDialog reads them each time the info dialog is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A non-null value means a track-info lookup is running or must be restarted. It is saved as a
     * parcelable, so a recreated activity shows the progress dialog again and onPrepareDialog
     * re-issues the fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * The last stream URL recorded as yielding bad metadata. isNewBadHtml skips the Shoutcast
     * lookup for that URL. It is volatile because it may be touched off the main thread, and it is
     * kept across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * serviceBinding is set before bindService is called, so a second onStart does not bind twice
     * while the first bind is still connecting; onStop resets both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Restored from the saved state. playlistExpandable decides whether onStop saves the playlist
     * and onRestart reloads it, needRefreshAction keeps the refresh menu item, and
     * refreshProgressActive asks onCreateOptionsMenu to start the spinner once that item exists.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean refreshProgressActive;
    /**
     * When this is set, the first track starts playing as soon as both the service and the
     * playlist are ready; it is consumed by onServiceConnected or refreshList.
     */
    private boolean reloadPending;
    /**
     * Null whenever the menu has no refresh item; start/stopRefreshAnimation then only record the
     * wanted state in refreshProgressActive.
     */
    private MenuItem refreshItem;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheConnectionHolder cacheBinder;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private ImageButton stopButton;
    private CacheSyncTask cacheTask;
    private TextView trackTitleView;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    private boolean titleBlinkOn = false;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. The first of
     * onServiceConnected or refreshList that finds both service and playlist ready plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Wires the bound AudioService to this screen. It takes the service reference from the binder,
     * brings the controls up to date, and then makes sure the service and the activity use the
     * same playlist before any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            // The reference from serviceRef can be null; every later use of audioService checks
            // for that.
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            // A service that is already paused on this screen's playlist resumes the blinking time
            // display, which the Paused broadcast would otherwise start.
            if (audioService != null && isPlaybackActive()
                    && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Make sure that our playlist will be the active one if we're
            // currently playing.
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                if (sp != null && sp.size() != 0) {
                    // When the service is already on an equivalent playlist, the activity adopts
                    // the service's instance, so the current index and playback state seen by the
                    // adapter are the live ones.
                    if (playlist.isSameAs(sp)) {
                        playlist = sp;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setCachingEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else {
                    // Set up the playlist now that we're connected to the
                    // service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setCachingEnabled(false);
                }

                // Auto-play from the intent takes precedence over a pending reload, and both clear
                // reloadPending so refreshList does not start the track a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Used for the cache service. loadAndMerge reads "audio_cache.dat" before setCurrentFile names
     * this screen's own file, so merged state lands in the right store.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            cacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrentFile("Radio232012_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinder = null;
        }
    };
    /**
     * Each time BlinkHelper runs this task, the elapsed-time view alternates between visible and
     * invisible, for example invisible, visible, invisible. The blinking is started for a paused
     * state and stopped, with the view forced visible, on Preparing, Playing and Stopped.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // The task re-posts itself every 1000 ms only while the service reports playing, so
            // pausing or stopping ends the chain. A position of -1 shows "0:00". It posts on the
            // seek bar when there is one and on the time view otherwise.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    static void access$3100(Radio232012 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static int access$5000(Radio232012 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem access$5300(Radio232012 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask access$5500(Radio232012 radio) {
        radio.pendingTask = null;
        return null;
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio232012_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in this order: inflate the control stub so the buttons exist, attach list
     * layout, restore saved UI state, read the auto-play extra, then obtain the playlist. An
     * expandable playlist is requested from the manager service; otherwise one is built
     * synchronously from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean savedShowingTrackInfo = false;
        boolean savedPendingItem = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio232012_activity_title);

        // The stub swaps in radio_controls. With the inflated id set to NO_ID, the inflated root
        // keeps the id from its own layout.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not cached, and clicks route to onClick.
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

        // Find the recycler view for the list of tracks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Set the LayoutManager - this one lays out the list as vertical list of
        // items.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }

        // Initialize from a previous instance of this Activity, if we have one.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            savedPendingItem = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title shown before recreation without waiting for the service.
                setTrackTitle(statusText);
            }

            // Update refresh action menu state.
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        reloadPending = false;
        // If the manager service is not mid-load, this screen decides how to get a playlist;
        // otherwise it waits for the manager's broadcast.
        if (!Radio232012_PlaylistManager.isLoading(this)) {
            // Let the service load the playlist.
            boolean loadPlaylist = Playlist.isExpandable(this,
                    R.array.Radio232012_track_types, R.array.Radio232012_track_files);
            if (loadPlaylist) {
                playlistExpandable = true;
                needRefreshAction = true;
                // The max-age extra is 0 when a track-info dialog or lookup is being restored, and
                // 86,400,000 ms (24 hours) otherwise.
                loadPlaylist(savedShowingTrackInfo
                        || savedPendingItem ? 0L : 86400000L);
            } else {
                playlistExpandable = false;
                // We have to create it manually
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio232012/radio_playlist_795559_260045_232012";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio232012_track_files,
                        R.array.Radio232012_track_titles,
                        R.array.Radio232012_track_descriptions,
                        R.array.Radio232012_track_types);
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.orderMode = getShuffleMode();
                resourceBuilder.repeatMode = RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // The playlist exists now, so the adapter can be bound immediately; no broadcast
                // will deliver it.
                refreshList();
            }
        } else {
            // The playlist manager service is already running.
            if (savedInstanceState == null) {
                // The expandable flags are only recomputed on a fresh start, since after
                // recreation they come from the saved bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio232012_track_types, R.array.Radio232012_track_files);
            }
            // If the manager is still expanding, the spinner is shown again; without a menu yet,
            // startRefreshAnimation only sets refreshProgressActive.
            if (Radio232012_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, ad);
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 tells applyToolbarTheme that there is no swatch color yet and it should use the
        // toolbar theme's text color.
        applyToolbarTheme(-1);
    }

    /**
     * Reads the player type preference, binds the audio service, and registers the three local
     * receivers. Each registration happens only when the field is null, and onStop nulls them
     * after unregistering, so every start is paired with exactly one stop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect up to an instance of the audio service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("net.mivorio.dev260045.app795559.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.Radio232012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio232012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio232012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio232012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio232012.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls if the service was still bound from before; otherwise
        // onServiceConnected does it.
        syncPlaybackUi();
    }

    /**
     * Persists an expandable playlist unless the manager is already saving, cancels the cache
     * sync, unbinds the service, and unregisters all receivers. Clearing trackTitleView and
     * seekBar makes the next syncPlaybackUi re-find the views and re-read the title.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Time to save our playlist if it's expandable and
        // it doesn't already exist.
        if (playlistExpandable) {
            if (!Radio232012_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both binding flags are reset so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Writes the same keys that onCreate reads. The scroll offset is taken from the live dialog
     * only while it is showing; otherwise the last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            // If we're waiting for track info, save the item so the request
            // can be made again.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save the current state of the user interface.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Only an expandable playlist is refreshed on return. An EXPANDED status triggers a new
     * expansion, and a SAVED one reloads the file with the 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio232012_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list scroll position and playlist state are written on every pause, so they survive the
     * activity being killed in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The track-info task is cancelled so it does not post results to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, ad);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes the row position as its item id and the action as its group id, which is
     * the pair onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        // Add a header with the title of the item.
        AudioItem ai = playlist.getItem(position);
        if (ai != null) {
            menu.setHeaderTitle(ai.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone entries are offered only on devices with a phone radio, while notification and
        // alarm sounds need no phone.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(SET_RINGTONE_ALLOWED, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(SET_NOTIFICATION_ALLOWED, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(SET_ALARM_ALLOWED, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(SET_SHARE_ALLOWED, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the item id holding the playlist position. Cases that fall
     * through to the final return true still consume the event even when nothing was done, and
     * only unknown group ids reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Sets pendingItem and shows the progress dialog; onPrepareDialog for that dialog starts
        // the actual lookup, so pendingItem must be set first.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem ti = playlist.getItem(position);
                if (ti != null) {
                    ti.type.isLiveStream();
                    pendingItem = ti;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound type takes two steps. If the app may already write system settings, it
            // goes straight to the storage-permission step; otherwise it first asks the user to
            // allow writing settings. The position rides along in the pending fields.
            case SET_RINGTONE_ALLOWED:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(
                                REQUEST_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_RINGTONE_PERMISSION, position);
                    }
                    return true;
                }
                break;
            case SET_NOTIFICATION_ALLOWED:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(
                                REQUEST_NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_NOTIFICATION_PERMISSION, position);
                    }
                    return true;
                }
                break;
            case SET_ALARM_ALLOWED:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(REQUEST_ALARM_PERMISSION,
                                position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION,
                                position);
                    }
                    return true;
                }
                break;
            // Shares the item's formatted text. An empty result falls back to the app-name text,
            // and a missing playlist or item shows a toast without sharing.
            case SET_SHARE_ALLOWED:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    String shareText = null;
                    if (playlist != null) {
                        AudioItem contentItem = playlist.getItem(position);
                        if (contentItem != null) {
                            shareText = buildNowPlayingText(contentItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Downloads the track and plays it when it is cached. The play intent is wrapped as a
            // PendingIntent and handed to the cache service, which fires it after the download.
            // Each PendingIntent gets its own request code from RequestCodes.next, so the play and
            // load intents are not merged with earlier ones.
            case 11:
                // Download the track and play it once it is cached.
                if (playlist != null) {
                    AudioItem offlineItem = playlist.getItem(position);
                    if (offlineItem != null && offlineItem.isDownloadable() && !offlineItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = offlineItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", PLAYER_TYPE);
                        if (p != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID",
                                    p.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio232012_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that reloads the saved
                        // playlist file, so the service can rebuild the playlist.
                        Intent loadIntent = Radio232012_PlaylistManager.createLoadIntent(this,
                                "Radio232012_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPending != null) {
                            // The bound cache service is called directly; otherwise the same
                            // request is sent as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.downloadWithOptions(offlineItem.uri, false, true, playPending);
                            } else {
                                Intent download = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI",
                                        offlineItem.uri);
                                download.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
                                download.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT",
                                        playPending);
                                startService(download);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Caching without playback follows the same bound-or-intent split, with AUTOPLAY
            // false; live streams and items that cannot be downloaded are skipped.
            case 12:
                // Download the track without playing it.
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri);
                            return true;
                        }
                        Intent download = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        download.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI",
                                downloadItem.uri);
                        download.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
                        startService(download);
                        return true;
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        cacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only when the service is on this playlist and the row is its
            // current track; otherwise nothing is sent.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setCachingEnabled(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setCachingEnabled(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    return true;
                }
                break;
            // Resets the saved progress of the row to 0. For the playing track, the player is also
            // reset first. The list is redrawn so the row shows the change.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setCachingEnabled(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUrl(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(deleteItem.uri);
                            return true;
                        }
                        Intent delete = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        delete.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI",
                                deleteItem.uri);
                        startService(delete);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The request code selects the sound type and pendingRingtoneType supplies the playlist
     * position. An empty grant array means the request was cancelled. The pending fields are
     * cleared after every result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingRingtoneType,
                            RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingRingtoneType,
                            RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingRingtoneType,
                            RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed, the stored request
     * continues to the storage step, and if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_SYSTEM_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    // Request permission to write to the (external) storage
                    // now.
                    requestStoragePermissionAndSet(
                            pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The refresh item is kept only when needRefreshAction is set. If a spinner was requested
     * before the menu existed (refreshProgressActive), it is started now that refreshItem is
     * available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar actions. Shuffle items leave handled false on purpose so the superclass also
     * sees them, and any unhandled item returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (itemId == R.id.share) {
            Intent intent = null;
            String shareText = "";
            // When the service has a track, the text comes from its now-playing string (unless it
            // equals the no-track text), followed by a space and the item's URI when that URI is
            // shareable.
            if (audioService != null && audioService.hasTrack()) {
                String currentTrackTitle = audioService.getNowPlayingText();
                if (currentTrackTitle != null && currentTrackTitle.length() > 0
                        && !currentTrackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, currentTrackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Nothing is playing at the moment, but this is the item
                // that will be played if we start the service.
                AudioItem contentItem = playlist.getCurrentItem();
                shareText = buildNowPlayingText(contentItem);
            }
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, themeColor));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(OrderMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(OrderMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before expanding so that refreshList can restore it
            // when the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        } else {
            handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Routes button clicks. Play always hands this playlist to the service, starting at the
     * playlist's current index (0 without a playlist). Previous and next go through the service
     * only when it holds this playlist; otherwise they move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View source) {
        if (source == null) {
            return;
        }
        final int id = source.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                Intent startOrPlay = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                startOrPlay.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startOrPlay.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", PLAYER_TYPE);
                startService(startOrPlay);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, based on the value from getShuffleMode, and
            // shows the matching toast.
            if (getShuffleMode() == OrderMode.SEQUENTIAL) {
                setShuffleMode(OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
            }
        }
    }

    // Local Utility Functions

    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Registers a playlist shell with the manager before starting it, because the manager fills
     * that playlist in place. The intent passes the four resource-array ids and the file name, and
     * asks for a save after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent i = new Intent("net.mivorio.dev260045.app795559.Radio232012.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio232012_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio232012/radio_playlist_795559_260045_232012";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.orderMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.id = getClass().getName();
        // Save the playlist about to be expanded.
        Radio232012_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio232012_track_files);
        i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio232012_track_titles);
        i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio232012_track_descriptions);
        i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio232012_track_types);
        i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME",
                        "Radio232012_playlist.json");
        i.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        startRefreshAnimation();
    }

    /**
     * A value of -1 means no palette color. The text color of the toolbar theme is then used, and
     * if that theme attribute is absent, baseColor keeps its earlier value. The views are tinted
     * with baseColor; the themed tint is only stored in tintedColor.
     */
    private void applyToolbarTheme(int swatchFgColor) {
        if (swatchFgColor == -1) {
            // No swatch color; fall back to the toolbar theme's primary color.
            int resolvedId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resolvedId != 0) {
                swatchFgColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolvedId));
                baseColor = swatchFgColor;
            }
        } else {
            baseColor = swatchFgColor;
        }

        tintedColor = baseColor;
        int resolvedId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resolvedId != 0) {
            tintedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resolvedId), baseColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView listTitle = (TextView) findViewById(R.id.track_title);
        if (listTitle != null) {
            listTitle.setTextColor(baseColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(baseColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int toolbarFgColor) {
        // -1 means no background color, so the control bar keeps its current background.
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarFgColor);
    }

    /**
     * Below API 23 there is no Settings.System.canWrite check, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Despite its name, this does not check that sound is playing. It is true whenever the bound
     * service holds a playlist equivalent to this screen's, and that gate governs broadcasts,
     * buttons and control updates.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * With a menu item, the action view is expanded and the pending flag cleared. Without one, the
     * flag is set to true so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        boolean animate = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            animate = true;
        }
        refreshProgressActive = animate;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressActive = false;
    }

    /**
     * A missing TelephonyManager is counted as having a phone; only PHONE_TYPE_NONE means no
     * phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the `which` argument,
     * and the cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request and asks the user to open the write-settings screen for this package. The
     * result comes back in onActivityResult under REQUEST_SYSTEM_WRITE_PERMISSION, and declining
     * or cancelling clears the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open settings to allow us to write
                                // in the future.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
                                startActivityForResult(intent,
                                        REQUEST_SYSTEM_WRITE_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Throw away our request.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Has three paths: show a rationale dialog first, request the storage permission directly, or,
     * if it is already granted, set the sound at once and clear the pending fields. In the first
     * two paths the fields stay set until onRequestPermissionsResult clears them.
     */
    private void requestStoragePermissionAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Storage permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide an additional rationale to the user.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio232012.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Throw away our request.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // Request the permission. The result will be received in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Storage permission has been granted, so carry on.
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtoneFromPlaylist(index,
                            RINGTONE_TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_PERMISSION:
                    setRingtoneFromPlaylist(index,
                            RINGTONE_TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_PERMISSION:
                    setRingtoneFromPlaylist(index,
                            RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream. A ringtone additionally requires a phone, while a notification or alarm sound does
     * not. Only when every check passes does SetRingtoneService receive the item, folder and type;
     * each failure shows its own toast.
     */
    private void setRingtoneFromPlaylist(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist
                        .getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != RINGTONE_TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given max-age extra. The reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio232012.PlaylistManager.action.LOAD", null,
                this, Radio232012_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME",
                "Radio232012_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * With no fully visible row (NO_POSITION), position 0 is stored. The playlist's playback state
     * name and current index are written along with it, and commit writes them synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt(PREFS_NAME, firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row.
     * With service and playlist ready, a pending auto-play or reload starts a track only if the
     * service is stopped, or paused on a different playlist. For example, if it is playing another
     * station, nothing changes, and the request is still consumed.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(Radio232012.this,
                        Radio232012.this, Radio232012.this, playlist,
                        R.layout.audio_list_row_radio232012);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                int listIndex = settings.getInt(PREFS_NAME, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // See if we should play a particular track or not.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Without auto-play or a pending reload there is nothing to start, and
                    // reloadPending stays untouched.
                    if (!reloadPending) {
                        return;
                    }
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                }
                reloadPending = false;
            }
        }
    }

    /**
     * Sets the playlist's current index first, then reads the item through the adapter, so nothing
     * is sent when the adapter is missing or has no item there. The service receives this playlist
     * and a PLAY intent for the position. If the service is not bound yet, the same intent is used
     * to bind, and the UI syncs on connect.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter a = recyclerView.getAdapter();
        PlaylistAdapter adapter = (PlaylistAdapter) a;
        // Go get the item to play
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setCachingEnabled(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            play.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", position);
            startService(play);

            // Clearing the cached title view makes syncPlaybackUi re-read the now-playing text for
            // the new track.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * The manager saves whatever is registered as its current playlist, so the playlist must be
     * registered before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent save = new Intent("net.mivorio.dev260045.app795559.Radio232012.PlaylistManager.action.SAVE", null, this,
                Radio232012_PlaylistManager.class);
        save.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME",
                "Radio232012_playlist.json");
        Radio232012_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    // Hands a newly loaded or expanded playlist to the audio service, keeping
    // the current track when the service is playing a matching playlist.
    private void syncServicePlaylist(Playlist pendPlaylist) {
        if (audioService != null && pendPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from this screen's but is equivalent to the
                // new one, the service's current track is carried over. If the service index does
                // not point at the item it is actually playing, that item is looked up in the new
                // playlist, first as the same item and then by URI. An index that stays -1 or is
                // invalid leaves the new playlist's index unchanged.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // Neither playlist matches the service's, so the service keeps its own
                    // playlist untouched.
                    if (!servicePlaylist.isSameAs(pendPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem
                            .areSame(servicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem keepItem = audioService.getCurrentItem();
                        if (keepItem != null) {
                            currentTrack = pendPlaylist.indexOf(keepItem);
                            if (currentTrack == -1) {
                                // See if something with same URL is around
                                currentTrack = pendPlaylist.indexOfUri(keepItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (pendPlaylist.isValidIndex(currentTrack)) {
                        pendPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new playlist takes over the service's playback state, so row states stay
                // correct after the swap.
                pendPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(pendPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * statusText is what onSaveInstanceState stores, so the title survives recreation even when
     * the view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RINGTONE_TYPE_* values are valid; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        final int typeStringId;
        switch (soundType) {
            case RINGTONE_TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeStringId);
    }

    /**
     * Applies the mode to the service and to the local playlist, then persists its enum name under
     * REPEAT_MODE in the shared audio preferences. A null or empty status text suppresses the
     * toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Both the local playlist and the service's playlist get the new order, since they may be
     * distinct objects. The mode name is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(OrderMode orderMode, String statusText) {
        if (playlist != null) {
            playlist.orderMode = orderMode;
        }
        Playlist p;
        if (audioService != null) {
            p = audioService.getPlaylist();
        } else {
            p = null;
        }
        if (p != null) {
            p.orderMode = orderMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", orderMode.name());
                ed.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * One Toast instance is reused, so rapid toggles replace the message instead of queueing
     * several toasts.
     */
    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * This preferences file is keyed by a fixed name, not by this activity, so its repeat and
     * shuffle settings are shared with any code that opens the same name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app795559.AudioActivity", 0);
    }

    private OrderMode getShuffleMode() {
        OrderMode orderMode = OrderMode.SEQUENTIAL;
        if (orderMode == null) {
            if (playlist != null) {
                return playlist.orderMode;
            }
            if (audioService != null) {
                return audioService.getOrderMode();
            }
            orderMode = OrderMode.SEQUENTIAL;
        }
        return orderMode;
    }

    /**
     * Formats the title with the non-empty parts among album, artist and year in parentheses, then
     * adds the URI when it is shareable. For example, title "Song", album "Hits" and year "1999"
     * give "Song (Hits, 1999)". An item without a title falls back to its URI, and a null item
     * gives an empty title. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem contentItem) {
        String contentTitle = "";
        if (contentItem != null) {
            contentTitle = contentItem.title;
            if (contentTitle != null && contentTitle.length() > 0) {
                String album = contentItem.album;
                String artist = contentItem.artist;
                String year = contentItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    contentTitle += " (";
                    if (hasAlbum) {
                        contentTitle += album;
                        if (hasArtist) {
                            contentTitle += ", " + artist;
                        }
                        if (hasYear) {
                            contentTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        contentTitle += artist;
                        if (hasYear) {
                            contentTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        contentTitle += year;
                    }
                    contentTitle += ")";
                }
                if (contentItem.hasShareableUri()) {
                    if (contentTitle.length() > 0) {
                        contentTitle += " ";
                    }
                    contentTitle += contentItem.uri;
                }
            } else {
                contentTitle = "";
                if (contentItem.uri != null && contentItem.uri.length() > 0) {
                    contentTitle = contentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, contentTitle);
    }

    /**
     * Does nothing unless the service holds this playlist. The title is re-read only when the
     * title view is not cached. A playing service restarts the one-second ticker, and the
     * play/pause buttons follow isPlaying.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int currentPosition = audioService.getPosition();
                String durationText = currentPosition != -1 ? TimeFormat
                        .format(currentPosition) : "0:00";
                setTimeText(durationText);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * The info dialog's inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog cancels the running lookup and removes the dialog, so the
     * next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The same dialog instance is reused, so fill its views with
                // the latest saved track info each time it is shown.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }
                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View rule = trackInfoView.findViewById(R.id.artist_line);
                    TextView tagView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (tagView != null) {
                            tagView.setText(trackInfoArtist);
                            tagView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (tagView != null) {
                            tagView.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    tagView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (tagView != null) {
                            tagView.setText(trackInfoAlbum);
                            tagView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (tagView != null) {
                            tagView.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    tagView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (tagView != null) {
                            tagView.setText(trackInfoYear);
                            tagView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (tagView != null) {
                            tagView.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    tagView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (tagView != null) {
                            tagView.setText(trackInfoShoutcast);
                            tagView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (tagView != null) {
                            tagView.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    tagView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (tagView != null) {
                            tagView.setText(trackInfoDescription);
                            tagView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the layout
                            // has been updated.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; scrolling earlier could be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (tagView != null) {
                            tagView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            // Chooses how to fetch info for pendingItem. A live stream uses ShoutcastInfoTask
            // unless its URL equals lastBadHtml, in which case the item's own data is shown
            // directly. A packaged asset uses AssetInfoTask, and any other item uses
            // StreamInfoTask. Each running task is stored in pendingTask so it can be cancelled.
            case DIALOG_TRACK_INFO_PROGRESS: {
                AudioItem infoItem = pendingItem;
                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {
                        if (isNewBadHtml(infoItem.uri)) {
                            pendingItem = infoItem;
                            Radio232012Closure15 callbacks = new Radio232012Closure15(this, infoItem);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callbacks);
                            pendingTask = task;
                            task.execute(new String[]{infoItem.uri});
                            break;
                        }
                        // Just show what we know about the AudioItem.
                        showTrackInfo(infoItem, TrackInfo2.empty());
                        break;
                    }
                    pendingItem = infoItem;
                    Radio232012Closure16 callbacks = new Radio232012Closure16(this, infoItem);
                    if (infoItem.isAsset()) {
                        AssetInfoTask prober = new AssetInfoTask(callbacks);
                        pendingTask = prober;
                        try {
                            String url = infoItem.uri;
                            String folder = playlist.folder;
                            // The asset path is the playlist folder joined to the item URI: folder
                            // "f" and URI "a.mp3" give "f/a.mp3", and with a null or empty folder
                            // the path is just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            prober.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio232012Closure17(this, infoItem));
                            }
                        }
                        break;
                    }
                    StreamInfoTask prober = new StreamInfoTask(callbacks);
                    pendingTask = prober;
                    prober.execute(new String[]{infoItem.uri});
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Radio232012Closure18(this));
                    }
                }
                break;
            }
            default:
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. The STATE extra must name a
     * PlaybackState constant, because valueOf throws on null or unknown names. After each state
     * change the list is redrawn so row indicators follow the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button and a steady time display reset to 0:00,
                    // with the title taken from the service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On stop, the title is blanked unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String durationText = TimeFormat.format(seekPosition);
                    setTimeText(durationText);
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    String durationText = TimeFormat.format(seekPosition);
                    setTimeText(durationText);
                }
            } else if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text is shown as the no-track string. A non-empty text that arrives
                // while the service is stopped is blanked, unless the screen already shows the
                // no-track text.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        PlaybackState state = audioService.getPlaybackState();
                        if (state == PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for track changes.
            } else if ("net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
     * manager's current playlist, reapply repeat and order modes, sync it into the service and
     * rebind the list. PLAYLIST_NOT_LOADED falls back to expanding, and only an expanding error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app795559.Radio232012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist sp = audioService.getPlaylist();
                    // The comparison must use the old playlist before it is replaced. It is also
                    // true when the service has no playlist yet.
                    samePlaylist = sp == null || sp.isSameAs(playlist);
                }
                RepeatMode rm = RepeatMode.OFF;
                OrderMode om = getShuffleMode();
                // Get the pending playlist
                Playlist pendPlaylist = Radio232012_PlaylistManager.getCurrentPlaylist();
                if (pendPlaylist != null) {
                    playlist = pendPlaylist;
                    playlist.repeatMode = rm;
                    playlist.orderMode = om;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved again right away, and the expanded case skips
                    // this because its request already asked the manager to save.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app795559.Radio232012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist couldn't be loaded, so expand it now.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app795559.Radio232012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist sp = audioService.getPlaylist();
                    samePlaylist = sp == null || sp.isSameAs(playlist);
                }
                RepeatMode rm = RepeatMode.OFF;
                OrderMode om = getShuffleMode();
                // Get the pending playlist
                Playlist pendPlaylist = Radio232012_PlaylistManager.getCurrentPlaylist();
                if (pendPlaylist != null) {
                    playlist = pendPlaylist;
                    playlist.repeatMode = rm;
                    playlist.orderMode = om;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app795559.Radio232012.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app795559.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Returns false for a null URL or for the URL already stored in lastBadHtml, which makes
     * onPrepareDialog skip the Shoutcast lookup.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the pending lookup at once, then posts the dialog work to the main handler, so
     * callers on any thread get the progress dialog replaced by the info dialog on the UI thread.
     */
    private void showTrackInfo(final AudioItem infoItem,
                               final TrackInfo2 info) {
        pendingTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String shoutcast;
                    // The empty-info check compares references with the object returned by
                    // TrackInfo2.empty(). When a song title is present, the display title becomes
                    // the item title, a blank line and the song title. The Shoutcast text lists
                    // on/offline status, current and unique listeners, peak, maximum and bitrate,
                    // one per line.
                    if (info != null && info != TrackInfo2.empty()) {
                        String CRLF = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? infoItem.title + CRLF + CRLF
                                + info.getSongTitle() : infoItem.title;
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + CRLF
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + CRLF
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + CRLF
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + CRLF
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = infoItem.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set to empty so onPrepareDialog hides those
                    // sections, and the scroll is reset so a new dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = infoItem.description;
                    trackInfoScrollY = 0;

                    // Show the dialog to the user.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(infoItem.uri);
                }
            });
        }
    }

    /**
     * Reconciles the cache service's records for this playlist in the background. A cached flag
     * whose file is gone is cleared. A DOWNLOADED record is kept when its file exists and reset to
     * NONE otherwise. QUEUED downloads are started when storage is writable, and PLAYING or
     * STREAMING marks on tracks that are no longer current become STOPPED. `activity` must be
     * assigned before execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio232012 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needsRefresh = false;
            // Both branches stop early when the task is cancelled. Without a bound audio service,
            // only the file checks run.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean ext = FileUtils.isExternalStorageAvailable();
                boolean write = FileUtils.isExternalStorageWritable();
                if (activity.audioService != null) {
                    boolean currentSong = activity.playlist.isSameAs(activity.audioService
                            .getPlaylist());
                    AudioItem currentItem = currentSong ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int trackIndex = 0, trackCount = activity.playlist.size(); trackIndex < trackCount
                            && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {

                            CacheState cs;
                            CacheItem ci;
                            String url = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                ci = activity.cacheService.getItem(url);
                                if (ci.cached) {
                                    // If it's gone then stop
                                    // keeping it.
                                    if (!(ext && activity.cacheService != null && ci.fileName != null
                                            && ci.fileName.length() > 0 && new File(
                                            activity.cacheService.getFilePath(ci.fileName)).exists())) {
                                        activity.cacheService.setItemFlag(url, false);
                                        needsRefresh = true;
                                    }
                                } else if (ci.state == CacheState.DOWNLOADED) {
                                    if (ext && activity.cacheService != null && ci.fileName != null
                                            && ci.fileName.length() > 0 && new File(
                                            activity.cacheService.getFilePath(ci.fileName)).exists()) {
                                        // Keep the file
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        // Otherwise, release track
                                        activity.cacheService.setItemState(url, CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                                cs = ci.state;
                                if (write && cs == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (cs == CacheState.PLAYING || cs == CacheState.STREAMING) {
                                    if (!currentSong || !currentTrack) {
                                        // This is no longer the playing
                                        // track.
                                        activity.cacheService.setItemState(url, CacheState.STOPPED);
                                        needsRefresh = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player. A stopped current track is skipped with its record
                            // unchanged.
                            if (currentSong && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    cs = activity.audioService.isStreaming() ? CacheState.STREAMING
                                            : CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    cs = CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setItemState(url, cs);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    for (int trackIndex = 0, trackCount = activity.playlist.size(); trackIndex < trackCount
                            && !isCancelled(); ++trackIndex) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem ci = activity.cacheService.getItem(url);
                                if (ci.cached) {
                                    // If it's gone then stop
                                    // keeping it.
                                    if (!(ext && activity.cacheService != null && ci.fileName != null
                                            && ci.fileName.length() > 0 && new File(
                                            activity.cacheService.getFilePath(ci.fileName)).exists())) {
                                        activity.cacheService.setItemFlag(url, false);
                                        needsRefresh = true;
                                    }
                                } else if (ci.state == CacheState.DOWNLOADED) {
                                    if (ext && activity.cacheService != null && ci.fileName != null
                                            && ci.fileName.length() > 0 && new File(
                                            activity.cacheService.getFilePath(ci.fileName)).exists()) {
                                        // Keep the file
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        // Otherwise, release track
                                        activity.cacheService.setItemState(url, CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(needsRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only if some record changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            if (!isCancelled() && needsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

}
