/*
 * Runs a radio-list screen. It builds or loads a station playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, skip and mode changes to a bound AudioService as start intents.
 * onCreate either asks Radio231799_PlaylistManager to load a saved JSON playlist or builds one
 * straight from resource arrays; the manager's PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts
 * bring the result back through syncServicePlaylist and refreshPlaylistView. onStart binds the
 * playback service and registers three local receivers, and onStop removes them, so service-driven
 * UI updates arrive only between those calls. Context-menu actions set ringtones after
 * write-settings and storage-permission checks, share text, manage cached downloads, or fetch
 * track metadata through progress dialog 3 and then info dialog 2.
 */
package net.mivorio.dev260045.app795559;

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

public class Radio231799 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Created once in the static initializer and shared by every instance; isParentReachable asks
     * it whether the parent is reachable under the "material" key.
     */
    private static MivorioActivity.ParentChecker themeHelper;
    private static boolean initialized;
    /**
     * Starts at -1 and is filled from AppInfo.getAppNameResId in onCreate. It is passed to
     * AppInfo.getAppName to build the fallback share text when no track text is available.
     */
    int defaultArtId;
    private PlayerType playerType;
    /**
     * Holds the pending request code (1 ringtone, 2 notification sound, 3 alarm sound) while a
     * rationale dialog, the permission prompt or the system write-settings screen is open, or -1
     * when nothing is pending. Every exit path of the permission flow resets it to -1.
     */
    private int pendingPermissionRequest;
    /**
     * Despite its name, this holds the playlist position chosen in the context menu.
     * onContextItemSelected passes menuPosition into this slot, and it is later given to
     * setRingtoneFromTrack as the position argument. -1 means nothing is pending.
     */
    private int pendingRingtoneType;
    private Toast toast;
    /**
     * baseColor is the control tint applied by applyToolbarColor, and currentColor is the
     * theme-tinted version of it; both are replaced the first time onCreate calls
     * applyToolbarColor(-1).
     */
    private int baseColor;
    private int currentColor;
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. serviceBinding
     * marks a bind that has been issued, so onStart does not issue a second bindService while the
     * first is still under way.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set from the binder in onServiceConnected. Almost every control path checks it for null and
     * does nothing while no service is attached.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop. Its activity field must be assigned before execute, because
     * doInBackground reads it without a check.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each of these switches gates one context-menu entry and its action. Ringtone, notification
     * and alarm start false, and share starts true; shareMenuVisible separately decides whether
     * the toolbar share item stays in the options menu.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    /**
     * Visibility phase of the elapsed-time label while blinking. It is flipped after each tick, so
     * consecutive ticks alternate between hidden and shown.
     */
    private boolean blinkState;
    /**
     * Created in the constructor, which the framework runs on the main thread, so work posted here
     * from metadata callbacks runs on the UI thread.
     */
    private final Handler handler;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved to the bundle, and it is compared against R.string.no_track to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. The first of
     * onServiceConnected or refreshPlaylistView that finds both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * Track-info dialog state. It is saved in onSaveInstanceState and restored in onCreate, so the
     * dialog can be rebuilt with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while progress dialog 3 is up. It is cleared when the
     * result arrives, when the dialog is cancelled, or in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata fetch. It is cancelled when the progress dialog is cancelled or in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Compared against a live stream's uri by isNewHtml. If the uri equals this value, no new
     * fetch is started and empty stream info is shown instead. Restored from the "LastBad7Html"
     * bundle key.
     */
    volatile String lastBadHtml;
    /**
     * When true and no autoPlayTrack is set, track 0 is played once both the playlist and the
     * service are available. It is reset after use.
     */
    private boolean startPlayPending;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-spinner request made before the options menu existed, so
     * onCreateOptionsMenu can replay it through beginRefresh.
     */
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction decides whether the refresh menu item is kept. playlistExpandable records
     * that the playlist comes from the playlist manager rather than being built directly;
     * onRestart and onStop act only when it is true.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private CacheConnectionHolder playlistRef;
    private int toolbarColor;
    /**
     * Drives the blinking elapsed-time label while playback is paused. Its runnable is defined in
     * the constructor.
     */
    private BlinkHelper blinker;
    /**
     * Self-reposting one-second tick that updates the seek bar and elapsed time while the service
     * reports it is playing.
     */
    private Runnable progressUpdater;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private View trackInfoView;

    /**
     * Builds the analytics event name from the lowercased screen type, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Sets the -1 sentinels and creates the service connections and runnables once per instance.
     * The same connection object must be given to bindService and unbindService, so these are kept
     * in fields rather than recreated.
     */
    public Radio231799() {
        defaultArtId = -1;
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        baseColor = -536870913;
        currentColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        shareMenuVisible = true;
        blinkState = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder iBinder) {
                // The binder is expected to be a ServiceBinder; its serviceRef yields the
                // AudioService instance.
                ServiceBinder serviceBinder = (ServiceBinder) iBinder;
                Radio231799.this.audioService = (AudioService) serviceBinder.serviceRef.get();
                Radio231799.this.serviceBound = true;
                Radio231799.this.updateFromService();
                // If the service is paused on this screen's playlist when the connection comes up,
                // the elapsed time starts blinking at once, without waiting for a state broadcast.
                if (Radio231799.this.audioService != null && isPlayingCurrentPlaylist() && Radio231799.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Radio231799.this.blinker != null) {
                        Radio231799.this.blinker.start();
                    }
                }
                if (Radio231799.this.playlist != null && Radio231799.this.audioService != null) {
                    Playlist playlist = Radio231799.this.audioService.getPlaylist();
                    // The service has no playlist yet, so this screen's playlist is installed.
                    // When the service already holds a different non-empty playlist, neither
                    // branch runs and the service keeps it, although an auto-play below still
                    // replaces it through playTrack.
                    if (playlist == null || playlist.size() == 0) {
                        Radio231799.this.audioService.setPlaylist(Radio231799.this.playlist);
                        Radio231799.this.audioService.playerType = 3;
                        Radio231799.this.audioService.setCachingEnabled(false);
                    } else if (Radio231799.this.playlist.isSameAs(playlist)) {
                        Radio231799.this.playlist = playlist;
                        Radio231799.this.audioService.playerType = 3;
                        Radio231799.this.audioService.setCachingEnabled(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio231799.this.playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // A pending autoPlayTrack takes precedence over startPlayPending. Both flags
                    // are cleared, so a later reconnect does not start playback again.
                    if (Radio231799.this.autoPlayTrack >= 0) {
                        Radio231799.this.playTrack(Radio231799.this.autoPlayTrack);
                        Radio231799.this.autoPlayTrack = -1;
                        Radio231799.this.startPlayPending = false;
                    } else if (Radio231799.this.startPlayPending) {
                        Radio231799.this.playTrack(0);
                        Radio231799.this.startPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the bound flag is dropped here; audioService keeps its last reference.
                Radio231799.this.serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder iBinder) {
                ServiceBinder serviceBinder = (ServiceBinder) iBinder;
                // The cached cache-service state is merged in from "audio_cache.dat" before the
                // current file is switched, so this screen's cache file starts from the merged
                // records.
                Radio231799.this.audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
                Radio231799.this.cacheBound = true;
                Radio231799.this.audioCacheService.loadAndMerge("audio_cache.dat");
                Radio231799.this.audioCacheService.setCurrentFile("Radio231799_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // The cache service went away, so its bound flag and the cached playlist reference
                // are both dropped.
                Radio231799.this.cacheBound = false;
                Radio231799.this.playlistRef = null;
            }
        };
        blinker = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                // Each tick applies the current phase and then flips it. Since blinkState starts
                // false, the first tick hides the label, the second shows it, and so on. Nothing
                // happens while the label has not been found yet.
                if (Radio231799.this.timeCurrentView != null) {
                    if (Radio231799.this.blinkState) {
                        Radio231799.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Radio231799.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Radio231799.this.blinkState = !Radio231799.this.blinkState;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // A position of -1 means the service has no position; the time then reads "0:00".
                // The tick reposts itself after 1000 ms only while isPlaying() is true, so the
                // loop ends by itself on pause or stop. It is posted on the seek bar when there is
                // one, otherwise on the time label.
                if (Radio231799.this.audioService != null) {
                    if (Radio231799.this.seekBar != null) {
                        int position = Radio231799.this.audioService.getPosition();
                        if (position != -1) {
                            Radio231799.this.seekBar.setProgress(position);
                            Radio231799.this.setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            Radio231799.this.seekBar.setProgress(position);
                            Radio231799.this.setCurrentTimeText("0:00");
                        }
                        if (Radio231799.this.audioService.isPlaying()) {
                            Radio231799.this.seekBar.postDelayed(Radio231799.this.progressUpdater, 1000L);
                        }
                    } else {
                        int position2 = Radio231799.this.audioService.getPosition();
                        if (position2 != -1) {
                            Radio231799.this.setCurrentTimeText(TimeFormat.format(position2));
                        } else {
                            Radio231799.this.setCurrentTimeText("0:00");
                        }
                        if (Radio231799.this.audioService.isPlaying()) {
                            Radio231799.this.timeCurrentView.postDelayed(Radio231799.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    static {
        // Runs once per class load, before any instance exists.
        initialized = true;
        themeHelper = new MivorioActivity.ParentChecker();
    }

    /**
     * Clears the cached playlist reference and returns the new value, null.
     */
    static CacheConnectionHolder access$1300(Radio231799 radio) {
        radio.playlistRef = null;
        return null;
    }

    /**
     * Fills the track-info fields synchronously from stream metadata, using the same text rules as
     * showTrackInfo but without posting or showing a dialog. Example: item title "Jazz" and song
     * "Blue" give "Jazz", two line separators, then "Blue".
     */
    static void access$2500(Radio231799 radio, AudioItem item, TrackInfo2 trackInfo2) {
        String status;
        // A result that is null or is the very object returned by TrackInfo2.empty() counts as no
        // metadata. In that case only the item title is shown and the status text is empty.
        if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
            String property = System.getProperty("line.separator");
            radio.trackInfoTitle = trackInfo2.getSongTitle().length() > 0 ? item.title + property + property + trackInfo2.getSongTitle() : item.title;
            // Five status lines, each joined by the platform line separator: online or offline,
            // current and unique listeners, peak listeners, max listeners, and bitrate.
            status = radio.getString(trackInfo2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + radio.getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + property + radio.getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + property + radio.getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + property + radio.getString(R.string.metadata_bitrate, trackInfo2.bitrate);
        } else {
            radio.trackInfoTitle = item.title;
            status = "";
        }
        radio.trackInfoShoutcast = status;
        // Artist, album and year are blanked so values from an earlier track do not remain in the
        // dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    /**
     * These helpers return fixed constants and read no state.
     */
    static boolean access$2600() {
        return false;
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file at the cache
     * service's path for it exists on disk. Any other case yields false without touching the file
     * system.
     */
    static boolean access$2700(Radio231799 radio, String path) {
        return radio.audioCacheService != null && path != null && path.length() > 0 && new File(radio.audioCacheService.getFilePath(path)).exists();
    }

    static String access$2900(int position) {
        return TimeFormat.format(position);
    }

    /**
     * Forwards to the private showTrackInfo and syncServicePlaylist for callers outside this class
     * body.
     */
    static void access$3100(Radio231799 radio, AudioItem item, TrackInfo2 trackInfo2) {
        radio.showTrackInfo(item, trackInfo2);
    }

    static void access$3200(Radio231799 radio, Playlist playlist) {
        radio.syncServicePlaylist(playlist);
    }

    static boolean access$3400() {
        return true;
    }

    static boolean access$3800() {
        return true;
    }

    static boolean access$4200() {
        return false;
    }

    /**
     * These helpers reset one field to its "none" value (-1, 0, null or false) and return that
     * value.
     */
    static int access$4400(Radio231799 radio) {
        radio.pendingPermissionRequest = -1;
        return -1;
    }

    static Playlist.RepeatMode access$4600() {
        return Playlist.RepeatMode.OFF;
    }

    static int access$4800(Radio231799 radio) {
        radio.pendingRingtoneType = -1;
        return -1;
    }

    static int access$5000(Radio231799 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem access$5300(Radio231799 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask access$5500(Radio231799 radio) {
        radio.metadataTask = null;
        return null;
    }

    /**
     * Stops blinking and forces the time label visible, so it is not left hidden partway through a
     * blink cycle.
     */
    static void access$6100(Radio231799 radio) {
        if (radio.blinker != null && radio.timeCurrentView != null) {
            radio.blinker.stop();
            radio.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar lazily because it may have been cleared in onStop. It then resets both
     * the bar and the time text to the start.
     */
    static void access$6300(Radio231799 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setCurrentTimeText("0:00");
    }

    /**
     * Starts blinking only when the blinker exists; it is created in the constructor, so this
     * check covers a null only if the field is cleared later.
     */
    static void access$6600(Radio231799 radio) {
        if (radio.blinker != null) {
            radio.blinker.start();
        }
    }

    static int access$7300(Radio231799 radio) {
        radio.autoPlayTrack = -1;
        return -1;
    }

    static boolean access$7400(Radio231799 radio) {
        radio.startPlayPending = false;
        return false;
    }

    /**
     * Builds share text for one item. Example: title "Song", album "A", no artist, year "1999"
     * gives "Song (A, 1999)". A shareable uri is appended after a space. With no title, the uri
     * alone is used. The result is passed through R.string.listening_to in every case, including
     * an empty text for a null item.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty; a bare title stays without them.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    // The first present field opens the list and later present fields are added
                    // with ", ", so empty fields leave no stray commas.
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                // The uri is added only after the detail parentheses, so shared text reads title,
                // details, then uri.
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + audioItem.uri;
                }
                text = title;
            } else {
                // Items without a title fall back to their uri; if the uri is also empty, the text
                // stays empty.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request code and position first, because the rationale dialog and
     * onRequestPermissionsResult read them later and asynchronously. When storage write access is
     * already granted, it maps code 1, 2 or 3 to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM,
     * calls setRingtoneFromTrack at once, and clears the pending pair.
     */
    private void requestRingtonePermission(int requestCode, int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = ringtoneType;

        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The system wants a rationale first. OK re-requests the permission with the stored
            // code; Cancel, any other button, or dismissing the dialog clears the pending pair so
            // a later result is not applied to a stale choice.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio231799.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio231799.this.pendingPermissionRequest);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio231799.this.pendingPermissionRequest = -1;
                                Radio231799.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                };
                showRationaleDialog(getString(R.string.file_save_permission_request), onClickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio231799.this.pendingPermissionRequest = -1;
                        Radio231799.this.pendingRingtoneType = -1;
                    }
                });
            } else {
                // The answer arrives in onRequestPermissionsResult under the same code 1 to 3,
                // which then finishes the job.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes other than 1, 2 or 3 do nothing here, but the pending pair is still
            // cleared below.
            switch(requestCode) {
                case 1:
                    setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }

    }

    /**
     * Asks the playlist manager service to load "Radio231799_playlist.json" if it is younger than
     * maxAge milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles, so this returns before any playlist
     * exists.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231799.PlaylistManager.action.LOAD", null, this, Radio231799_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231799_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The same click listener is attached to both buttons, so it must tell them apart by the
     * "which" argument. The cancel listener covers Back or a touch outside the dialog.
     */
    private void showRationaleDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called with a finished metadata result. The task and the pending item are cleared at once,
     * and the UI work is posted to the main-thread handler. The runnable uses the final parameter,
     * because the field of the same name has just been set to null.
     */
    private void showTrackInfo(final AudioItem trackInfoItem, final TrackInfo2 trackInfo2) {
        metadataTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes progress dialog 3 so it is rebuilt fresh next time, then fills the
                    // info fields with the same rules as access$2500.
                    Radio231799.this.removeDialog(3);
                    String statusText;
                    if (trackInfo2 != null && trackInfo2 != TrackInfo2.empty()) {
                        String property = System.getProperty("line.separator");
                        if (trackInfo2.getSongTitle().length() > 0) {
                            Radio231799.this.trackInfoTitle = trackInfoItem.title + property + property + trackInfo2.getSongTitle();
                        } else {
                            Radio231799.this.trackInfoTitle = trackInfoItem.title;
                        }

                        statusText = Radio231799.this.getString(trackInfo2.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Radio231799.this.getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + property + Radio231799.this.getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + property + Radio231799.this.getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + property + Radio231799.this.getString(R.string.metadata_bitrate, trackInfo2.bitrate);
                    } else {
                        Radio231799.this.trackInfoTitle = trackInfoItem.title;
                        statusText = "";
                    }

                    Radio231799.this.trackInfoShoutcast = statusText;
                    Radio231799.this.trackInfoArtist = "";
                    Radio231799.this.trackInfoAlbum = "";
                    Radio231799.this.trackInfoYear = "";

                    Radio231799.this.trackInfoDescription = trackInfoItem.description;
                    // The scroll offset is reset, and showingTrackInfo is set before
                    // showDialog(2), because onPrepareDialog returns early when that flag is
                    // false.
                    Radio231799.this.trackInfoScrollY = 0;
                    Radio231799.this.showingTrackInfo = true;
                    Radio231799.this.showDialog(2);
                    Radio231799.this.isNewHtml(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Applies the order mode to the local playlist and to the service's playlist, since they can
     * be different objects. It then saves the mode name under "PLAYLIST_MODE" with a synchronous
     * commit. A toast appears only for a non-empty message; the options-menu callers pass null.
     */
    private void setOrderMode(Playlist.OrderMode shuffle, String message) {
        if (playlist != null) {
            playlist.orderMode = shuffle;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.orderMode = shuffle;
        }

        SharedPreferences settingsPreferences = getSettingsPreferences();
        if (settingsPreferences != null) {
            SharedPreferences.Editor editor = settingsPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat mode: the service is told through its own setter, the local playlist
     * field is set, and the enum name is stored under "REPEAT_MODE" in the shared settings file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences settingsPreferences = getSettingsPreferences();
        if (settingsPreferences != null) {
            SharedPreferences.Editor editor = settingsPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pause is shown only when playback is on and the service is playing this screen's playlist;
     * otherwise Play is shown. In every case exactly one of the two found buttons is visible. The
     * buttons are looked up lazily because the view references may be cleared.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayService = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayService) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayService) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when a non-null uri differs from the stored lastBadHtml; a null uri gives false. The
     * parameter has the same name as the field, so the field is read through "this".
     */
    private boolean isNewHtml(String lastBadHtml) {
        if (lastBadHtml != null && !lastBadHtml.equals(this.lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Stores the pending pair and explains why the app needs to change system settings. OK opens
     * the system write-settings screen for this package with request code 50, and onActivityResult
     * resumes from there. Cancel or dismiss clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = ringtoneType;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        return;
                }
            }
        };
        showRationaleDialog(getString(R.string.write_settings_permission_request), onClickListener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Reuses one Toast instance and updates its text, so a new message replaces the previous one
     * instead of waiting in a queue. Null or empty messages are ignored.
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
     * -1 is a sentinel meaning "use the toolbar theme's text color", so an opaque white, which is
     * also -1 as an int, cannot be passed directly. If the theme attribute does not resolve,
     * baseColor keeps its previous value. Play, pause, stop, title and time views are all tinted
     * with baseColor, while currentColor only receives the theme tint of it.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                baseColor = color;
            }
        } else {
            baseColor = color;
        }

        currentColor = baseColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            currentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), baseColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(baseColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(baseColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks, in order: external storage mounted, playlist present, valid position with an item,
     * item not a live stream, and a telephony radio for the ringtone type. Each failure shows a
     * long toast and stops. On success it starts SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type; the service reports back through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setRingtoneFromTrack(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // on devices without a phone radio.
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the label lazily; if the layout has no such view, the text is silently dropped.
     */
    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Marks the index as current on the local playlist first, so the list highlights it. It then
     * needs both an adapter item and a bound service; without either, nothing plays. It hands the
     * playlist to the service and starts a play intent carrying TRACK_INDEX.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(trackIndex);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next updateFromService re-read the
            // now-playing text, because that method sets the title only when the view reference is
            // null.
            trackTitleView = null;

            // If the service is not bound yet, this binds with the play intent and lets
            // onServiceConnected refresh the UI; otherwise the UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateFromService();
            }
        }
    }

    /**
     * Stores the text before touching the view, so the saved state and the no_track checks see it
     * even when the view has not been found.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Maps a RingtoneManager type to its label resource. Any other value throws
     * IllegalArgumentException; the callers in this class pass only the three RingtoneManager
     * constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored before
        // anything is played.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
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

    /**
     * Publishes a playlist shell (folder, automatic expand mode, order mode, repeat off, id set to
     * the class name) through setCurrentPlaylist. It then hands the manager the four resource
     * arrays to expand, save to the JSON file, and announce with PLAYLIST_EXPANDED. beginRefresh
     * shows the spinner, which endRefresh hides when that broadcast or an ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231799.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio231799_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.folder = "Radio231799/radio_playlist_795559_260045_231799";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.orderMode = getOrderMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        Radio231799_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev260045.app795559.R.array.Radio231799_track_files);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev260045.app795559.R.array.Radio231799_track_titles);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev260045.app795559.R.array.Radio231799_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev260045.app795559.R.array.Radio231799_track_types);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231799_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        beginRefresh();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, keeping scroll and
     * view holders. It then scrolls back to the "listIndex" saved by saveListState, using 0 if
     * nothing was saved.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            int playlistView = net.mivorio.dev260045.app795559.R.layout.audio_list_row_radio231799;
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, playlistView);
            this.playlistView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending auto-play is started only when the service is stopped, or paused on a
        // different playlist. A paused track of this same playlist is not restarted. The pending
        // flags are cleared whether or not playback starts; with no pending request, the method
        // returns here.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlayPending) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            startPlayPending = false;
        }
    }

    /**
     * Mode settings live in a shared file named after the audio activity. List position and player
     * state go to the per-activity preferences from getPreferences instead.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app795559.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.OrderMode getOrderMode() {
        Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
        if (orderMode == null) {
            if (playlist != null) {
                return playlist.orderMode;
            }
            if (audioService != null) {
                return audioService.getOrderMode();
            }
            orderMode = Playlist.OrderMode.SEQUENTIAL;
        }

        return orderMode;
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible, for example an empty list)
     * stored as 0, plus the playlist's playback state name and current index. The commit is
     * synchronous because onPause calls this.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
     * The gate for forwarding controls to the service and for reacting to its broadcasts. It needs
     * a service, a local playlist, and a service playlist that isSameAs the local one.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * From API 23 (M) onward, changing system settings needs a user grant checked with
     * Settings.System.canWrite. Earlier releases grant it at install time, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a reported PHONE_TYPE_NONE counts as "no phone". A missing TelephonyManager is treated
     * as available.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * When the menu item exists, its action view is expanded now; otherwise the request is
     * remembered, and onCreateOptionsMenu calls this again once the item has been found.
     */
    private void beginRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and drops any remembered request, so a menu created later does not
     * start it again.
     */
    private void endRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this screen's playlist. The title is set only
     * when the cached title view is null, which playTrack and onStop force. A position of -1 shows
     * "0:00". The progress loop is started only while the service is playing, and the play/pause
     * buttons are updated last.
     */
    private void updateFromService() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTrackPosition = audioService.getPosition();
                if (currentTrackPosition != -1) {
                    setCurrentTimeText(TimeFormat.format(currentTrackPosition));
                } else {
                    String text = "0:00";
                    setCurrentTimeText(text);
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist must run before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231799.PlaylistManager.action.SAVE", null, this, Radio231799_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231799_playlist.json");
        Playlist playlist = this.playlist;
        Radio231799_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service's current index is carried over only when the service is not already
                // on a playlist that matches the old local one. It also returns early, leaving the
                // service untouched, when the service's playlist is not the same playlist as the
                // new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it is valid and still points at
                    // the service's current item. Otherwise the current item is looked up in the
                    // new list, first by item and then by uri. Example: the service says index 4,
                    // the item now sits at 2, indexOf returns 2, and 2 becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list shows Playing or Paused like the
                // old one. The service then receives the new playlist unless an earlier check
                // returned.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Analytics identify this screen by its localized title and by the type "Radio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev260045.app795559.R.string.Radio231799_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The names of possible parent activities come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev260045.app795559.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, keyed by "material".
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the grant is now present and a request is pending, the flow continues to the
        // storage-permission step; if not, the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this screen's playlist to the service and starts at the playlist's
            // current index, or 0 when there is no playlist. PLAYER_TYPE 3 matches the value set
            // on the service elsewhere in this class.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getOrderMode() == Playlist.OrderMode.SEQUENTIAL) {
                    setOrderMode(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setOrderMode(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu. -1 means the item did
        // not come from that menu, so it goes to super.
        int menuPosition = item.getItemId();
        if (menuPosition == -1) {
            return super.onContextItemSelected(item);
        }
        int submenuId = item.getGroupId();
        Intent shareIntent;
        switch (submenuId) {
            // Groups 1 to 3 share one flow. If write-settings access is already granted, the
            // storage-permission step runs at once; otherwise the system settings screen is opened
            // first. The group number is the request code and the row position travels as the
            // pending "ringtone type".
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, menuPosition);
                    } else {
                        requestWriteSettingsPermission(1, menuPosition);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, menuPosition);
                    } else {
                        requestWriteSettingsPermission(2, menuPosition);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, menuPosition);
                    } else {
                        requestWriteSettingsPermission(3, menuPosition);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    // Shares the row's buildNowPlayingText through an ACTION_SEND text intent. The
                    // app-name text is the fallback for an empty result; a missing playlist or
                    // item shows a toast instead.
                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(menuPosition);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultArtId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                // Stores the item and shows progress dialog 3. onPrepareDialog for id 3 then
                // starts the matching metadata task, and its result later opens dialog 2.
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(menuPosition);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        this.trackInfoItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            case 11: {
                // Download, then play: this applies only to downloadable, non-live items. A play
                // PendingIntent carrying the index, playlist id, manager prefix and title, plus a
                // PendingIntent to reload the playlist JSON, are given to the cache service. The
                // service then starts playback once the file is cached.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        int playWhenCachedCode = RequestCodes.next();

                        Playlist playlistCopy = playlist;
                        String text = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY", null, this, AudioService.class);

                        Intent cachedCopy;
                        playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", menuPosition);
                        playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);

                        if (playlistCopy != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID", playlistCopy.id);
                        }

                        String downloadFilePrefix = Radio231799_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX", downloadFilePrefix);
                        if (text != null && !text.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", text);
                        }

                        downloadFilePrefix = "Radio231799_playlist.json";
                        Intent playlistLoadIntent = Radio231799_PlaylistManager.createLoadIntent(this, downloadFilePrefix);
                        PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                        playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

                        PendingIntent playPendingIntent = PendingIntent.getService(this, playWhenCachedCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Without one, a DOWNLOAD
                            // start intent with AUTOPLAY set carries the same play PendingIntent.
                            if (audioCacheService != null) {
                                String fromUrll = audioItem.uri;
                                boolean forceDownload = false;
                                boolean download = true;
                                audioCacheService.downloadWithOptions(fromUrll, forceDownload, download, playPendingIntent);
                            } else {
                                cachedCopy = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                String fromUri = audioItem.uri;
                                cachedCopy.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", fromUri);
                                cachedCopy.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
                                cachedCopy.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(cachedCopy);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download only, with the same eligibility rules as above but no autoplay; the
                // start-intent fallback sets AUTOPLAY to false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            shareIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            shareIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioItem.uri);
                            shareIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
                            startService(shareIntent);
                        }
                    }
                }

                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one, the item is left alone.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }
            case 14:
            case 15: {
                // Groups 14 and 15 both just play the row.
                playTrack(menuPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop are sent only when this row is the service's current track on
                // this same playlist; for other rows nothing happens.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(menuPosition)) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        Intent audioServiceAction = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioServiceAction);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(menuPosition)) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        Intent audioServiceAction = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioServiceAction);
                    }
                }
                break;
            }
            case 18: {
                // Resets playback when the row is the current track, then sets the cached download
                // progress for the row's url to 0 when a cache service is bound. The list is
                // redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrent && playlist.isCurrentIndex(menuPosition)) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            String url = playlist.getItemUrl(menuPosition);
                            int priority = 0;
                            audioCacheService.setProgress(url, priority);
                        }
                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        String url = playlist.getItemUrl(menuPosition);
                        int priority = 0;
                        audioCacheService.setProgress(url, priority);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Deletes the cached file for the row, directly or through a DELETE start intent
                // when the cache service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            shareIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            shareIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioItem.uri);
                            startService(shareIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, the
        // RecyclerView and layout manager exist before any playlist is shown, and saved state is
        // restored before deciding whether to load or build the playlist.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(net.mivorio.dev260045.app795559.R.string.Radio231799_activity_title);
        ViewStub stub = (ViewStub) findViewById(net.mivorio.dev260045.app795559.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(net.mivorio.dev260045.app795559.R.layout.radio_controls);
            // With NO_ID, the inflated layout keeps its own root id rather than taking the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView)findViewById(net.mivorio.dev260045.app795559.R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (defaultArtId == -1) {
            defaultArtId = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // A track-info reload is pending if the info dialog was showing or a metadata fetch
            // was under way when the state was saved.
            trackInfoPending = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
            // The auto-play index is read on every create, including recreation, and is consumed
            // later once the service and the playlist both exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlayPending = false;
        // If the manager is already loading, for example after a rotation, no second load is
        // started. The playlist then arrives through the broadcast receiver registered in onStart.
        if (!Radio231799_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app795559.R.array.Radio231799_track_types, net.mivorio.dev260045.app795559.R.array.Radio231799_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, that is 24 hours. A restored track-info state
                // forces 0, so only a saved copy of age 0 is accepted.
                long maxAge = 86400000L;
                if (showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built directly from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.folder = "Radio231799/radio_playlist_795559_260045_231799";
                playlistBuilder = playlistBuilder.withResources(this, net.mivorio.dev260045.app795559.R.array.Radio231799_track_files, net.mivorio.dev260045.app795559.R.array.Radio231799_track_titles, net.mivorio.dev260045.app795559.R.array.Radio231799_track_descriptions, net.mivorio.dev260045.app795559.R.array.Radio231799_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.orderMode = getOrderMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = this.getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation the restored values
            // are kept. The spinner is shown again if the manager is still expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app795559.R.array.Radio231799_track_types, net.mivorio.dev260045.app795559.R.array.Radio231799_track_files);
            }
            if (Radio231799_PlaylistManager.isExpanding(this)) {
                beginRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to derive the tint from the toolbar theme, until
        // onToolbarSwatchReady supplies a palette color.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position. OK and cancel clear
                // showingTrackInfo, so the dialog is not restored after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev260045.app795559.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(net.mivorio.dev260045.app795559.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio231799.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio231799.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // An indeterminate progress dialog. Cancelling it stops the running fetch and
                // removes the dialog so a fresh one is created next time; with no running task,
                // the cancel does nothing further.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(net.mivorio.dev260045.app795559.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        android.view.MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(net.mivorio.dev260045.app795559.R.menu.radio_list_options_menu, menu);
        MenuItem shareMenuItem;
        // Share is pinned as an always-visible action with its icon, or removed entirely when
        // shareMenuVisible is false.
        if (shareMenuVisible) {
            shareMenuItem = menu.findItem(net.mivorio.dev260045.app795559.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(net.mivorio.dev260045.app795559.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.mivorio.dev260045.app795559.R.id.share);
        }

        // The refresh item is kept only for manager-backed playlists. A spinner requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(net.mivorio.dev260045.app795559.R.id.refresh);
            if (startProgressWhenReady) {
                beginRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(net.mivorio.dev260045.app795559.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so its callback does not reach a destroyed activity. The service
        // reference is dropped here, while unbinding already happened in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Context activity = this;
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.OrderMode orderMode;
        switch (item.getItemId()) {
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it when the expanded playlist arrives.
            case net.mivorio.dev260045.app795559.R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case net.mivorio.dev260045.app795559.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, activity, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case net.mivorio.dev260045.app795559.R.id.share:
                // Share text comes first from the service's now-playing text when it is not
                // R.string.no_track, plus the current item's shareable uri. Otherwise it comes
                // from the local playlist's current item. The app-name sentence is used when both
                // are empty.
                String activeText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        activeText = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri()) {
                        if (activeText.length() > 0) {
                            activeText = activeText + " ";
                        }
                        activeText = activeText + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    activeText = buildNowPlayingText(item2);
                }

                if (activeText.length() == 0) {
                    activeText = getString(R.string.listening_to, AppInfo.getAppName(activity, defaultArtId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", activeText);
                startActivity(shareIntent);
                handled = true;
                break;
            case net.mivorio.dev260045.app795559.R.id.goto_current_track:
                Toast.makeText(activity, net.mivorio.dev260045.app795559.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The repeat options act only when a playlist exists; otherwise handled stays false
            // and super receives the item.
            case net.mivorio.dev260045.app795559.R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app795559.R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // The shuffle options leave handled false, so after the mode is set the item is still
            // passed to super and its answer is returned.
            case net.mivorio.dev260045.app795559.R.id.shuffle_mode_off:
                orderMode = Playlist.OrderMode.SEQUENTIAL;
                setOrderMode(orderMode, null);
                break;
            case net.mivorio.dev260045.app795559.R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app795559.R.id.shuffle_mode_on:
                orderMode = Playlist.OrderMode.SHUFFLE;
                setOrderMode(orderMode, null);
                break;
        }

        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so the next
        // refreshPlaylistView can restore them.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled from the saved fields only while showingTrackInfo is set and
        // the view exists. A missing title falls back to R.string.track_has_no_title.
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView trackTitleView = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.title_text);
            if (trackTitleView != null) {
                String text;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    text = trackInfoTitle;
                } else {
                    text = getString(net.mivorio.dev260045.app795559.R.string.track_has_no_title);
                }
                trackTitleView.setText(text);
            }

            View headingView = trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.artist_heading);
            View lineView = trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.artist_line);
            TextView textView = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.artist_text);
            // Each section (artist, album, year, stream status, description) shows its heading,
            // divider and text only when its value is non-empty, and hides all three otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }

                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.album_heading);
            lineView = trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.year_heading);
            lineView = trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.description_heading);
            lineView = trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }

                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }

                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is restored in a posted runnable, so it happens after the
                    // description has been laid out and the ScrollView knows its content height.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Id 3 starts the fetch that matches the item kind. A live stream uses
            // ShoutcastInfoTask, unless isNewHtml is false, in which case empty info is shown
            // without a request. An asset file uses AssetInfoTask, and any other uri uses
            // StreamInfoTask. With no item, Radio231799Closure18 is posted.
            final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (!isNewHtml(trackInfoItem.uri)) {
                        TrackInfo2 trackInfo2 = TrackInfo2.empty();
                        showTrackInfo(trackInfoItem, trackInfo2);
                        return;
                    }

                    this.trackInfoItem = trackInfoItem;
                    Radio231799Closure15 callback = new Radio231799Closure15(this, trackInfoItem);
                    String url = trackInfoItem.uri;
                    ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(callback);
                    metadataTask = shoutcastInfoTask;
                    shoutcastInfoTask.execute(new String[]{url});
                } else {
                    this.trackInfoItem = trackInfoItem;
                    Radio231799Closure16 callback = new Radio231799Closure16(this, trackInfoItem);
                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        metadataTask = assetInfoTask;
                        try {
                            String url = trackInfoItem.uri;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "Radio231799/x" and uri "a.mp3" give "Radio231799/x/a.mp3". A null
                            // or empty folder leaves the uri as it is.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio231799Closure17(this, trackInfoItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio231799Closure18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 finish the ringtone flow only when the first result is granted; a denial
        // does nothing visible. The pending pair is cleared after every result, including the
        // codes passed on to super.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed. The manager's last status decides whether
        // to expand again or to reload the saved copy.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio231799_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, the same 24-hour limit onCreate uses.
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause resets the
        // flag to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys here mirror the ones onCreate reads back. The scroll offset is written only
        // while the info dialog is showing, so otherwise onCreate falls back to 0.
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
    protected void onStart() {
        super.onStart();
        Intent intent;
        // The player type comes from the podcast preferences.
        playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound once, unless a connection exists or a bind is already
        // under way. The START action with PLAYER_TYPE 3 creates the service if needed.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("net.mivorio.dev260045.app795559.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, so repeated onStart calls do
        // not register it twice. onStop unregisters each one and clears its field.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app795559.Radio231799.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231799.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231799.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes from an already attached service; a fresh bind refreshes again in
        // onServiceConnected.
        updateFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A manager-backed playlist is saved on every stop, unless the manager is already saving.
        if (playlistExpandable && !Radio231799_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The flags are cleared together with unbinding, so the next onStart binds again.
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
        // Dropping cached views makes the next binding re-read the title and seek bar. endRefresh
        // hides the spinner and forgets any pending request.
        trackTitleView = null;
        seekBar = null;
        endRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int colorInt, int colorDarker) {
        // -1 means no palette color, so the controls bar keeps its background. The darker color is
        // still passed on, and a -1 there makes applyToolbarColor fall back to the theme.
        if (colorInt != -1) {
            toolbarColor = colorInt;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(colorDarker);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev260045.app795559.R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getAction();
            // Whether the service belongs to this screen is decided before the local playlist is
            // replaced: either the service has no playlist or it isSameAs the old one. That
            // comparison needs the old object.
            if ("net.mivorio.dev260045.app795559.Radio231799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(type)) {
                boolean playlistIsPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playlistIsPlaying = true;
                }

                // The loaded playlist has its repeat mode set to OFF and its order mode taken from
                // getOrderMode. It is then synced into the service, shown, saved back, and given
                // to the service again if the service was on this screen's list.
                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode loadedOrderMode = getOrderMode();
                Playlist loadedPlaylist = Radio231799_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.orderMode = loadedOrderMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateFromService();
                    // A service that is paused on this playlist starts the blinking time label
                    // right away.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app795559.Radio231799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(type)) {
                // No usable saved copy exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app795559.Radio231799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(type)) {
                // The expanded playlist is handled like a loaded one, without the save and UI
                // refresh; the refresh spinner is then hidden even when no playlist was returned.
                boolean playlistIsPlaying = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    playlistIsPlaying = true;
                }

                Playlist.RepeatMode loadedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode loadedOrderMode = getOrderMode();
                Playlist loadedPlaylist = Radio231799_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.orderMode = loadedOrderMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                endRefresh();
            } else if (!"net.mivorio.dev260045.app795559.Radio231799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(type)
                    && "net.mivorio.dev260045.app795559.Radio231799.PlaylistManager.broadcast.ERROR".equals(type)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws for
                // an unknown name. Only ERROR_EXPANDING needs an action, which is hiding the
                // spinner.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            endRefresh();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback does not change these controls.
            String action = intent.getAction();
            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isCurrentPlaylist) {
                return;
            }
            if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // on a missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Paused shows Play and blinks the time. Playing refreshes from the service,
                    // shows Pause and stops blinking. Preparing shows the new title and resets the
                    // time. Stopped resets everything and blanks the title unless it already reads
                    // no_track.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updateFromService();
                        updatePlayPauseButtons(true);
                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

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
                        updatePlayPauseButtons(false);
                        if(blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list, so the row indicators follow the playback
                // state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                if("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0, which shows as the start of
                        // the track.
                        int position = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        int position = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else {
                    if("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // An empty or missing text becomes R.string.no_track. While the service is
                        // stopped, a real title is replaced by an empty string, so a stop does not
                        // leave a stale "now playing" line.
                        String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
                        if(nowPlaying != null && nowPlaying.length() != 0) {
                            if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        } else {
                            nowPlaying = getString(R.string.no_track);
                        }

                        setTrackTitle(nowPlaying);
                    } else {
                        // TRACK_CHANGED causes no update here. ERROR shows the service's message
                        // in the title line.
                        if(!"net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(action)
                                && "net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action)) {
                            String error = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
                            if (error != null) {
                                setTrackTitle(error);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Runs in the background to bring the cache service's records in line with files on disk and
     * with the service's playback state. It returns a Boolean that tells onPostExecute whether the
     * list must be redrawn. activity must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio231799 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = this.activity.playlist;
            AudioCacheService service;
            // Without a playlist or a bound cache service there is nothing to check, and false is
            // returned.
            if(playlist == null || this.activity.audioCacheService == null) {
                if(this.activity.playlist != null) {
                    service = this.activity.audioCacheService;
                }

                return new Boolean(changed);
            }

            // Storage availability is read once per run. When storage is unavailable, every cached
            // file counts as missing.
            boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
            boolean externalStorageWritable = FileUtils.isExternalStorageWritable();
            if(this.activity.audioService != null) {
                // When the service is on another playlist, a placeholder from AudioItem.empty()
                // stands in for the current item, so currentTrack is false for every row.
                boolean current = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                AudioItem currentItem = current ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                int n = this.activity.playlist.size();

                for(int i = 0; i < n; ++i) {
                    AudioItem item;
                    boolean currentTrack;
                    // Cancellation is checked once per row, so a cancel ends the scan at the next
                    // item.
                    if(this.isCancelled()) {
                        break;
                    }

                    item = this.activity.playlist.getItem(i);
                    if(item == null) {
                        continue;
                    }

                    String url = item.uri;

                    currentTrack = item.isSameAs(currentItem);
                    if(this.activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                        // The record says cached but the file is gone, so the cached flag is
                        // cleared.
                        if(cacheItem.cached) {
                            boolean fileExists = false;
                            if(externalStorageAvailable && this.activity.audioCacheService != null) {
                                if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String path = this.activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(path);
                                    if(file.exists()) {
                                        fileExists = true;
                                    }
                                }
                            }

                            if(!fileExists) {
                                this.activity.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = false;
                            if(externalStorageAvailable && this.activity.audioCacheService != null) {
                                if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String path = this.activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(path);
                                    if(file.exists()) {
                                        fileExists = true;
                                    }
                                }
                            }

                            if(fileExists) {
                                this.activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloads are started again only when storage is writable and the
                        // item is a downloadable, non-live item.
                        if(externalStorageWritable && state == CacheItem.CacheState.QUEUED) {
                            if(item.isDownloadable() && !item.type.isLiveStream()) {
                                this.activity.audioCacheService.download(item.uri);
                            }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!current || !currentTrack)) {
                            this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }


                    // The current track's record follows the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused. This applies even when the url had no cache
                    // record before.
                    if(current && currentTrack) {
                        if(this.activity.audioService.isPlaying()) {
                            if(this.activity.audioService.isStreaming()) {
                                this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                            } else {
                                this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                            }

                            changed = true;
                        } else if(this.activity.audioService.isPaused()) {
                            this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a playback service, only the file checks run. Rows that need no change
                // are skipped with continue, so changed becomes true only for rows whose record
                // was actually updated.
                int size = this.activity.playlist.size();

                for(int i = 0; i < size; ++i) {
                    if(isCancelled()) {
                        break;
                    }

                    AudioItem item = this.activity.playlist.getItem(i);
                    if(item == null) {
                        continue;
                    }

                    String url = item.uri;
                    if(this.activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                        if(cacheItem.cached) {
                            boolean fileExists = false;
                            if(externalStorageAvailable && this.activity.audioCacheService != null) {
                                if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String path = this.activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(path);
                                    if(file.exists()) {
                                        fileExists = true;
                                    }
                                }
                            }

                            if(fileExists) {
                                continue;
                            }

                            this.activity.audioCacheService.setItemFlag(url, false);
                        } else {
                            if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }

                            boolean fileExists = false;
                            if(externalStorageAvailable && this.activity.audioCacheService != null) {
                                if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    String path = this.activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(path);
                                    if(file.exists()) {
                                        fileExists = true;
                                    }
                                }
                            }

                            if(fileExists) {
                                this.activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                this.activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                        }

                        changed = true;
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The list is redrawn only for a run that was not cancelled, reported a change, and
            // still has a list view.
            boolean changed = ((Boolean)o).booleanValue();
            if(!this.isCancelled() && changed && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
