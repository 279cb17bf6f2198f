/*
 * Drives a radio-style playlist screen. It builds or loads a Playlist, shows it in a RecyclerView,
 * and sends play, pause, stop, previous and next requests as Intents to a bound AudioService.
 * Local broadcasts come back through three receivers: playback state, position and title updates
 * refresh the control bar, while load, expand and error results from Radio231731_PlaylistManager
 * replace the shown playlist and hand it to the service. onStart binds and registers and onStop
 * saves, unbinds and unregisters, so the receivers only act between those calls. Context-menu
 * actions set sounds through a chain of permission requests, share track text, drive a download
 * cache, or fetch track metadata for a details dialog.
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
import android.media.RingtoneManager;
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
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, so the adapter calls back into onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio231731 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * True while the track-info dialog (id 2) is meant to be visible. It is saved across
     * recreation, and when set in onCreate it makes the playlist load use a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The metadata lookup started by onPrepareDialog for dialog 3. It is cleared when results
     * arrive, when the progress dialog is cancelled, and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * URI compared by differsFromLastBad. While a live stream's uri equals it, the network lookup
     * is skipped and empty info is shown. Being volatile, a value written on any thread is seen by
     * the next read.
     */
    volatile String lastBadHtml;

    /**
     * Resource id resolved once in onCreate by AppInfo.getAppNameResId and passed to
     * AppInfo.getAppName for the share-text fallback; -1 means it has not been resolved yet.
     */
    int defaultArtId = -1;

    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog or the
     * system settings screen is pending; -1 means nothing is pending. Every path that finishes or
     * abandons the request resets it together with pendingTrackIndex.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position the pending sound request applies to. onRequestPermissionsResult and
     * onActivityResult read it back.
     */
    private int pendingTrackIndex = -1;
    /**
     * When true, refreshPlaylistView or onServiceConnected starts track 0 once the service is
     * available; onCreate resets it to false.
     */
    private boolean startPlayPending;

    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Remembers that the refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found, and the flag is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set only when the playlist can be expanded
     * in the background.
     */
    private boolean needRefreshAction;

    /**
     * Whether the playlist comes from the background manager (load or expand) rather than being
     * built directly from resource arrays. It decides whether onStop saves and whether onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Refresh action item whose action view is expanded while the playlist is expanding. It is
     * null before the menu is created and when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Foreground colour for the control icons and texts. This default stays until
     * applyToolbarColor resolves a theme colour or receives one.
     */
    private int themeColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Tinted variant of themeColor, computed by applyToolbarColor.
     */
    private int currentColor = themeColor;

    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. serviceBinding
     * marks a bindService call whose connection has not arrived yet, so that onStart does not bind
     * a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * The three sound-setting entries of the item context menu are added, and their selections
     * acted on, only while these flags are true. They start false, while sharing starts allowed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu pins the share action to the toolbar or removes it.
     */
    private boolean shareMenuVisible = true;

    /**
     * Current phase of the blink, flipped by blinker's runnable.
     */
    private boolean blinkState = false;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null before that and
     * after onDestroy, so every use checks it first.
     */
    private AudioService audioService;

    /**
     * Handler created with the activity, so it posts to the looper of the thread that constructs
     * the activity; metadata results are moved onto it.
     */
    private final Handler handler = new Handler();
    /**
     * Content view of dialog 2. onCreateDialog inflates it, and onPrepareDialog and
     * onSaveInstanceState look up children in it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description. onSaveInstanceState captures it and
     * onPrepareDialog restores it after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog rows. onTrackInfoReady fills them, they are saved across
     * recreation, and a row is hidden when its text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Item whose metadata is being fetched. onPrepareDialog for dialog 3 reads it, and it is saved
     * as a Parcelable so a recreated activity knows a lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Track index from the launching Intent's "AutoPlayTrack" extra; -1 means no auto-play. It is
     * reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Set while the activity hands over a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Background cache reconciliation task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Cache service from cacheConnection. When it is null, the context-menu download and delete
     * actions fall back to starting AudioCacheService with Intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * View references are looked up lazily with findViewById and cached. onStop and playTrack null
     * some of them to force a fresh lookup.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The runnable flips the elapsed-time text between visible and invisible each time BlinkHelper
     * runs it. The blinker is started while paused; on any other state it is stopped and the text
     * is forced back to visible.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Cleared in cacheConnection's disconnect callback.
     */
    private CacheConnectionHolder playlistRef;
    private SeekBar seekBar;

    /**
     * Used to scroll to the saved row and to read the first fully visible row when saving the
     * position.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    private Playlist playlist;

    /**
     * Shared by all instances; isParentReachable queries it with the "material" name.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
    private static boolean autoRefresh = true;


    /**
     * Handles playback broadcasts from the service. Every action is ignored unless the service's
     * playlist is the same as this screen's, so updates about a different playlist never touch
     * this control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isPlayingPlaylist is false while the service is not connected yet, so broadcasts
            // arriving before onServiceConnected are dropped as well.
            if (!isPlayingPlaylist()) {
                return;
            }

            // The state extra must hold the exact name of a PlaybackState constant, because
            // valueOf throws for any other string, including null.
            if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // A new track is being prepared: show its title, switch to the pause button,
                    // stop blinking, and reset the seek bar and elapsed time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updateNowPlaying also schedules progressUpdater when the service reports
                    // that it is playing.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // onStop drops the seek bar reference, so it is looked up again before being
                    // reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked, except when it already shows the
                        // no_track text, which then stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // All rows are redrawn after any state change, whichever case ran.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra sets both the seek bar and, formatted by TimeFormat, the
                // elapsed-time text. Without a seek bar only the text changes; a missing extra
                // counts as 0.
                if (seekBar != null) {
                    // Update progress indicator
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            } else if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
                // A missing or empty title becomes the no_track text. A non-empty title is still
                // blanked when the service is stopped and the current status is not no_track,
                // matching the Stopped handling above.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }


    /**
     * Handles results from Radio231731_PlaylistManager. Loaded and expanded results replace this
     * screen's playlist with the manager's current one. A failed load falls back to expanding, and
     * both expansion results and expansion errors stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // matchFound is computed against the old playlist before it is replaced. It is
                // true when the service has no playlist or is playing the same one, and only then
                // is the new playlist handed to the service below. It can only become true while
                // audioService is set, so the later audioService calls have a service.
                boolean matchFound = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        matchFound = true;
                    }
                }

                // Every loaded playlist gets repeat OFF and the default order mode, whatever it
                // carried before.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getDefaultOrderMode();

                Playlist loadedPlaylist = Radio231731_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;

                    // applyPlaylist copies the service's current track and state into the new
                    // object, refreshPlaylistView rebinds the adapter, and savePlaylist writes the
                    // result back through the manager.
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (matchFound) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // If the service is paused on this playlist, the blink keeps going after the
                    // list is swapped.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No file was loaded, so the playlist is expanded from resources in the background
                // instead.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except that no save is issued here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean matchFound = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        matchFound = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getDefaultOrderMode();

                Playlist loadedPlaylist = Radio231731_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;

                    applyPlaylist(playlist);
                    refreshPlaylistView();

                    if (matchFound) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // This runs whether or not the manager returned a playlist, so the refresh
                // animation does not stay on after an expansion result.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant. Only an expansion
                    // error needs action here: stopping the animation that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }


    /**
     * The text is recorded in statusText even when the title view cannot be found, so the value
     * saved across recreation matches what was meant to be shown.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }


    /**
     * Negative positions are ignored; any other position starts that track through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        logEvent();
        getActivityTitleForAnalytics();
    }


    /**
     * Selects the track in the playlist, then asks the service to play it by index. The selection
     * is stored even when the adapter has no item at that position or the service is not
     * connected; in that case nothing is started.
     */
    private void playTrack(int position) {
        // set current track selection
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapt = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = (adapt != null) ? (AudioItem) adapt.getItem(position) : null;
        if (item == null || audioService == null) {
            return;
        }

        // The playlist is handed to the service before the play Intent is sent. Player type 3 is
        // the value this screen writes for every request.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setCachingEnabled(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", position);
        startService(intent);

        // Dropping the cached title view makes the next updateNowPlaying fetch and show the
        // service's title, because it only sets the title when this reference is null.
        trackTitleView = null;
        // Without a binding, the same Intent is also used to bind, and onServiceConnected
        // refreshes the display. When already bound, the refresh happens immediately.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }


    /**
     * Refreshes the title, elapsed time and buttons from the service, but only for this screen's
     * playlist. The title is fetched only when trackTitleView is null, which happens after
     * playTrack or onStop clear it; otherwise the title set by broadcasts stays.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlayingPlaylist()) return;

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int progress = audioService.getPosition();
            String timeString = "0:00";
            // A position of -1 is shown as 0:00; any other value is formatted by TimeFormat.
            if (progress != -1) {
                timeString = TimeFormat.format(progress);
            }
            setCurrentTimeText(timeString);

            // While playing, progressUpdater is posted once here and then reposts itself every
            // 1000 ms.
            if (audioService.isPlaying() && timeCurrentView != null) {
                int delay = 1000;
                timeCurrentView.postDelayed(progressUpdater, delay);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Shows exactly one of play and pause. Pause is shown while this screen's playlist is playing;
     * play is shown otherwise, including when the service is playing a different playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up lazily; if the layout has no such view, the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }


    /**
     * Builds share text for an item: the title, then the non-empty values of artist, album and
     * year in parentheses separated by commas, then the URI when the item reports a shareable one.
     * With no title, only the URI is used. Example: title "Song", artist "Band", no album, year
     * "1999" and no shareable URI give "Song (Band, 1999)". The result is always wrapped in the
     * listening_to string.
     */
    private String getListeningToText(AudioItem audioItem) {
        String listeningTo = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artistName = audioItem.artist;
                String albumName = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                listeningTo = title;

                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo += " (";
                    if (hasArtist) {
                        listeningTo += artistName;
                        if (hasAlbum) {
                            listeningTo += ", " + albumName;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningTo += albumName;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    listeningTo = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * Checks in order that external storage is mounted, that the playlist and item exist, that the
     * item is not a live stream, and that a ringtone is not being set on a device without
     * telephony. Each failure shows a long Toast. On success, the item, the playlist folder and
     * the RingtoneManager type are handed to SetRingtoneService.
     */
    private void setSoundFromTrack(int trackId, int soundType) {
        Context context = Radio231731.this;

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String setWhat = getSoundTypeName(soundType);
            String msg = getString(R.string.unable_to_set_no_external_storage, setWhat);
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(context, msg, duration).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackId) ? playlist.getItem(trackId) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String setWhat = getSoundTypeName(soundType);
                    String msg = getString(R.string.unable_to_set_live_stream, setWhat);
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(context, msg, duration).show();
                    return;
                }

                // isCellular is false only when a TelephonyManager reports PHONE_TYPE_NONE, so
                // only ringtones are rejected on such devices; notification and alarm sounds skip
                // this check.
                if (!isCellular() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                    int duration = Toast.LENGTH_LONG;
                    Toast.makeText(context, msg, duration).show();
                    return;
                }

                Intent intent = new Intent(context, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", soundType);
                context.startService(intent);
                return;
            } else {
                int duration = Toast.LENGTH_LONG;
                Toast.makeText(context, R.string.error_could_not_get_selected_item, duration).show();
            }
        } else {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(context, R.string.error_no_playlist, duration).show();
        }
    }


    // requestType: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestSoundSetting(int requestType, int trackIndex) {
        // The request is stored first, because the permission result and the confirm dialog arrive
        // later through callbacks that read these fields.
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        // Without storage permission the request stops here and resumes in
        // onRequestPermissionsResult. The request code equals the request type, so that callback
        // can map it back to a sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform says an explanation is due, a confirm dialog comes first. OK asks
            // for the permission with the stored type as request code; Cancel, back or any other
            // button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio231731.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, positiveListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(Radio231731.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
            return;
        }

        // The permission is already granted, so the sound is set now and the pending state
        // cleared, since no callback will follow. A requestType outside 1 to 3 sets nothing but
        // still clears the state.
        switch (requestType) {
            case 1:
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user, through a confirm dialog, to open the system screen that allows changing
     * system settings. OK starts that screen with request code 50, which onActivityResult picks
     * up; cancelling clears the pending request.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens this package's entry on that settings screen.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, positiveListener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the system screen that grants the write-settings permission
        if (requestCode == 50) {
            // If the right was granted, the stored request restarts through requestSoundSetting,
            // which next checks storage permission. Both stored values must be set for this. If
            // the right was not granted, the request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestSoundSetting(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by requestSoundSetting. Each sets the
     * matching sound only when the first result is a grant, and other codes go to the superclass.
     * The pending fields are cleared for every code, including codes not handled here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Returns the string "radio_event", built by lower-casing "Radio".
     */
    private static String logEvent() {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Sets up the control bar, the list and any saved state, then obtains the playlist in one of
     * three ways. It starts a background load when the playlist is expandable and the manager is
     * idle, builds it directly from resource arrays when it is not expandable, or waits for a
     * manager that is already busy. A playlist from the background arrives later through
     * PlaylistManagerReceiver, which is registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio231731_activity_title);

        // The control bar layout is inflated into the music_controls stub; if inflation yields no
        // view, the stub is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 keeps the id the inflated layout root already has instead of
            // replacing it.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are found here and cached, with this activity as their click listener.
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

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that content changes do not alter the view's own
        // dimensions, so it can skip a full layout pass.
        playlistView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultArtId == -1) {
            defaultArtId = AppInfo.getAppNameResId(Radio231731.this);
        }

        // restoringState becomes true when the dialog was showing or a metadata lookup was in
        // progress; the load below then uses a max age of 0.
        boolean restoringState = false;
        if (savedInstanceState != null) {
            restoringState = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringState;
            // Each key read here matches one written in onSaveInstanceState, so renaming a key
            // means changing both places.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // "AutoPlayTrack" picks a track to start once the service and the playlist are both
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlayPending = false;

        // When the manager is idle, the playlist is obtained now. Otherwise a load or expansion
        // started earlier is still running, and its broadcast will deliver the result.
        if (!Radio231731_PlaylistManager.isLoadingOrExpanding(Radio231731.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio231731_track_types, R.array.Radio231731_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load playlist from file
                int maxAge = 86400000;

                // The default max age is 86400000 milliseconds (24 hours); a screen being restored
                // with track info uses 0 instead.
                if (this.showingTrackInfo || restoringState) {
                    maxAge = 0;
                }
                loadPlaylistFromFile(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with automatic expand mode, repeat off and the default order, and shown straight
                // away.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio231731/radio_playlist_795559_260045_231731";
                builder = builder.withResources(this,
                        R.array.Radio231731_track_files,
                        R.array.Radio231731_track_titles,
                        R.array.Radio231731_track_descriptions,
                        R.array.Radio231731_track_types
                );
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.orderMode = getDefaultOrderMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start, expandability and the refresh action are computed here; after
            // recreation they were restored from the saved state above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio231731_track_types, R.array.Radio231731_track_files);
                needRefreshAction = playlistExpandable;
            }
            // playlist is loading or expanding in background
            if (Radio231731_PlaylistManager.isExpanding(Radio231731.this)) {
                // If the menu does not exist yet, startRefreshAnimation only records the request.
                startRefreshAnimation();
            }
        }

        // Volume buttons should adjust audio output level
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adGroup = (LinearLayout) findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this banner call for the same layout.
        AdManager.showBanner(Radio231731.this, adGroup);

        WindowManager wm = (WindowManager) Radio231731.this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColor take the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Sets themeColor from the argument, or from the toolbar theme's text colour when the argument
     * is -1, then tints the play, pause and stop icons and colours the title and time texts. If
     * the argument is -1 and the theme attribute resolves to 0, themeColor keeps its previous
     * value, starting with 0xDFFFFFFF. currentColor gets a tinted variant, while the views use
     * themeColor.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        currentColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            currentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts a background expansion. A playlist built only with folder and modes is registered as
     * the manager's current playlist, then the EXPAND Intent carries the four resource arrays, the
     * JSON file name and a request to save after expanding. The refresh animation runs until
     * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio231731_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio231731/radio_playlist_795559_260045_231731";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.orderMode = getDefaultOrderMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist current = builder.build();

        Radio231731_PlaylistManager.setCurrentPlaylist(current);

        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231731_track_files);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231731_track_titles);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231731_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231731_track_types);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231731_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the playlist from the JSON file, passing the max age in
     * milliseconds. PlaylistManagerReceiver handles the outcome.
     */
    private void loadPlaylistFromFile(long maxAgeMsec) {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.action.LOAD", null,
                this, Radio231731_PlaylistManager.class);

        // Set extras
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231731_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
        startService(intent);
    }

    /**
     * The playlist to save goes through the manager's static current-playlist slot, not the
     * Intent, so it must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.action.SAVE", null,
                this, Radio231731_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231731_playlist.json");
        Radio231731_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument, so the
     * caller's listener handles the negative case.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(question)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, then
     * scrolls to the row saved by saveListPosition, or 0 if none was saved. With the service
     * connected, it also starts auto-play or a pending start.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;

        // Set the adapter, or hand the new playlist to the existing one
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231731);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapt = (PlaylistAdapter)playlistView.getAdapter();
            if (adapt != null) {
                adapt.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean startPlay = false;

            // Playback starts only when the service is stopped, or when it is paused on a
            // different playlist. Either way autoPlayTrack is consumed. Example: with the service
            // paused on this same playlist, matchFound is true and startPlay false, so nothing
            // starts and the request is dropped.
            if (autoPlayTrack >= 0) {
                boolean matchFound = playlist.isSameAs(audioService.getPlaylist());
                startPlay = audioService.isStopped() || (audioService.isPaused() && !matchFound);
                if (startPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlayPending) {
                boolean matchFound = playlist.isSameAs(audioService.getPlaylist());
                startPlay = audioService.isStopped() || (audioService.isPaused() && !matchFound);
                if (startPlay) {
                    playTrack(0);
                }
            } else {
                // With nothing to start, startPlayPending keeps its value.
                return;
            }
            startPlayPending = false;
        }
    }



    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio231731_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Routes control-bar clicks by view id. Play, pause and stop send Intents to the service.
     * Previous and next go to the service only when it is playing this playlist; otherwise they
     * move the local selection. The shuffle and repeat indicators change modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int viewId = v.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resends this playlist with its current index, so a row selected locally is
                // the one that starts; without a playlist the index is 0.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                startService(intent);

                logEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio231731.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio231731.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // getDefaultOrderMode returns SEQUENTIAL, so this branch turns shuffle on.
            if (getDefaultOrderMode() == Playlist.OrderMode.SEQUENTIAL) {
                setOrderMode(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setOrderMode(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {

            // mode starts as OFF, so this switch takes the OFF case and sets ONE_TRACK with its
            // message.
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }


    /**
     * The local variable is set to SEQUENTIAL before the null test, so the fallbacks to the
     * playlist's or service's mode are not reached and the result is SEQUENTIAL.
     */
    private Playlist.OrderMode getDefaultOrderMode() {
        Playlist.OrderMode mode = Playlist.OrderMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                return playlist.orderMode;
            }
            if (audioService != null) {
                return audioService.getOrderMode();
            }
            mode = Playlist.OrderMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the order to this screen's playlist and to the service's playlist, which may be the
     * same object. The mode name is stored under PLAYLIST_MODE in the playback preferences with a
     * synchronous commit, and the message is shown when non-empty.
     */
    private void setOrderMode(Playlist.OrderMode orderMode, String message) {
        if (playlist != null) {
            playlist.orderMode = orderMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.orderMode = orderMode;
        }

        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", orderMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist field
     * is updated, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A named preferences file, so any code opening the same name shares it, unlike
     * getPreferences, which is keyed to this activity class.
     */
    private SharedPreferences getPlaybackPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app795559.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's state name and current index in this activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists, and the service's playlist is
     * the same as it. It is used throughout to ignore playback that belongs to another playlist.
     */
    private boolean isPlayingPlaylist() {
        boolean isSame = (audioService != null && playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
        return isSame;
    }

    private boolean canWriteSettings() {
        // Before API 23 no permission check is needed to write system settings, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isCellular() {
        // true unless the device reports that it has no telephony
        TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = (tMgr != null) ? tMgr.getPhoneType() : TelephonyManager.PHONE_TYPE_NONE;
        return (tMgr == null || phoneType != TelephonyManager.PHONE_TYPE_NONE);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Share is pinned to the toolbar with its icon when shareMenuVisible, and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and a refresh animation
     * requested before this point starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * goto_current_track only shows a Toast. The shuffle cases leave handled false, so those items
     * are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio231731.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The share text prefers the service's now-playing title plus the shareable URI of its
            // current item, even when the service plays another playlist. Without a service track
            // it describes the local current item, and as a last resort the app name.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioTrack = audioService.getCurrentItem();
                    if (audioTrack != null && audioTrack.hasShareableUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += audioTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = getListeningToText(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    String titleOfApp = AppInfo.getAppName(Radio231731.this, defaultArtId);
                    listeningTo = getString(R.string.listening_to, titleOfApp);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the playlist is expanded again.
                saveListPosition();
                expandPlaylist();

                logEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setOrderMode(Playlist.OrderMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setOrderMode(Playlist.OrderMode.SEQUENTIAL, null);
                break;

            // Repeat options apply only when there is a playlist; without one, the item falls
            // through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * For a valid position, entries are added with the position as item id and the group id as
     * action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track info needs a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position, and the group id picks the action. An id of
        // -1 and unknown groups go to the superclass.
        final int position = item.getItemId();
        if (position != -1) {

            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        // With writable system settings the sound request proceeds directly;
                        // otherwise it goes through requestWriteSettings, which resumes it via
                        // onActivityResult.
                        if (canWriteSettings()) {
                            requestSoundSetting(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundSetting(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundSetting(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4: // share track
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioTrack = playlist.getItem(position);
                            if (audioTrack != null) {
                                String text = getListeningToText(audioTrack);
                                // The app-name text is used only when the formatted text comes
                                // back empty.
                                if (text.length() == 0) {
                                    String titleOfApp = AppInfo.getAppName(Radio231731.this, defaultArtId);
                                    text = getString(R.string.listening_to, titleOfApp);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Radio231731.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio231731.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:     // track metadata / track properties
                    if (this.playlist != null) {
                        AudioItem audioTrack = this.playlist.getItem(position);
                        if (audioTrack != null) {
                            audioTrack.type.isLiveStream();

                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to choose and start the metadata task.
                            this.trackInfoItem = audioTrack;
                            showDialog(3);
                        }
                    }
                    break;

                // Downloads a non-live, downloadable track and plays it when the download
                // finishes. The service play request is wrapped in a PendingIntent, together with
                // a PendingIntent that reloads the playlist file, and passed to the cache service
                // either directly or inside a DOWNLOAD Intent.
                case 11:    // PLAY (downloads if from url)
                    if (playlist != null) {
                        AudioItem audioTrack = playlist.getItem(position);

                        // if track is from a url and is allowed to be streamed
                        if (audioTrack != null && audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(). With
                            // flags 0, the platform returns an existing PendingIntent whose
                            // request code and Intent match, and keeps that one's extras.
                            int intentId = RequestCodes.next();
                            Playlist activePlaylist = playlist;
                            String itemTitle = audioTrack.title;

                            Intent pendingIntent = new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY",
                                    null, this, AudioService.class);
                            pendingIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", position);
                            pendingIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                            if (activePlaylist != null) {
                                pendingIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID", activePlaylist.id);
                            }
                            pendingIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio231731_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                pendingIntent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", itemTitle);
                            }

                            Intent loadPlaylistIntent = Radio231731_PlaylistManager.createLoadIntent(this, "Radio231731_playlist.json");
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                            pendingIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                            PendingIntent pendingService = PendingIntent.getService(this, intentId, pendingIntent, 0);

                            if (pendingService != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadWithOptions(audioTrack.uri, false, true, pendingService);
                                } else {
                                    // download to cache, then play when completed
                                    Intent intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioTrack.uri);
                                    intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", pendingService);
                                    startService(intent);
                                }
                                logEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a cache download without playback, under the same conditions as the play
                // case.
                case 12:    // DOWNLOAD  - saves to cache
                    if (playlist != null) {
                        AudioItem audioTrack = playlist.getItem(position);

                        // if track is from a url and is allowed to be streamed
                        if (audioTrack != null && audioTrack.isDownloadable() && !audioTrack.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioTrack.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioTrack.uri);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancels the item's cache download; this needs a bound cache service.
                case 13: // REMOVE
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioTrack = playlist.getItem(position);
                        if (audioTrack != null) {
                            audioCacheService.cancelDownload(audioTrack.uri);
                        }
                    }
                    break;

                // Both group ids play the selected track the same way a row click does.
                case 14:
                case 15:    // play the selected track
                    playTrack(position);
                    logEvent();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the service's current track in this same
                // playlist.
                case 16:    // PAUSE playing file (and playing playlist)
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:    // STOP playing file (and playing playlist)
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the item's cache progress to 0, and first resets playback when the row is
                // the service's current track in this playlist. Without a cache service only that
                // current-track case changes anything. The list redraws only after a change.
                case 18:    // CANCEL (downloading/queued file)
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean cancelPlay = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (cancelPlay) {
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);
                            audioService.resetPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null ) {
                            audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the item's cached file through the bound cache service, or with a DELETE
                // Intent when it is not bound.
                case 19:    // DELETE (from disk)
                    if (playlist != null) {
                        AudioItem audioTrack = playlist.getItem(position);

                        if (audioTrack != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioTrack.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioTrack.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Dialog 2 shows track details in an inflated layout and clears showingTrackInfo when closed
     * by OK or by cancel. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running metadata task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            // removeDialog discards the managed progress dialog instead of only
                            // hiding it.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each detail row is filled from the trackInfo fields; for dialog 3, a metadata
     * lookup for trackInfoItem starts each time the dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each row (heading, line view and text) is shown only when its text is non-empty
                // and hidden with GONE otherwise, so empty details take no space.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        // A missing title shows the track_has_no_title text instead of hiding the
                        // row.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        trackInfoTitleView.setText(title);
                    }
                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setText(trackInfoArtist);
                            trackInfoArtistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistView != null) {
                            trackInfoArtistView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setText(trackInfoAlbum);
                            trackInfoAlbumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumView != null) {
                            trackInfoAlbumView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setText(trackInfoYear);
                            trackInfoYearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearView != null) {
                            trackInfoYearView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setText(trackInfoShoutcast);
                            trackInfoShoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastView != null) {
                            trackInfoShoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setText(trackInfoDescription);
                            trackInfoDescriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // text; run earlier, there would be no content height to scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionView != null) {
                            trackInfoDescriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Picks a lookup by source. Live streams use ShoutcastInfoTask unless the URI equals
            // lastBadHtml, in which case empty info is delivered at once. Assets open a descriptor
            // for AssetInfoTask, and everything else uses StreamInfoTask. Each task reports
            // through a Radio231731Closure receiver that holds this activity and the item.
            case 3 : {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {   // is shoutcast
                        // differsFromLastBad is also false for a null URI, which likewise leads to
                        // the empty-info path.
                        if (differsFromLastBad(item.uri)) {
                            Radio231731Closure15 receiver = new Radio231731Closure15(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(receiver);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            TrackInfo2 info = TrackInfo2.empty();
                            onTrackInfoReady(item, info);
                        }
                    } else {    // not a shoutcast source
                        Radio231731Closure16 receiver = new Radio231731Closure16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(receiver);
                            metadataTask = task;
                            try {
                                String assetTrack = item.uri;
                                // The asset path is the playlist folder and the item URI joined by
                                // a slash, or the URI alone when the folder is null or empty.
                                // Example: folder
                                // "Radio231731/radio_playlist_795559_260045_231731" and uri
                                // "a.mp3" give
                                // "Radio231731/radio_playlist_795559_260045_231731/a.mp3".
                                String filePath = playlist.folder;
                                if (filePath != null && !"".equals(filePath)) {
                                    assetTrack = filePath + "/" + assetTrack;
                                }
                                AssetFileDescriptor assetFile = getAssets().openFd(assetTrack);
                                task.execute(new AssetFileDescriptor[]{assetFile});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio231731Closure17(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(receiver);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, Radio231731Closure18 is posted instead.
                    if (handler != null) {
                        handler.post(new Radio231731Closure18(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI differs.
     */
    private boolean differsFromLastBad(String urlString) {
        boolean differs = (urlString != null &&
                !urlString.equals(lastBadHtml));
        return differs;
    }

    /**
     * Static helper that forwards to onTrackInfoReady.
     */
    static void access$3100(Radio231731 radio, AudioItem item, TrackInfo2 info) {
        radio.onTrackInfoReady(item, info);
    }

    /**
     * Resets trackInfoScrollY to 0 and returns that value.
     */
    static int access$5000(Radio231731 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears trackInfoItem and returns null.
     */
    static AudioItem access$5300(Radio231731 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    /**
     * Clears metadataTask and returns null.
     */
    static TrackInfoTask access$5500(Radio231731 radio) {
        radio.metadataTask = null;
        return null;
    }

    /**
     * Clears the task and item at once, then posts the UI work to handler, so it runs on the
     * handler's thread whichever thread calls this.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // With real info, the title becomes the item title, two line separators, then
                    // the song title, when the song title is non-empty. Example: item title
                    // "Station" and song title "Tune" give "Station", a blank line, then "Tune".
                    // The status text lists online or offline, current and unique listeners, peak,
                    // maximum and bitrate, one per line.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String trackName = (info.getSongTitle().length() > 0) ?
                                item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                                item.title;
                        trackInfoTitle = trackName;

                        String formatString = getString(info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        String status = formatString + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);

                        shoutcastInfo = status;
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are set empty, so onPrepareDialog hides those rows
                    // for this path; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the rows only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared in every case, so a stop before the menu exists cancels a
     * pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Prepares a playlist for the service and hands it over. If the service's playlist does not
     * match the playlist field, the handover happens only when it is the same as myPlaylist, and
     * then myPlaylist's current index moves to the service's current track. The service's playback
     * state is copied in whenever the service has a playlist.
     */
    private void applyPlaylist(Playlist myPlaylist) {
        if (audioService == null || myPlaylist == null) {
            return;
        }

        Playlist playingPlaylist = audioService.getPlaylist();
        if (playingPlaylist != null) {
            Playlist.prepare();
            // This compares against the playlist field. At the call sites in
            // PlaylistManagerReceiver, the field and myPlaylist are the same object.
            if (!playingPlaylist.matches(playlist)) {
                if (!playingPlaylist.isSameAs(myPlaylist)) {
                    return;
                }

                // select in myPlaylist the track the service is currently on
                int indexCurrent = playingPlaylist.getCurrentIndex();
                // The service playlist's index is used only if its item equals the service's
                // current item. Otherwise the current item is searched in myPlaylist with indexOf,
                // then indexOfUri. Example: the service is on index 4 but that item differs from
                // getCurrentItem, and myPlaylist holds the current item's URI at index 2, so index
                // 2 is selected.
                if (indexCurrent == -1 || !AudioItem.areSame(playingPlaylist.getItem(indexCurrent), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        indexCurrent = myPlaylist.indexOf(currentItem);
                        if (indexCurrent == -1) {
                            indexCurrent = myPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        indexCurrent = -1;
                    }
                }

                // An index of -1 or out of range leaves myPlaylist's selection unchanged.
                if (myPlaylist.isValidIndex(indexCurrent)) {
                    myPlaylist.setCurrentIndex(indexCurrent);
                }
            }

            myPlaylist.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(myPlaylist);
        audioService.playerType = 3;
    }



    /**
     * Updates the seek bar and elapsed time from the service position and reposts itself after
     * 1000 ms while the service is playing, so the loop ends by itself on pause or stop. A
     * position of -1 shows 0:00 and is also written to the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        seekBar.postDelayed(progressUpdater, delay);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        int delay = 1000;
                        timeCurrentView.postDelayed(progressUpdater, delay);
                    }
                }
            }
        }
    };


    /**
     * Binds to AudioService unless a binding exists or is under way, registers the three local
     * receivers, and refreshes the control bar. The refresh does nothing until onServiceConnected
     * provides the service, which then refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("net.mivorio.dev260045.app795559.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when their field is null, and onStop unregisters and nulls
        // them, so each start registers one instance of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231731.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }


    /**
     * Saves an expandable playlist unless the manager is still saving or expanding, then cancels
     * the cache task, unbinds, unregisters the receivers, and drops cached views so they are
     * looked up again after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio231731_PlaylistManager.isSavingOrExpanding(Radio231731.this)) {
            // save playlist to file
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also resets serviceBinding, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // A null trackTitleView also makes the next updateNowPlaying fetch the title again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }


    /**
     * A background of -1 leaves the control bar colour alone. The foreground colour, or -1 for the
     * theme's text colour, goes to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * On return to an expandable playlist, an EXPANDED status triggers another expansion and a
     * SAVED status reloads the file with a 24-hour max age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio231731_PlaylistManager.getStatus(Radio231731.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Saves the dialog and lookup state that onCreate reads back. The scroll offset is written
     * only while dialog 2 is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, so refreshPlaylistView can scroll back to it.
        saveListPosition();
        retainingInstance = false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Cancels a running metadata lookup and drops references before the superclass destroys the
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is set here and reset in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adGroup = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(Radio231731.this, adGroup);
    }


    /**
     * Reuses one Toast, replacing its text before each show; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * On connect, takes the AudioService from the binder's serviceRef, marks the binding done,
     * refreshes the controls, resumes blinking when paused on this playlist, and reconciles
     * playlists before starting any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder service = (ServiceBinder) binder;
            audioService = (AudioService) service.serviceRef.get();

            serviceBound = true;
            updateNowPlaying();

            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // When the service holds a non-empty playlist that is the same as this one,
                    // the service's object is adopted, so both share one instance and its current
                    // state. When the service has no playlist or an empty one, this screen's
                    // playlist is handed over. A different non-empty playlist stays in place.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);

                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            PlaylistAdapter adapt = (adapter != null) ? (PlaylistAdapter)adapter : null;
                            if (adapt != null) {
                                adapt.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                    }

                    // Auto-play runs here when the service connects after the playlist exists;
                    // refreshPlaylistView covers the opposite order. Both reset autoPlayTrack and
                    // startPlayPending after use, so a track is started once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startPlayPending = false;
                    } else if (startPlayPending) {
                        playTrack(0);
                        startPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the last instance.
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Loads and merges "audio_cache.dat" into the cache service, then makes
            // "Radio231731_cache.dat" its current file.
            ServiceBinder service = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) service.serviceRef.get();

            cacheBound = true;
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Radio231731_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistRef = null;
        }
    };


    /**
     * Reconciles cache records for every playlist item in the background, checking them against
     * files on storage and, with a connected service, against current playback. It returns true
     * when any record changed, and onPostExecute then redraws the list unless the task was
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio231731 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a cache service there is nothing to check, so false is
            // returned.
            if (radio.playlist == null || radio.audioCacheService == null) {
                if (radio.playlist != null) {
                    AudioCacheService cacheService = radio.audioCacheService;
                }
                return new Boolean(false);
            }

            boolean isStorageAvailable = FileUtils.isExternalStorageAvailable();
            boolean isStorageWriteable = FileUtils.isExternalStorageWritable();

            // With the service connected, the current track's play state is tracked too; otherwise
            // only the file checks in the else branch run. AudioItem.empty() serves as the current
            // track when the service plays another playlist.
            if (radio.audioService != null) {
                boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                AudioItem currentTrack = isCurrentPlaylist ?
                        radio.audioService.getCurrentItem() : AudioItem.empty();

                // Check state for each item (after populate tracks)
                int itemCount = radio.playlist.size();
                // Cancellation is checked before each item, so onStop's cancel stops the loop at
                // the next item.
                for (int i = 0; i < itemCount; ++i) {
                    // Check for cancel
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = radio.playlist.getItem(i);
                    if (item == null) continue;

                    String fromUri = item.uri;
                    boolean isCurrentTrack = item.isSameAs(currentTrack);

                    if (radio.audioCacheService.isTracked(fromUri)) {
                        // Get current state
                        CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);

                        // A record marked cached loses its cached flag when its file is missing,
                        // or when storage is unavailable so existence cannot be confirmed.
                        if (cacheItem.cached) {
                            // check if local file exists
                            boolean fileExists = false;
                            if (isStorageAvailable) {
                                if (radio.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filenamePlusPath = radio.audioCacheService.getFilePath(cacheItem.fileName);
                                    fileExists = new File(filenamePlusPath).exists();
                                }
                            }
                            if (!fileExists) {
                                radio.audioCacheService.setItemFlag(fromUri, false);
                                changed = true;
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // check if local file exists
                            boolean fileExists = false;
                            if (isStorageAvailable) {
                                if (radio.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filenamePlusPath = radio.audioCacheService.getFilePath(cacheItem.fileName);
                                    fileExists = new File(filenamePlusPath).exists();
                                }
                            }
                            // A DOWNLOADED record becomes cached when its file exists and falls
                            // back to NONE when it does not; either way it counts as a change.
                            if (fileExists) {
                                radio.audioCacheService.setItemFlag(fromUri, true);
                            } else {
                                radio.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;

                        // Queued items are downloaded only when storage is writable and the item
                        // is downloadable and not a live stream.
                        if (isStorageWriteable && cacheState == CacheItem.CacheState.QUEUED) {
                            // If item is cacheable, download to cache
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                radio.audioCacheService.download(item.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING) {
                            // no longer playing: reset cached state
                            if (!isCurrentPlaylist || !isCurrentTrack) {
                                // Playing or streaming states left on anything other than the
                                // service's current track in this playlist are reset to STOPPED.
                                radio.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current track's record follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused; any other service state leaves it unchanged.
                    if (isCurrentPlaylist && isCurrentTrack) {
                        // currently playing - update cache state
                        if (radio.audioService.isPlaying()) {
                            // Is playing
                            if (radio.audioService.isStreaming()) {
                                radio.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                changed = true;
                            } else {
                                radio.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (radio.audioService.isPaused()) {
                            // Is paused
                            radio.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {    // not playing
                // Check state for each item (after populate tracks)
                int itemCount = radio.playlist.size();

                // Same file checks as above, without the playback states, for when no service is
                // connected.
                for (int i = 0; i < itemCount; ++i) {
                    // Check for cancel
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = radio.playlist.getItem(i);
                    if (item == null) continue;

                    String fromUri = item.uri;

                    if (radio.audioCacheService.isTracked(fromUri)) { // If in cache...
                        //Get current state
                        CacheItem cacheItem = radio.audioCacheService.getItem(fromUri);
                        if (cacheItem.cached) {
                            // check if local file exists
                            boolean fileExists = false;
                            if (isStorageAvailable) {
                                if (radio.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filenamePlusPath = radio.audioCacheService.getFilePath(cacheItem.fileName);
                                    fileExists = new File(filenamePlusPath).exists();
                                }
                            }
                            if (!fileExists) {
                                radio.audioCacheService.setItemFlag(fromUri, false);
                                changed = true;
                            }

                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // check if local file exists
                            boolean fileExists = false;
                            if (isStorageAvailable) {
                                if (radio.audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String filenamePlusPath = radio.audioCacheService.getFilePath(cacheItem.fileName);
                                    fileExists = new File(filenamePlusPath).exists();
                                }
                            }
                            if (fileExists) {
                                radio.audioCacheService.setItemFlag(fromUri, true);
                            } else {
                                radio.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this cast holds.
            boolean success = ((Boolean)result).booleanValue();

            if (!isCancelled() && success && radio.playlistView != null) {
                RecyclerView.Adapter adapter = radio.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

}
