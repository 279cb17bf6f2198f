/*
 * Android activity that lists a radio playlist in a RecyclerView and drives a bound AudioService
 * through play, pause, stop, previous and next controls and a per-track context menu. The playlist
 * comes from string-array resources or, when expandable, from Radio231866_PlaylistManager, which
 * is started by intent and answers through broadcasts to PlaylistManagerReceiver. onStart binds
 * the service and registers the receivers; onStop saves, unbinds and unregisters them. Auto-play
 * waits until both the playlist and the service connection exist, whichever comes last. Track info
 * is fetched by background tasks behind a progress dialog, and its dialog text survives recreation
 * through the saved-state bundle.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio231866 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable is its only
     * user, always with the "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Last background colour other than -1 from onToolbarSwatchReady, painted onto the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is saved as "StatusText" and restored in onCreate, and
     * it is compared with the no_track string so that the placeholder is left in place when
     * playback stops.
     */
    private String statusText;
    /**
     * Playback service unwrapped from the binder in audioConnection. It is null until the first
     * connection and set back to null in onDestroy, so callers test it before use.
     */
    private AudioService audioService;
    private Radio231866.AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service from cacheConnection. While it is null, download and delete requests fall back
     * to startService intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private Radio231866.SetRingtoneReceiver setRingtoneReceiver;
    private Radio231866.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private Radio231866.CacheSyncTask cacheSyncTask;
    /**
     * Content view inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved as "TrackInfoScrollY", reapplied
     * after the dialog lays out, and reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * Title, album, artist, year, stream statistics and description shown by dialog 2. An empty or
     * null field hides its heading, rule line and text view in onPrepareDialog, and all of them
     * are carried across recreation in the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), parcelled as
     * "GettingTrackInfo" so a recreated activity can resume the fetch, and cleared when the result
     * is shown or the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch; it is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri compared by isNewHtml: a live stream whose uri equals it is shown with empty info
     * instead of being fetched. volatile makes a write from one thread visible to readers on
     * another. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expansion by the playlist manager; in that case
     * onStop saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are present; refreshAdapter
     * or onServiceConnected consumes it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It is null before the menu is built or when the action was removed; a
     * refresh animation requested meanwhile is only recorded in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before refreshMenuItem existed.
     * onCreateOptionsMenu replays the request, and the flag is kept in the bundle so a recreated
     * activity shows the animation again.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing; its OK and cancel handlers clear it. On recreation it makes
     * onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnectionHolder cacheSession;
    /**
     * Looked up lazily when a Stopped broadcast arrives and cleared in onStop. While it is null,
     * the progress code updates only the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id from AppInfo.getAppNameResId, looked up in onCreate while the field is still -1.
     * Share texts use it to name the app when nothing is playing.
     */
    int defaultArtId = -1;
    /**
     * Pending ringtone request kept across the permission dialogs: the code is the context-menu
     * group 1, 2 or 3, and the type field holds the playlist position. -1 in both means nothing is
     * pending.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Single toast reused by showToast and created on first use.
     */
    private Toast toast;
    /**
     * Colour for the control icons and texts. applyThemeColors replaces the constructor default
     * with the toolbar theme colour or with the swatch foreground.
     */
    private int textColor;
    /**
     * Tint derived from textColor through the toolbar theme; it equals textColor when the theme
     * attribute does not resolve.
     */
    private int accentTint;
    /**
     * serviceBound is set by the connection callback, while serviceBinding is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is pending.
     * onStop clears both when it unbinds.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Menu switches fixed by the constructor: the ringtone, notification and alarm entries are
     * off, and sharing is on.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionEnabled;
    /**
     * Blink phase: the blink runnable shows the time label when this is true, hides it otherwise,
     * and flips the value on each run.
     */
    private boolean titleVisible;
    /**
     * Created in the constructor, so posted work runs on the thread that constructed the activity.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation;
    /**
     * Playlist position from the launch intent's "AutoPlayTrack" extra, -1 for none. It is reset
     * to -1 once refreshAdapter or onServiceConnected has handled it.
     */
    private int autoPlayTrack;
    /**
     * Connection to AudioService. onStart and playTrack bind with it, and onStop releases it.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Blinks the elapsed-time label while playback is paused. Preparing, Stopped and Playing
     * broadcasts stop it and force the label visible, so the label is not left hidden mid-blink.
     */
    private BlinkHelper blinkHelper;
    /**
     * Self-rescheduling timer that refreshes the seek bar and time label once a second while the
     * service reports that it is playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets the initial state and builds the service connections and runnables here so they capture
     * this instance. No views exist yet, so every view is looked up later.
     */
    public Radio231866() {
        playerType = PlayerType.STREAM;
        toast = null;
        textColor = -536870913;
        accentTint = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneMenuEnabled = false;
        notificationMenuEnabled = false;
        alarmMenuEnabled = false;
        shareMenuEnabled = true;
        shareActionEnabled = true;
        titleVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                // Refreshes the title, time and buttons now that the service can be queried; it
                // does nothing unless the service is already playing this playlist.
                updateFromService();
                // Resumes the paused-time blink when the service is already paused on this
                // playlist at connection time.
                if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
                // Reconciles playlists. An empty service receives this activity's playlist. A
                // service already holding the same playlist keeps its own instance, which the
                // activity and adapter then adopt so they share one current index and state. A
                // service holding another playlist is left untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Auto-play runs here when the playlist was ready before the connection;
                    // refreshAdapter covers the opposite order. A specific track takes precedence
                    // over the generic start at 0, and both flags are cleared so the request fires
                    // once.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag changes; audioService keeps its last value until onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.setCurrentFile("Radio231866_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                cacheSession = null;
            }
        };
        blinkHelper = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                // Flips visibility on each tick. With titleVisible false the label goes INVISIBLE
                // and the flag becomes true, so the next tick shows it again. INVISIBLE rather
                // than GONE keeps the label's space, so the controls do not shift.
                if (timeCurrentView != null) {
                    if (titleVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }

                    titleVisible = !titleVisible;
                }

            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Ends quietly when there is no service, and reschedules itself only while
                // isPlaying() is true, so pausing or stopping ends the loop.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // A position of -1 means none is known, and the label then falls back to
                        // 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormat.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormat.format(position));
                        } else {
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Builds the "listening to" text for one item: the title, then the non-empty album, artist and
     * year in parentheses joined by ", ", then the uri when the item reports a shareable one.
     * Example: title "Song", album "Blue", no artist and year "1999" give "Song (Blue, 1999)". A
     * null item, or one with neither title nor uri, yields the listening_to string around an empty
     * text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album comes first, then artist, then year. With only artist "Ann" and year
                // "2001", the suffix is " (Ann, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    itemTitle = itemTitle + " (";
                    if (hasAlbum) {
                        itemTitle = itemTitle + album;
                        if (hasArtist) {
                            itemTitle = itemTitle + ", " + artist;
                        }

                        if (hasYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (hasArtist) {
                        itemTitle = itemTitle + artist;
                        if (hasYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle = itemTitle + year;
                    }

                    itemTitle = itemTitle + ")";
                }

                // The uri is separated by one space; itemTitle is non-empty here because the title
                // check passed.
                if (item.hasShareableUri()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }

                    itemTitle = itemTitle + item.uri;
                }

                nowPlayingText = itemTitle;
            } else {
                // Without a title the uri alone is used, so untitled streams still say what is
                // playing.
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a ringtone once the storage permission is settled. ringtoneType is the menu code 1, 2
     * or 3 and doubles as the permission request code; index is the playlist position. With the
     * permission held, the ringtone is set at once. Otherwise the system request is made, preceded
     * by an explanation when Android says one should be shown, and the request finishes in
     * onRequestPermissionsResult.
     */
    private void saveWithPermission(final int ringtoneType, final int index) {
        // Remembered before any dialog so that the asynchronous answers can resume the same
        // request.
        this.pendingPermissionCode = ringtoneType;
        this.pendingPermissionType = index;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showAlert(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        // -1 is the positive button and -2 the negative one; any answer other than
                        // OK forgets the pending request.
                        switch (whichButton) {
                            case -2:
                                Radio231866.this.pendingPermissionCode = -1;
                                Radio231866.this.pendingPermissionType = -1;
                                break;
                            case -1:
                                // The pending code, 1 to 3, becomes the request code, and
                                // onRequestPermissionsResult switches on those same values.
                                ActivityCompat.requestPermissions(Radio231866.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio231866.this.pendingPermissionCode);
                                break;
                            default:
                                Radio231866.this.pendingPermissionCode = -1;
                                Radio231866.this.pendingPermissionType = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio231866.this.pendingPermissionCode = -1;
                        Radio231866.this.pendingPermissionType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Menu code 3 maps to ringtone type 4, the alarm type, while codes 1 and 2 pass
            // through unchanged. Example: an alarm request for position 5 calls setRingtone(5, 4).
            switch (ringtoneType) {
                case 1:
                    this.setRingtone(index, 1);
                    break;
                case 2:
                    this.setRingtone(index, 2);
                    break;
                case 3:
                    this.setRingtone(index, 4);
            }

            // Cleared after a direct save so that a later onActivityResult does not replay it.
            this.pendingPermissionCode = -1;
            this.pendingPermissionType = -1;
        }

    }

    /**
     * Asks the playlist manager service to load Radio231866_playlist.json, passing maxAgeMilliSecs
     * as the MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the PLAYLIST_LOADED
     * broadcast, and on PLAYLIST_NOT_LOADED it falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.action.LOAD", (Uri) null, this, Radio231866_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231866_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(intent);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument (-1
     * positive, -2 negative). The cancel listener covers back presses and taps outside the dialog.
     */
    private void showAlert(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Publishes fetched info for item. It clears the task and the pending item, then, on the
     * handler's thread, removes progress dialog 3, fills the fields that dialog 2 reads, and shows
     * dialog 2. Artist, album and year are emptied, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the cached progress dialog, so the next showDialog(3)
                    // builds a fresh one.
                    Radio231866.this.removeDialog(3);
                    String shoutcastText;
                    // A null info, or the shared empty instance compared by reference, gives a
                    // title-only dialog. Otherwise the song title follows the item title after a
                    // blank line, and the stream block lists status, current and unique listeners,
                    // peak, maximum and bitrate on separate lines.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Radio231866.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            Radio231866.this.trackInfoTitle = item.title;
                        }

                        shoutcastText = Radio231866.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Radio231866.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + newline + Radio231866.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + newline + Radio231866.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + newline + Radio231866.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        Radio231866.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Radio231866.this.trackInfoShoutcast = shoutcastText;
                    Radio231866.this.trackInfoArtist = "";
                    Radio231866.this.trackInfoAlbum = "";
                    Radio231866.this.trackInfoYear = "";
                    Radio231866.this.trackInfoDescription = item.description;
                    // Scrolling restarts at the top for new content; a saved offset is reused only
                    // when the activity is recreated with the dialog open.
                    Radio231866.this.trackInfoScrollY = 0;
                    Radio231866.this.showingTrackInfo = true;
                    Radio231866.this.showDialog(2);
                    Radio231866.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /** Forgets the item whose track info is pending. */
    void clearTrackInfoState() {
        this.pendingTrackInfoItem = null;
    }

    /** Forgets the finished track info task. */
    void prepareTrackInfoDialog() {
        this.trackInfoTask = null;
    }

    /** Scrolls the track info dialog back to the top. */
    void updateTrackInfoDisplay() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Applies the order mode to both the activity's playlist and the one the service holds, which
     * may or may not be the same instance. It then stores the mode's name under PLAYLIST_MODE with
     * a synchronous commit. A null or empty message suppresses the toast, which the menu
     * selections use.
     */
    private void setPlaylistMode(Playlist.OrderMode orderMode, String message) {
        if (this.playlist != null) {
            this.playlist.orderMode = orderMode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.orderMode = orderMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", orderMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Follows the same pattern as setPlaylistMode for repeat: service first, then the local
     * playlist, then REPEAT_MODE in the named preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * is on this playlist, so playback of another playlist still shows play here. The buttons are
     * looked up lazily because they live in the controls inflated from the stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; it decides whether a live
     * stream's info is fetched.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the path the
     * service builds for that name exists on disk.
     */
    private boolean cacheFileExists(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Asks the user to allow modifying system settings before a ringtone can be set. OK opens the
     * system screen for this package with request code 50. onActivityResult then checks again and
     * continues through saveWithPermission with the remembered code and position.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int index) {
        this.pendingPermissionCode = ringtoneType;
        this.pendingPermissionType = index;
        this.showAlert(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case -2:
                        Radio231866.this.pendingPermissionCode = -1;
                        Radio231866.this.pendingPermissionType = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
                        Radio231866.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio231866.this.pendingPermissionCode = -1;
                        Radio231866.this.pendingPermissionType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio231866.this.pendingPermissionCode = -1;
                Radio231866.this.pendingPermissionType = -1;
            }
        });
    }

    /**
     * One Toast is created on first use and reused, with its text swapped before each show; null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Installs newPlaylist into the service while keeping the playing position. If the service's
     * playlist matches this.playlist, only the playback state is copied. If it does not, but
     * isSameAs newPlaylist, the current index is carried over; if neither holds, the method
     * returns without installing. A service with no playlist simply receives newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if its item is the one playing; otherwise
                    // the playing item is searched in newPlaylist with indexOf, then with
                    // indexOfUri. Example: service index 3 is not the playing item, and the item
                    // is found at position 1, so index 1 is used. A -1 from both searches is
                    // rejected by isValidIndex, leaving newPlaylist's own index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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

                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }

            // Each setPlaylist call in this class is paired with player type 3.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }

    }

    /**
     * Looked up lazily because the label lives in the stub inflated in onCreate; onStop keeps this
     * reference.
     */
    private void setTimeText(String timeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }

    }

    /**
     * Colours the control icons and texts. A color of -1 asks for the toolbar theme's text colour;
     * if the theme attribute resolves to 0, textColor keeps its previous value. SRC_IN paints the
     * icon shapes in the colour while keeping their alpha.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }

        this.accentTint = this.textColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }

        ImageView playImageView = (ImageView) this.findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.textColor);
        }

        TextView time = (TextView) this.findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.textColor);
        }

        ImageView stopImageView = (ImageView) this.findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Validates the request and hands the ringtone job to SetRingtoneService. External storage
     * must be mounted, the position valid and the item not a live stream, and type 1 additionally
     * needs isNotPhone() to be true. Each failure shows a long toast. On success the service is
     * started with the item, playlist folder and type, and its outcome is broadcast as
     * RINGTONE_SET or ERROR.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else {
                        // isNotPhone() is false only when a TelephonyManager exists and reports
                        // phone type 0 (none); type 1 is then refused with the Wi-Fi message.
                        if (!this.isNotPhone() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Also records the text in statusText, so the value survives recreation even when the view is
     * missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Plays the track at position. It moves the local cursor, takes the item from the adapter,
     * hands the playlist to the service and sends the play action with TRACK_INDEX through
     * startService. Nulling trackTitleView forces updateFromService to set the title again. When
     * serviceBound is false, it binds with the same intent. If the adapter has no item or the
     * service is not connected, only the local cursor moves.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setCachingEnabled(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateFromService();
            }
        }

    }

    /**
     * Maps a ringtone type, not a menu code, to its display name: 1 is the ringtone, 2 the
     * notification sound and 4 the alarm sound. 3 and any other value throw
     * IllegalArgumentException, so callers translate menu code 3 to 4 first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int ringtoneTypeNameId;
        switch (ringtoneType) {
            case 1:
                ringtoneTypeNameId = R.string.ringtone;
                break;
            case 2:
                ringtoneTypeNameId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case 4:
                ringtoneTypeNameId = R.string.alarm_sound;
        }

        return this.getString(ringtoneTypeNameId);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getRadioEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. A playlist built with
     * this class's folder, modes and id is published as the manager's current playlist. The intent
     * names the four track resource arrays and the file to save afterwards. The refresh animation
     * runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio231866_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio231866/radio_playlist_795559_260045_231866";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.orderMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist expandingPlaylist = expander.build();
        Radio231866_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231866_track_files);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231866_track_titles);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231866_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231866_track_types);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231866_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list and handles deferred auto-play. The adapter is created once
     * and later only receives the new playlist, and the list scrolls to the listIndex saved by
     * savePreferences. A pending track starts only if the service is stopped, or paused on another
     * playlist. Example: launched with AutoPlayTrack 2 while the service is playing, neither
     * isStopped nor isPaused is true, so nothing starts and autoPlayTrack resets to -1.
     */
    private void refreshAdapter() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio231866));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            int listIndex = 0;
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Without any auto-play request the method ends here, leaving autoPlayPending
                    // as it is.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }

    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity-private getPreferences(0) file that stores the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev260045.app795559.AudioActivity", 0);
    }

    private Playlist.OrderMode getPlaylistMode() {
        // The order mode is fixed, so the fallbacks below are never reached.
        Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
        if (orderMode == null) {
            if (this.playlist != null) {
                return this.playlist.orderMode;
            }

            if (this.audioService != null) {
                return this.audioService.getOrderMode();
            }

            orderMode = Playlist.OrderMode.SEQUENTIAL;
        }

        return orderMode;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible (-1),
     * plus the playlist's playback state name and current index. refreshAdapter reads listIndex
     * back. This runs in onPause and before a manual refresh.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        int currentIndex = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True when both the service and the playlist exist and the service's playlist isSameAs this
     * one. It gates updateFromService and every AudioServiceReceiver update.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23 on; on older versions the permission is granted
     * at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Returns true when no TelephonyManager is available or when its phone type is anything other
     * than 0 (none).
     */
    private boolean isNotPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise startProgressWhenReady
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean waitingForMenuItems = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            waitingForMenuItems = false;
        }

        this.startProgressWhenReady = waitingForMenuItems;
    }

    /**
     * Collapses the action view and clears any recorded request, so a later menu creation does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Pulls state from the service when it is playing this playlist. This covers the title (only
     * while trackTitleView is unset, as after playTrack or onStop), the elapsed time or 0:00, a
     * one-second progress tick while playing, and the play/pause button pair.
     */
    private void updateFromService() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormat.format(position));
                } else {
                    this.setTimeText("0:00");
                }

                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.action.SAVE", (Uri) null, this, Radio231866_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231866_playlist.json");
        Radio231866_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored; any other row starts playing its track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getRadioEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry's item id is the playlist position, and its group id is the
     * action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches
     * on that group id. The info entry needs a non-null item, and the ringtone entry also needs
     * isNotPhone(). An invalid position yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.isNotPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio231866_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code used when opening the write-settings screen. The result code is
     * ignored and canWriteSettings is asked directly. If writing is allowed and a request is
     * pending, saveWithPermission continues with the storage check; otherwise the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingPermissionType != -1) {
                    this.saveWithPermission(this.pendingPermissionCode, this.pendingPermissionType);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play starts at the playlist's current index, or 0 without a playlist, after
                // handing the playlist to the service.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getRadioEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous or
                // next track; otherwise only the local cursor moves and the rows are redrawn to
                // show it.
                if (this.isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles shuffle from the mode getPlaylistMode reports; the toast says which
                // state was chosen.
                if (this.getPlaylistMode() == Playlist.OrderMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.OrderMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.OrderMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Runs the context-menu actions. The item id is the playlist position, and -1 goes to the
     * superclass. Groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19 download, cancel,
     * play, pause, stop, reset or delete. Unknown groups go to the superclass. A disabled group
     * falls out of the switch and still reports the item as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 1:
                    // The system write-settings permission is checked first, then
                    // saveWithPermission checks external storage; both steps resume the same code
                    // and position.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.saveWithPermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.saveWithPermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.saveWithPermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }

                        return true;
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(itemId);
                            if (shareItem != null) {
                                // Shares the item's text as text/plain through ACTION_SEND.
                                String shareText = this.buildNowPlayingText(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.defaultArtId)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(itemId);
                        if (infoItem != null) {
                            infoItem.type.isLiveStream();
                            // Stores the item and shows progress dialog 3; that dialog's
                            // onPrepareDialog starts the actual fetch.
                            this.pendingTrackInfoItem = infoItem;
                            this.showDialog(3);
                        }
                    }

                    return true;
                case 10:
                default:
                    return super.onContextItemSelected(item);
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(itemId);
                        // Non-downloadable items and live streams are skipped but still reported
                        // as handled.
                        if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) {
                            return true;
                        }

                        // Downloads and then plays. The play intent carries the index, player type
                        // 3, the playlist id, the manager prefix, the title and a PendingIntent
                        // that reloads the saved playlist, and it is handed to the cache service
                        // as the autoplay intent. Each PendingIntent gets its own code from
                        // RequestCodes.next(), so the system does not merge it with an earlier one
                        // built from an equal intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY", (Uri) null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX", Radio231866_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio231866_PlaylistManager.createLoadIntent(this, "Radio231866_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A connected cache service is called directly; otherwise the same
                            // request goes as a DOWNLOAD intent with AUTOPLAY true.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadWithOptions(downloadItem.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(intent);
                            }

                            getRadioEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }

                    return true;
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(itemId);
                        if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) {
                            return true;
                        }

                        // Plain download without autoplay, either direct or through an intent as
                        // above.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(downloadItem.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }

                        return true;
                    }

                    return true;
                case 13:
                    // Cancelling needs a connected cache service; without one the request is
                    // dropped.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(itemId);
                        if (cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }

                    return true;
                case 14:
                case 15:
                    this.playTrack(itemId);
                    getRadioEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only if the item is the current one in the playlist the
                    // service holds, so another row's menu cannot interrupt it.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setCachingEnabled(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }

                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setCachingEnabled(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }

                    return true;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // Resets saved progress to 0. For the track the service is on, playback is
                        // reset too; for other rows only the cache progress is cleared, which
                        // needs a connected cache service. Rows are redrawn only if something
                        // changed.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setCachingEnabled(false);
                            this.audioService.resetPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getItemUrl(itemId), 0);
                            }

                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUrl(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(itemId);
                        if (deleteItem != null) {
                            // Deletes the cached file, either directly or through a DELETE intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.delete(deleteItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", deleteItem.uri);
                                this.startService(intent);
                            }
                        }
                    }

                    return true;
            }


            return true;
        }
    }

    /**
     * Builds the UI and decides how the playlist arrives. Saved state restores the info dialog
     * fields, status text and refresh flags. If the playlist manager is idle, an expandable
     * playlist is loaded through it, and a non-expandable one is built from the resource arrays
     * right away. If the manager is busy, its broadcast will deliver the playlist, and only the
     * refresh animation is restarted.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio231866_activity_title);
        boolean restoringTrackInfo;
        ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 (View.NO_ID) keeps the id declared by the inflated layout instead of overriding
            // it.
            musicControlsStub.setInflatedId(-1);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if (this.defaultArtId == -1) {
            this.defaultArtId = AppInfo.getAppNameResId(this);
        }

        if (bundle != null) {
            // restoringTrackInfo becomes true when the dialog was open or a fetch was pending, and
            // it selects a zero max age below.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent launchIntent = this.getIntent();
        if (launchIntent != null) {
            // -1 when the launch intent carries no AutoPlayTrack extra.
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        if (!Radio231866_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio231866_track_types, R.array.Radio231866_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is used instead when a track info dialog is being
                // restored.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio231866/radio_playlist_795559_260045_231866";
                expander = expander.withResources(this, R.array.Radio231866_track_files, R.array.Radio231866_track_titles, R.array.Radio231866_track_descriptions, R.array.Radio231866_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.orderMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they were already
            // restored from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio231866_track_types, R.array.Radio231866_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio231866_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume while this screen
        // is shown.
        this.setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Radio231866.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio231866.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch with interruption and discards
                // the cached dialog; with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio231866.this.trackInfoTask != null) {
                            Radio231866.this.trackInfoTask.cancel(true);
                            Radio231866.this.trackInfoTask = null;
                            Radio231866.this.pendingTrackInfoItem = null;
                            Radio231866.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        if (this.shareActionEnabled) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter can scroll back
                // once the new playlist arrives.
                this.savePreferences();
                this.expandPlaylist();
                getRadioEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, skipped when it is the
                // no_track placeholder, followed by the stream uri when that is shareable. Without
                // a track it is built from the local current item, and when neither applies it
                // names the app.
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    String streamUrl;
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, new Object[]{title});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        streamUrl = currentItem.uri;
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + streamUrl;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = nowPlaying.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultArtId)) : nowPlaying;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.OrderMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.OrderMode.SHUFFLE, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            } else {
                return true;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        String descriptionText;
        if (id == 2) {
            // Each section (artist, album, year, stream statistics, description) shows its
            // heading, rule and text only when its field is non-empty. Example: showTrackInfo
            // empties artist, album and year, so those three sections are hidden and only the
            // title, statistics and description can appear.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        // An empty title shows track_has_no_title.
                        title = this.getString(R.string.track_has_no_title);
                    }

                    titleText.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View album = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (album != null) {
                        album.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);

                    }
                }

                View description = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (description != null) {
                        description.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionText = this.trackInfoDescription;
                        descriptionTextView.setText(descriptionText);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the pending layout pass has
                        // measured the text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio231866.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the fetch for the pending item and records the task in trackInfoTask so that
            // cancellation and onDestroy can stop it. Live streams use ShoutcastInfoTask unless
            // their uri equals lastBadHtml, in which case empty info is shown at once. Asset items
            // are read through an AssetFileDescriptor, and other items use StreamInfoTask with the
            // uri. With no pending item, TrackInfoFailedTask is posted.
            AudioItem infoItem = this.pendingTrackInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    if (this.isNewHtml(infoItem.uri)) {
                        this.pendingTrackInfoItem = infoItem;
                        TrackInfoTaskCallback shoutcastCallback = new TrackInfoTaskCallback(this, infoItem);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastCallback);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{infoItem.uri});
                        return;
                    }

                    this.showTrackInfo(infoItem, TrackInfo2.empty());
                    return;
                }

                this.pendingTrackInfoItem = infoItem;
                TrackInfoCallback callback = new TrackInfoLoadCallback(this, infoItem);
                if (infoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;

                    try {
                        String fileName = infoItem.uri;
                        String folder = this.playlist.folder;
                        // Assets are opened as folder/uri, or as the bare uri when the folder is
                        // null or empty. Example: folder "songs" and uri "a.mp3" give
                        // "songs/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new FallbackTrackInfoTask(this, infoItem));
                        }
                        return;
                    }
                }

                StreamInfoTask streamTask = new StreamInfoTask(callback);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{infoItem.uri});
                return;
            }

            if (this.handler != null) {
                this.handler.post(new TrackInfoFailedTask(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionCode = -1;
        this.pendingPermissionType = -1;
    }

    @Override
    protected void onRestart() {
        // On return from the stopped state, the manager status decides for an expandable playlist
        // whether to re-expand (EXPANDED) or reload with a 24-hour max age (SAVED); other statuses
        // change nothing.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio231866_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app795559.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio231866.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio231866.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio231866.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }

        this.updateFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio231866_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clearing trackTitleView makes the next updateFromService set the title again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
        /**
         * Applies playlist manager results. LOADED and EXPANDED replace the activity's playlist
         * with the manager's current one, force repeat OFF and the order from getPlaylistMode,
         * sync the service's position, and refill the list, which can trigger deferred auto-play.
         * NOT_LOADED falls back to expanding from resources. ERROR stops the refresh animation
         * only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisAlready = false;
            if ("net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or one that isSameAs the old playlist, so the new instance is handed to it
                // below.
                if (Radio231866.this.audioService != null && (Radio231866.this.audioService.getPlaylist() == null || Radio231866.this.audioService.getPlaylist().isSameAs(Radio231866.this.playlist))) {
                    playingThisAlready = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = Radio231866.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio231866_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio231866.this.playlist = loadedPlaylist;
                    Radio231866.this.playlist.repeatMode = repeatMode;
                    Radio231866.this.playlist.orderMode = orderMode;
                    Radio231866.this.syncServicePlaylist(Radio231866.this.playlist);
                    Radio231866.this.refreshAdapter();
                    // A freshly loaded playlist is saved straight back through the manager. The
                    // EXPANDED branch skips this step because the expand intent already set
                    // SAVE_AFTER_EXPANDING.
                    Radio231866.this.savePlaylist();
                    if (playingThisAlready) {
                        Radio231866.this.audioService.setPlaylist(Radio231866.this.playlist);
                        Radio231866.this.audioService.playerType = 3;
                    }

                    Radio231866.this.updateFromService();
                    // If the service is paused on this playlist, the time label resumes blinking.
                    if (Radio231866.this.audioService != null && Radio231866.this.isPlayingThisPlaylist() && Radio231866.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio231866.this.blinkHelper != null) {
                        Radio231866.this.blinkHelper.start();
                    }
                }

            } else if ("net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio231866.this.expandPlaylist();
            } else if ("net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio231866.this.audioService != null && (Radio231866.this.audioService.getPlaylist() == null || Radio231866.this.audioService.getPlaylist().isSameAs(Radio231866.this.playlist))) {
                    playingThisAlready = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = Radio231866.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio231866_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio231866.this.playlist = loadedPlaylist;
                    Radio231866.this.playlist.repeatMode = repeatMode;
                    Radio231866.this.playlist.orderMode = orderMode;
                    Radio231866.this.syncServicePlaylist(Radio231866.this.playlist);
                    Radio231866.this.refreshAdapter();
                    if (playingThisAlready) {
                        Radio231866.this.audioService.setPlaylist(Radio231866.this.playlist);
                        Radio231866.this.audioService.playerType = 3;
                    }
                }

                // Ends the animation started by expandPlaylist, even when the manager delivered no
                // playlist.
                Radio231866.this.stopRefreshAnimation();
            } else if (!"net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("net.mivorio.dev260045.app795559.Radio231866.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        // valueOf throws IllegalArgumentException for a name that is not a
                        // PlaylistStatus constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Radio231866.this.stopRefreshAnimation();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }

        }
    }

    /**
     * Reconciles the cache service's per-url records with the files on external storage and with
     * what the service is playing. doInBackground runs off the main thread and reads everything
     * through owner.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio231866 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.audioCacheService != null) {
                boolean storageAvailable = FileUtils.isExternalStorageAvailable();
                boolean storageWritable = FileUtils.isExternalStorageWritable();
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;

                    // Loops over the playlist and stops early once cancel() has been called, as
                    // onStop does. For each tracked url: a cached flag without its file, or
                    // without storage, is cleared. A DOWNLOADED record without the flag gets the
                    // flag if the file exists, or drops to NONE otherwise. A QUEUED record
                    // restarts its download when storage is writable. A PLAYING or STREAMING
                    // record that is not the service's current item becomes STOPPED.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // Example: for a record marked cached whose file was deleted,
                                    // cacheFileExists is false, so the flag is cleared and changed
                                    // becomes true, and the rows are redrawn afterwards.
                                    if (!(storageAvailable && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The item the service is on gets STREAMING, PLAYING or PAUSED from
                            // the service; if the service is neither playing nor paused, its
                            // record is left unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                owner.audioCacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and playback states are left
                    // alone.
                    int count = owner.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    owner.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            // The flag is boxed for the untyped AsyncTask result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
        /**
         * Mirrors AudioService broadcasts in the controls, ignoring all of them while the service
         * is not playing this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio231866.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
                // State names are converted with valueOf, which throws for an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, and resets the time and
                    // seek bar to zero.
                    case Preparing:
                        if (Radio231866.this.audioService != null) {
                            Radio231866.this.setTrackTitle(Radio231866.this.audioService.getNowPlayingText());
                        }

                        Radio231866.this.updatePlayPauseButtons(true);
                        if (Radio231866.this.blinkHelper != null && Radio231866.this.timeCurrentView != null) {
                            Radio231866.this.blinkHelper.stop();
                            Radio231866.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (Radio231866.this.seekBar != null) {
                            Radio231866.this.seekBar.setProgress(0);
                        }

                        Radio231866.this.setTimeText("0:00");
                        break;
                    // Stopped resets the progress, shows play, and blanks the title unless the
                    // title is the no_track placeholder.
                    case Stopped:
                        if (Radio231866.this.seekBar == null) {
                            Radio231866.this.seekBar = (SeekBar) Radio231866.this.findViewById(R.id.seekbar);
                        }

                        if (Radio231866.this.seekBar != null) {
                            Radio231866.this.seekBar.setProgress(0);
                        }

                        Radio231866.this.setTimeText("0:00");
                        Radio231866.this.updatePlayPauseButtons(false);
                        if (Radio231866.this.blinkHelper != null && Radio231866.this.timeCurrentView != null) {
                            Radio231866.this.blinkHelper.stop();
                            Radio231866.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (Radio231866.this.statusText != null && !Radio231866.this.statusText.equals(Radio231866.this.getString(R.string.no_track))) {
                            Radio231866.this.setTrackTitle("");
                        }
                        break;
                    // Playing pulls the full state from the service, which also restarts the
                    // one-second progress tick.
                    case Playing:
                        Radio231866.this.updateFromService();
                        Radio231866.this.updatePlayPauseButtons(true);
                        if (Radio231866.this.blinkHelper != null && Radio231866.this.timeCurrentView != null) {
                            Radio231866.this.blinkHelper.stop();
                            Radio231866.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts blinking the time label.
                    case Paused:
                        Radio231866.this.updatePlayPauseButtons(false);
                        if (Radio231866.this.blinkHelper != null) {
                            Radio231866.this.blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after each state broadcast so they can reflect the new state.
                RecyclerView.Adapter adapter = Radio231866.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (Radio231866.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is absent.
                    seekPosition = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    Radio231866.this.seekBar.setProgress(seekPosition);
                    Radio231866.this.setTimeText(TimeFormat.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    Radio231866.this.setTimeText(TimeFormat.format(seekPosition));
                }

            } else if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track string. Non-empty text that arrives
                // while the service is stopped is blanked unless the current title is already
                // no_track. Example: with title "Song", state Stopped and new text "Next", the
                // title becomes "".
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio231866.this.audioService != null && Radio231866.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio231866.this.statusText != null && !Radio231866.this.statusText.equals(Radio231866.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio231866.this.getString(R.string.no_track);
                }

                Radio231866.this.setTrackTitle(nowPlayingText);
            } else if (!"net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio231866.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
