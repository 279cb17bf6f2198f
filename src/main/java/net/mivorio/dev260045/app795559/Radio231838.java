/*
 * Drives a radio-style audio screen: it builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next requests to a bound AudioService as
 * Intents. Loading, expanding and saving the playlist run in Radio231838_PlaylistManager, whose
 * local broadcasts PlaylistManagerReceiver applies; playback state comes back through
 * AudioServiceReceiver and the service connection. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters them, so most handlers assume the activity
 * is started. Per-row context menu choices lead to track details in managed dialogs 2 and 3,
 * ringtone setting, sharing and cache operations.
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
 * Acts as its own click listener, row-click listener and row-context-menu listener, so the adapter
 * built in refreshPlaylistView receives this activity for all three roles.
 */
public class Radio231838 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One ParentChecker is held statically and shared by every instance; isParentReachable asks it
     * about the current activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * appTitleRes stays -1 until onCreate resolves the app name resource; trackInfoScrollY holds
     * the vertical scroll offset of the description in dialog 2 so it survives recreation.
     */
    int appTitleRes = -1, trackInfoScrollY;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists so it can be saved
     * and compared with the no_track string.
     */
    private String statusText;
    private boolean retainingInstance;
    private AudioService audioService;
    /**
     * serviceBindRequested is set as soon as bindService is called, so onStart does not bind a
     * second time before onServiceConnected sets serviceBound.
     */
    private boolean serviceBound = false, serviceBindRequested = false, cacheBound;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService audioCacheService;
    /**
     * Set when refresh progress was asked for before the options menu existed; onCreateOptionsMenu
     * replays the request once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and then clears
     * the flag.
     */
    private boolean autoPlayPending;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheTask;
    /**
     * needRefreshAction keeps the refresh item in the options menu; playlistExpandable marks that
     * the track arrays need expanding by the playlist manager, which also decides whether onStop
     * saves and onRestart reloads.
     */
    private boolean needRefreshAction, playlistExpandable, ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = true, shareMenuEnabled = true;
    private CacheConnectionHolder serviceTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Visibility the blink runnable applies on its next run; it flips after each run.
     */
    private boolean blinkVisible = false;
    private Toast toast = null;
    /**
     * Tint for the control icons and texts; applyThemeColor replaces it from the theme or from a
     * palette colour.
     */
    private int controlColor = -536870913;
    private int toolbarControlColor = -536870913;
    /**
     * Bound to the looper of the thread that constructs the activity; used to post dialog changes
     * from task callbacks onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    /**
     * True while the details dialog 2 is open; saved and restored, and on recreation it makes
     * onCreate reload the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Texts shown in dialog 2, filled by applyTrackInfo and restored from saved state.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 shows; it is parcelled on save
     * so onPrepareDialog(3) can start the fetch again.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals it gets empty details instead of a
     * fetch. Being volatile, a write from another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * -1 in each means none: no track asked for by the launching intent, and no ringtone operation
     * waiting on a permission.
     */
    private int autoPlayTrack = -1, pendingRingtoneType = -1, pendingTrackIndex = -1;
    private Playlist playlist;

    /**
     * Receives the AudioService binder; ServiceConnection callbacks run on the main thread, so UI
     * calls here are allowed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service object out of the ServiceBinder; the steps below still test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons now that the service can be queried.
            updateNowPlaying();

            // A paused session of this playlist restarts the blinking time display, since no
            // Paused broadcast is guaranteed to follow the connection.
            if (audioService != null && isPlaybackActive()) {
                AudioService.PlaybackState playerState = audioService.getPlaybackState();
                if (playerState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // An idle service, with no playlist or an empty one, takes this playlist so a play
                // press works at once; a different non-empty playlist is left in place.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(false);
                } else {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance so the current index and playback state are shared, and the adapter
                    // is pointed at that instance.
                    boolean isSamePlaylist = playlist.isSameAs(activePlaylist);
                    if (isSamePlaylist) {
                        playlist = activePlaylist;
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }
                // A track requested by the launching intent wins over the generic pending autoplay
                // of track 0; both markers are cleared so a later reconnect does not start
                // playback again.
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; the download, cancel and delete menu actions call it
     * directly whenever audioCacheService is non-null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared audio_cache.dat records are loaded and merged before the service is
            // switched to this screen's own cache file.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Radio231838_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceTask = null;
        }
    };

    /**
     * Each tick flips the elapsed-time text between visible and invisible. A Paused state starts
     * it; Stopped, Preparing and Playing stop it and force the text visible.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    /**
     * Polls the service for the playback position once a second while it reports playing. It stops
     * rescheduling itself as soon as isPlaying is false, so a later updateNowPlaying or Playing
     * broadcast is what starts the loop again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no known position, so the text falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: the title, then whichever of artist, album and year are non-empty in
     * parentheses joined by commas, then a space and the uri when the item allows sharing it, all
     * wrapped in the listening_to string. For title Song, artist Ann and year 1999 the middle part
     * is Song (Ann, 1999). Without a title only the uri is used and artist, album and year are
     * ignored; a null item yields an empty description inside the same wrapper.
     */
    private String describeItem(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasTitle = title != null && title.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasTitle) {
                description = title;

                if (hasArtist || hasAlbum || hasYear) {
                    String descriptionText = "";
                    descriptionText += description;
                    descriptionText += " (";
                    // Artist leads when present, so artist Ann with album Live gives Song (Ann,
                    // Live).
                    if (hasArtist) {
                        descriptionText += artist;
                        if (hasAlbum) {
                            descriptionText += ", ";
                            descriptionText += album;
                        }
                        if (hasYear) {
                            descriptionText += ", ";
                            descriptionText += year;
                        }
                    } else if (hasAlbum) {
                        descriptionText += album;
                        if (hasYear) {
                            descriptionText += ", ";
                            descriptionText += year;
                        }
                    } else if (hasYear) {
                        descriptionText += year;
                    }
                    descriptionText += ")";
                    description = descriptionText;
                }
                // The uri is added only when hasShareableUri is true, separated from the text by
                // one space.
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // Title-less items fall back to the bare uri; with neither, the wrapper receives
                // an empty string.
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Records the request as pending, then either sets the sound at once when storage write
     * permission is held, or asks for it. Types 1, 2 and 3 map to ringtone, notification and
     * alarm; the same number is used as the permission request code so onRequestPermissionsResult
     * can tell which sound to set, reading the track from pendingTrackIndex.
     */
    private void saveWithPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // A type other than 1 to 3 sets nothing but still clears the pending pair below.
            switch (ringtoneType) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        } else {
            // When the platform says a rationale is due, the request only goes out after the user
            // presses OK; Cancel or a back press drops the pending pair instead.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRingtoneType, which still
                                        // holds the ringtone type stored at the top of the method.
                                        ActivityCompat.requestPermissions(Radio231838.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale needed, so the request goes out directly; the pending pair stays
                // set until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(Radio231838.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
    }

    /**
     * Asks the playlist manager service to load Radio231838_playlist.json, passing the oldest
     * acceptable age in milliseconds; PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts that answer it.
     */
    private void loadPlaylist(long allowedAgeMilliseconds) {
        Intent remoteIntent = new Intent("net.mivorio.dev260045.app795559.Radio231838.PlaylistManager.action.LOAD", null, Radio231838.this, Radio231838_PlaylistManager.class);
        remoteIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231838_playlist.json");
        remoteIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAgeMilliseconds);
        Radio231838.this.startService(remoteIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers a back press or an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Finishes a details fetch: it clears the task and pending item at once, then on the handler's
     * thread swaps progress dialog 3 for details dialog 2. removeDialog(3) discards the managed
     * progress dialog so the next showDialog(3) builds and prepares a fresh one, and the scroll
     * offset restarts at the top for the new text.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio231838.this.removeDialog(3);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio231838.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static entry that lets code holding an activity reference deliver fetched details to
     * showTrackInfo.
     */
    static void access$3100(Radio231838 activity, AudioItem item, TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    /**
     * Resets the given activity's dialog scroll offset and returns the new value, 0.
     */
    static int access$5000(Radio231838 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the given activity's pending details item and returns null.
     */
    static AudioItem access$5300(Radio231838 activity) {
        activity.pendingItem = null;
        return null;
    }

    /**
     * Drops the given activity's details task reference without cancelling the task, and returns
     * null.
     */
    static TrackInfoTask access$5500(Radio231838 activity) {
        activity.trackInfoTask = null;
        return null;
    }

    /**
     * Fills the dialog 2 fields from an item and optional stream metadata. With metadata, a
     * non-empty song title is appended after a blank line (station title, two line separators,
     * song title), and a five-line block is built: online or offline status, current and unique
     * listeners, peak listeners, maximum listeners and bitrate. Artist, album and year are blanked
     * in every case, so onPrepareDialog hides those rows.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        // The comparison with empty() is by reference: trackInfo counts as no metadata only when
        // it is the very object empty() returns.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + trackInfo.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies an order mode to both the activity's and the service's playlist, which may be the
     * same object, stores its name under PLAYLIST_MODE in the named audio preferences, and shows
     * the message when one is given. commit() writes the preference synchronously.
     */
    private void setShuffleMode(Playlist.OrderMode orderMode, String message) {
        if (playlist != null) {
            playlist.orderMode = orderMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.orderMode = orderMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Same pattern as setShuffleMode for repeat: the service is told through setRepeatMode, the
     * local playlist field is set directly, and the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Keeps exactly one of play and pause visible. Pause shows only when playing is true and the
     * service runs this playlist, so a service busy with another playlist leaves play visible.
     * Each button is looked up on first use while still null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means derive the colour: the text colour of the toolbar theme becomes controlColor, and
     * if that theme attribute is missing controlColor keeps its previous value.
     * toolbarControlColor is then a tint of controlColor for the toolbar theme. Play, pause and
     * stop icons are tinted with SRC_IN, which keeps each icon's shape and replaces its colour,
     * and the title and time texts take the same colour.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        toolbarControlColor = controlColor;
        int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            toolbarControlColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Finds the time view on first use; does nothing when the layout has none.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so saved state and the
     * Stopped checks see it. updateNowPlaying writes the title only while trackTitleView is null,
     * so clearing that field, as onStop and playTrack do, is what makes the next update refresh
     * the title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service. A playlist
     * with this screen's folder, automatic expansion, the current order mode, repeat off and the
     * class name as id is handed over through setCurrentPlaylist, and the intent carries the four
     * array ids plus a request to save to Radio231838_playlist.json after expanding. The refresh
     * item shows progress until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an expansion
     * error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231838.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio231838_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio231838/radio_playlist_795559_260045_231838";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.orderMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio231838_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio231838_track_files);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio231838_track_titles);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio231838_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio231838_track_types);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231838_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Binds the playlist to the RecyclerView, creating the adapter the first time and otherwise
     * swapping its data, scrolls back to the row saved by savePlaylistState, then handles pending
     * autoplay. Autoplay fires only when the service is stopped, or paused while holding a
     * different playlist; && binds tighter than ||, so a paused service on the same playlist keeps
     * its place. Both autoplay markers end up cleared once playlist and service both exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio231838));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences(0) is this activity's private preference file, the same one
        // savePlaylistState writes listIndex to; 0 is used when nothing was saved.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file, separate from the activity-private one, holding PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app795559.AudioActivity", 0);
    }

    private Playlist.OrderMode getPlaylistMode() {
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
     * Saves the first fully visible row, using 0 when none is fully visible and -1 comes back,
     * and, with a playlist, its playback state name and current index, to the activity-private
     * preferences. It runs from onPause and before a refresh so refreshPlaylistView can scroll
     * back after a reload. Nothing is saved without a layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only while a service object exists and its playlist isSameAs this one; most bar updates
     * and every AudioServiceReceiver broadcast are ignored otherwise, so playback of another
     * playlist does not drive these controls.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expanding the refresh action view shows progress. Without the menu item yet, the request is
     * remembered in startProgressWhenReady, which onCreateOptionsMenu replays and
     * onSaveInstanceState keeps across recreation.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh view and drops any deferred progress request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the bar with the service only when it is playing this playlist. The title is fetched
     * only while trackTitleView is null; the time shows the position, or 0:00 for -1; and a
     * playing service starts the one-second progressUpdater loop. Without a track only the time is
     * reset, and the buttons always follow isPlaying.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to write Radio231838_playlist.json. The intent carries only the file name,
     * so the playlist itself travels through setCurrentPlaylist, which is set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231838.PlaylistManager.action.SAVE", null,
                this, Radio231838_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231838_playlist.json");
        Radio231838_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio231838_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentChecker with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
     * return the grant is read again with canWriteSettings; when granted and a request is pending,
     * saveWithPermission continues to the storage permission step, otherwise the pending pair is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport and indicator buttons. Play hands this playlist to the service and
     * starts it at the playlist's current index, or 0 without a playlist; pause and stop go
     * straight to the service as intents. Prev and next use the service when it plays this
     * playlist, otherwise they only move the local cursor and redraw the rows, so the next play
     * starts from the new position.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent autoIntent = new Intent(audioService.getPlayAction(), null, Radio231838.this, audioService.getClass());
                    autoIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    autoIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                    Radio231838.this.startService(autoIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio231838.this, audioService.getClass());
                    Radio231838.this.startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio231838.this, audioService.getClass());
                    Radio231838.this.startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // With another playlist in the service, the cursor move stays local and playback
                // is not touched.
                if (isPlaybackActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio231838.this, audioService.getClass());
                    Radio231838.this.startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio231838.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio231838.this, audioService.getClass());
                    Radio231838.this.startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio231838.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode and
                // shows the matching toast.
                if (getPlaylistMode() == Playlist.OrderMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                switch (Playlist.RepeatMode.OFF) {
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

    /**
     * Menu items carry the row position as item id and the action as group id, as
     * onCreateItemContextMenu adds them; id -1 and unknown groups go to the superclass. Every
     * handled group returns true, even when its preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int menuGroup = menuItem.getGroupId();
        switch (menuGroup) {
            // Both branches store the item and open progress dialog 3; onPrepareDialog(3) then
            // chooses the fetch by item type.
            case 6: // Track info
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            pendingItem = item;
                            Radio231838.this.showDialog(3);
                        } else {
                            pendingItem = item;
                            Radio231838.this.showDialog(3);
                        }
                    }
                }
            }
            break;
            case 1: // Ringtone
            {
                // The sound groups need WRITE_SETTINGS first on API 23 and later; without it the
                // settings screen is offered, and onActivityResult resumes the pending pair.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
            }
            break;
            case 2: // Notification sound
            {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
            }
            break;
            case 3: // Alarm sound
            {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
            }
            break;
            case 4: // Share
            {
                // Share builds plain text with describeItem and hands it to any ACTION_SEND
                // handler; the app-name sentence is used when the description is empty.
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem menuItemTrack = playlist.getItem(position);
                        if (menuItemTrack != null) {
                            String text = describeItem(menuItemTrack);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            }
            break;
            case 11: // Play from cache
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be cached and played
                    // from cache.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Include parameters to continue playback once file is downloaded
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String remoteTitle = item.title;
                        Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY", null, Radio231838.this, AudioService.class);
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX", Radio231838_PlaylistManager.getActionPrefix());
                        if (remoteTitle != null && !remoteTitle.isEmpty()) {
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", remoteTitle);
                        }
                        // A PendingIntent that loads Radio231838_playlist.json is attached to the
                        // play intent beside the playlist id and the manager's action prefix.
                        Intent remotePlaylistIntent = Radio231838_PlaylistManager.createLoadIntent(this, "Radio231838_playlist.json");
                        PendingIntent pendingPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), remotePlaylistIntent, 0);
                        autoPlayIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);
                        PendingIntent pendingSuccessIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pendingSuccessIntent != null) {
                            // With the cache service bound, the download is requested directly
                            // with the success intent; otherwise a DOWNLOAD intent starts the
                            // service with AUTOPLAY true and the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(item.uri, false, true, pendingSuccessIntent);
                            } else {
                                // Cache service isn't available, so send it a download request
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", pendingSuccessIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            // The pending playback intent could not be created
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12: // Cache
            {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Plain caching takes the same two routes as play-from-cache, but with
                    // AUTOPLAY false and no follow-up intent.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;
            case 13: // Cancel
            {
                // Cancelling needs a bound cache service; without one the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem menuItemTrack = playlist.getItem(position);
                    if (menuItemTrack != null) {
                        audioCacheService.cancelDownload(menuItemTrack.uri);
                    }
                }
            }
            break;
            case 19: // Clear Cache
            {
                // Deleting goes to the bound cache service directly, otherwise as a DELETE intent
                // that starts it.
                if (playlist != null) {
                    AudioItem menuItemTrack = playlist.getItem(position);
                    if (menuItemTrack != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(menuItemTrack.uri);
                        } else {
                            // Cache service isn't available, so send it a delete request
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DELETE", null, Radio231838.this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", menuItemTrack.uri);
                            Radio231838.this.startService(cacheIntent);
                        }
                    }
                }
            }
            break;
            case 17: // Stop playback
            {
                // Stop acts only when the service is on this playlist and the chosen row is its
                // current track.
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio231838.this, audioService.getClass());
                        Radio231838.this.startService(serviceIntent);
                    }
                }
            }
            break;
            case 18: // Move to top of queue
            {
                // Resets the stored cache progress of the row's url to 0; for the current track of
                // the active playlist the service's playback is reset first. Rows redraw when the
                // current track was reset or the cache service was bound.
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isSelectable = isSamePlaylist && playlist.isCurrentIndex(position);
                    boolean setQueueTop = false;
                    if (isSelectable) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                        }
                        setQueueTop = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                        setQueueTop = true;
                    }
                    if (setQueueTop) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Web and file play both go through playTrack.
            case 14: // Play from web
            case 15: // Play from file
            {
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;
            case 16: // Pause playback
            {
                // Pause, like stop, acts only on the current track of the active playlist.
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Radio231838.this, audioService.getClass());
                        Radio231838.this.startService(serviceIntent);
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the control bar, list and restored state, then starts getting a playlist. Saved
     * state restores track details, dialog flags and refresh flags. When the manager is not
     * already loading, expandable track arrays trigger loadPlaylist, while fixed arrays are built
     * into a playlist right here and shown. When a load is already running, only the flags are
     * recomputed and expansion progress shown, leaving the playlist to arrive through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio231838_activity_title);

        // The control layout is inflated into the music_controls stub; with View.NO_ID the
        // inflated root keeps the id from the radio_controls layout instead of taking a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubContent = stub.inflate();
            if (stubContent == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // These lookups come after inflation so the control buttons in radio_controls can be
        // found.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleRes == -1) {
            appTitleRes = AppInfo.getAppNameResId(this);
        }

        boolean hadDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // hadDialog records that either the details dialog or a pending fetch was live, which
            // cuts the playlist reload age to 0 below.
            hadDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when no offset was saved, which is the case whenever dialog 2 was
            // closed at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is pushed to the view at once, before the service reconnects.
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
            // A caller can ask for a track to start once both service and playlist are ready; -1
            // means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Radio231838_PlaylistManager.isLoading(this)) {
            // Whether the track arrays need expanding decides between an asynchronous load and a
            // synchronous build from resources.
            boolean canExpand = Playlist.isExpandable(this, R.array.Radio231838_track_types, R.array.Radio231838_track_files);
            playlistExpandable = canExpand;
            if (canExpand) {
                needRefreshAction = true;
                // A fresh start accepts a stored playlist up to 1000 * 60 * 60 * 24 = 86,400,000
                // ms old, one day; after recreation with a details dialog or fetch active, 0 is
                // passed instead.
                long maxAge = ((hadDialog || showingTrackInfo) ? 0 : 1000L * 60L * 60L * 24L);
                loadPlaylist(maxAge);
            } else {
                // Non-expandable arrays are turned into a playlist synchronously, with the same
                // folder, modes and id that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio231838/radio_playlist_795559_260045_231838";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Radio231838_track_files, R.array.Radio231838_track_titles, R.array.Radio231838_track_descriptions, R.array.Radio231838_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.orderMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation these flags come from saved state instead of being recomputed.
            if (savedInstanceState == null) {
                boolean canExpand = Playlist.isExpandable(this, R.array.Radio231838_track_types, R.array.Radio231838_track_files);
                playlistExpandable = canExpand;
                needRefreshAction = canExpand;
            }
            // When the running job is an expansion, the refresh progress is shown now or deferred
            // until the menu exists.
            if (Radio231838_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Allow user to change audio volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout;
        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad fills the same layout later.
        AdManager.showBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take colours from the toolbar theme until a palette swatch
        // arrives.
        applyThemeColor(-1);
    }

    /**
     * Builds each managed dialog once per id; contents are set in onPrepareDialog, which runs on
     * every showDialog. Dialog 2 shows track details and clears showingTrackInfo on OK or cancel.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops a running fetch and removes
     * the dialog so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                View infoView = trackInfoView;
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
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
                        });
                return builder.create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only closes the dialog and leaves the
                        // pending item set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            Radio231838.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows share as an always-visible icon action when enabled, and keeps the refresh item only
     * when the playlist needs expanding.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // refreshItem is captured here so a deferred progress request can run now; leaving it null
        // makes updateRefreshItem defer again.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving radio_event.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shows the banner in the same layout onCreate uses once delayed ad loading is allowed.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Show banner ad
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    /**
     * Cancels an unfinished details fetch, allowing interruption, and drops the references to the
     * pending item and service before teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar actions. Shuffle and repeat choices apply the mode and then return false,
     * repeat also when no playlist exists, so the superclass sees them as well; any unknown id
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled;
        int itemId = item.getItemId();
        handled = true;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share text prefers the service: the now playing text unless it equals no_track,
                // plus the current item's uri when shareable. Without a service track it describes
                // the playlist's current item, and with nothing at all it names the app.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appTitleRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Radio231838.this, audioService.getClass());
                    Radio231838.this.startService(serviceIntent);
                }
                break;
            // Saves the scroll row first so the expanded list can return to it.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.OrderMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.OrderMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs after the superclass pause so the list position and current track are stored each
        // time the screen leaves the foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Runs before each showing of dialog 2 or 3. For dialog 2 it copies the details strings into
     * the view: the title always, with a placeholder when empty, and artist, album, year, stream
     * metadata and description each with heading and divider only when non-empty. For dialog 3 it
     * starts the background fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            // Nothing is filled unless showingTrackInfo is set, as showTrackInfo does before
            // showDialog(2).
            if (showingTrackInfo && trackInfoView != null) {
                TextView contentView;
                contentView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (contentView != null) {
                    String contentTitle = trackInfoTitle;
                    if (contentTitle == null || contentTitle.length() == 0) {
                        contentTitle = getString(R.string.track_has_no_title);
                    }
                    contentView.setText(contentTitle);
                }
                View labelView;
                View lineView;
                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Empty or null values hide the label, divider and text together, so a row never
                // shows a heading without content.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoArtist);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoAlbum);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoYear);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoShoutcast);
                        contentView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                contentView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (contentView != null) {
                        contentView.setText(trackInfoDescription);
                        contentView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to the current content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (contentView != null) {
                        contentView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {
            // A live stream is fetched with ShoutcastInfoTask unless its uri equals lastBadHtml,
            // in which case empty details are shown at once. Other items use AssetInfoTask on an
            // asset descriptor or StreamInfoTask on the uri. Each task gets a callback object
            // built from this activity and the item, and is stored in trackInfoTask so dialog
            // cancel and onDestroy can stop it.
            final AudioItem lastItem = pendingItem;
            if (lastItem != null) {
                if (lastItem.type.isLiveStream()) {
                    if (isNewHtml(lastItem.uri)) {
                        pendingItem = lastItem;
                        Radio231838Closure15 callback = new Radio231838Closure15(this, lastItem);
                        ShoutcastInfoTask jsTask = new ShoutcastInfoTask(callback);
                        trackInfoTask = jsTask;
                        jsTask.execute(new String[]{
                                lastItem.uri
                        });
                    } else {
                        showTrackInfo(lastItem, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = lastItem;
                    Radio231838Closure16 callback = new Radio231838Closure16(this, lastItem);
                    if (lastItem.isAsset()) {
                        AssetInfoTask jsTask = new AssetInfoTask(callback);
                        trackInfoTask = jsTask;
                        try {
                            String folder = lastItem.uri;
                            // Asset paths are relative to the playlist folder when it is
                            // non-empty: folder a and uri b.mp3 open a/b.mp3.
                            String parentFolder = playlist.folder;
                            if (parentFolder != null && !"".equals(parentFolder)) {
                                folder = parentFolder + "/" + folder;
                            }
                            jsTask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(folder)
                            });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio231838Closure17(this, lastItem));
                            }
                        }
                    } else {
                        StreamInfoTask mp3jOStask = new StreamInfoTask(callback);
                        trackInfoTask = mp3jOStask;
                        mp3jOStask.execute(new String[]{
                                lastItem.uri
                        });
                    }
                }
            } else {
                // With no pending item, a runnable built from the activity alone is posted to the
                // handler instead of starting a fetch.
                if (handler != null) {
                    handler.post(new Radio231838Closure18(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from saveWithPermission and pick ringtone, notification or alarm;
     * an empty result array, from a cancelled request, or a denial sets nothing. Other codes go to
     * the superclass. The pending pair is cleared in every case, after setRingtone has read the
     * track index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the stopped state an expandable playlist is brought up to date and ads
     * resume: status EXPANDED expands again, SAVED reloads with a one-day maximum age of
     * 86,400,000 ms, and any other status leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio231838_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAge = 1000L * 60L * 60L * 24L;
                    loadPlaylist(maxAge);
                }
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
     * Called when the activity is being recreated for a configuration change; it sets
     * retainingInstance before deferring to the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending details item, the bad uri, the dialog flag and
     * texts, the description scroll offset, the refresh flags and the status text. Keys here must
     * match the ones read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the scroll view, and saved, only while dialog 2 is
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start, with the START action and player type 3, and
     * registers three local receivers, each behind a null check so a repeated onStart does not
     * register twice; onStop undoes all of it. updateNowPlaying then refreshes the bar if the
     * service is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("net.mivorio.dev260045.app795559.audio.action.START", null, Radio231838.this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts for state, now playing text, position, track change and error go
            // to AudioServiceReceiver.
            IntentFilter filter1 = new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
            filter1.addAction("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter1.addAction("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED");
            filter1.addAction("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED");
            filter1.addAction("net.mivorio.dev260045.app795559.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter1);
            }
        }

        if (setRingtoneReceiver == null) {
            // Ringtone results from SetRingtoneService, success or error, go to
            // SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Load, save, expand and error broadcasts from this screen's playlist manager go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.Radio231838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231838.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving. The
     * cache sync task is cancelled, the service unbound with both bind flags reset so the next
     * onStart binds again, and all three receivers unregistered and nulled.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio231838_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding only when bound avoids the IllegalArgumentException that unbindService throws
        // for a connection it does not know.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next update look them up again and rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Applies palette colours: a toolbarColor other than -1 paints the music_controls background,
     * and vibrantColor, where -1 means derive from the theme, tints the controls through
     * applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int vibrantColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout linearLayout;
            if ((linearLayout = (LinearLayout) findViewById(R.id.music_controls)) != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds a row's context menu only for a valid index. Each entry uses the action as group and
     * the row position as item id, which onContextItemSelected reads back. The title and details
     * entry need a non-null item; the ringtone entry also needs telephony, and the other sound and
     * share entries follow their enable flags.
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

            if (ringtoneEnabled && Radio231838.this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, then, when the adapter has an item at that index and a service
     * object exists, gives the service this playlist and sends a play intent for the index.
     * Clearing trackTitleView makes the next updateNowPlaying rewrite the title. If the connection
     * is down it binds again with the same play intent; otherwise it refreshes the bar at once.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((AudioItem) adapter.getItem(trackIndex)) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);
            Intent nextIntent = new Intent(audioService.getPlayAction(), null, Radio231838.this, audioService.getClass());
            nextIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", trackIndex);
            Radio231838.this.startService(nextIntent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(nextIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index holding an
     * item, not a live stream, and a telephony device when the type is a phone ringtone; each
     * failure shows a toast. On success SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem playlistItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(
                                Radio231838.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (Radio231838.this.hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(
                                Radio231838.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(
                            Radio231838.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        Radio231838.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * WRITE_SETTINGS is a special grant only from API 23 (M); below that it is treated as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;  // Not enabled on this version
        }
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; when the
     * service lookup gives null the answer stays true.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Stores the pending pair, explains the need, and on OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult handles. Cancel and a back
     * press clear the pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permIntent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
                                startActivityForResult(permIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Reuses one Toast so a new message replaces the one on screen instead of queueing behind it;
     * null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri passes.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the cache service where a file name is stored and checks that file on disk; false
     * without a service or with a null or empty name.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Aligns a newly delivered playlist with what the service holds before handing it over. A
     * service without a playlist simply receives the new one. If the service's playlist neither
     * matches the activity's nor isSameAs the new one, it returns without touching the service.
     * Otherwise the cursor is carried over: the service's index if it still points at the
     * service's current item, else the new playlist's position of that item, found by item and
     * then by uri. The new playlist then takes the service's playback state.
     */
    private static void syncPlaylist(Radio231838 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(activity.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's cursor where it
                    // was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = activity.audioService.getPlaybackState();
            }
            // Player type 3 is set together with the playlist, as in every other handoff to the
            // service in this screen.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 3;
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
     * Applies playback broadcasts to the bar, but only while the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) {
                return;
            }

            if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing extra, so a STATE_CHANGED broadcast must
                // carry a valid state name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Stopped resets the seek bar and time, shows play, stops blinking and blanks
                    // a real title. Preparing shows the new title and pause and resets the time.
                    // Paused shows play and starts blinking. Playing restarts the progress loop
                    // and shows pause.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // The time view is forced visible because blinking may stop on its
                        // invisible phase.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }

                // Rows redraw after every state change so per-track indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing, shown as the formatted time of 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            } else if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track string. A non-empty text that arrives while
                // stopped, after a real title was already shown, is replaced by an empty title.
                String text = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title text; a missing message leaves the
                // title unchanged.
                String errMessage = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
                if (errMessage != null) {
                    Radio231838.this.setTrackTitle(errMessage);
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
     * Installs playlists produced by the manager service and reacts to its failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app795559.Radio231838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service with the old
                // playlist: true when the service has no playlist or held the one being replaced,
                // and false without a service.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getPlaylistMode();

                // The playlist arrives through the manager's static slot, not the intent. Repeat
                // is reset to OFF and order taken from getPlaylistMode, then syncPlaylist carries
                // the service's cursor and state over before the list is redrawn and written back
                // to file.
                Playlist loadedPlaylist = Radio231838_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    syncPlaylist(Radio231838.this, playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A paused session of the new playlist restarts the blinking time display.
                    if (audioService != null && isPlaybackActive()) {
                        AudioService.PlaybackState playerState = audioService.getPlaybackState();
                        if (playerState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app795559.Radio231838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app795559.Radio231838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion results are installed like a load but not saved here, since
                // expandPlaylist already asks for saving after expanding; the refresh progress
                // ends whether or not a playlist came back.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio231838_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    syncPlaylist(Radio231838.this, playlist);

                    refreshPlaylistView();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app795559.Radio231838.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for an unknown status name. Only a failed expansion needs
                    // action here: it stops the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING: // Load failed
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING: // Save failed
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * service's playback, off the main thread, and tells onPostExecute whether rows need
     * redrawing. A record flagged cached whose file is missing is unflagged; a DOWNLOADED record
     * gets the flag if the file exists or goes back to NONE; with writable storage a QUEUED
     * downloadable item is sent to download again; a PLAYING or STREAMING record that is no longer
     * current becomes STOPPED; and the current item takes STREAMING, PLAYING or PAUSED from the
     * service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio231838 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean updateView = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean canRetrieve = FileUtils.isExternalStorageAvailable();
                boolean canStore = FileUtils.isExternalStorageWritable();
                if (activity.audioService != null) {
                    Playlist currentPlaylist = activity.audioService.getPlaylist();
                    boolean isSamePlaylist = activity.playlist.isSameAs(currentPlaylist);
                    // For a different playlist, a placeholder from AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // Cancellation is checked once per item, so onStop's cancel stops the loop
                        // at the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean isDownloaded = canRetrieve && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = canRetrieve && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    updateView = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Re-queued downloads need writable storage; a QUEUED live stream
                                // or non-downloadable item is left as it is.
                                if (canStore && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    updateView = true;
                                }
                            }
                            // Only the current item of the active playlist gets a playback state
                            // from the service; a stopped service leaves it unchanged.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateView = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    updateView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states in the records
                    // are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean isDownloaded = canRetrieve && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isDownloaded = canRetrieve && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    updateView = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(updateView);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean updateView) {
            // A cancelled task never redraws; otherwise rows redraw only when some record changed.
            if (!isCancelled()) {
                if (updateView && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
