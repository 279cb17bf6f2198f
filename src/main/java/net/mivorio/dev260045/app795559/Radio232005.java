/*
 * Runs a radio screen that lists stations in a RecyclerView and drives a bound AudioService by
 * sending it play, pause, stop, previous and next intents. The playlist is either built at once
 * from resource arrays or loaded and expanded by the Radio232005_PlaylistManager service, which
 * hands it back through a static slot and a local broadcast. AudioService broadcasts drive the
 * title, the elapsed time, the blinking pause indicator and the play/pause buttons, but only while
 * the service is playing this screen's playlist. onStart binds the service and registers the
 * receivers, and onStop undoes both. Context-menu actions cover track-info dialogs filled by
 * background tasks, setting ringtones behind permission prompts, sharing, and cache downloads.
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
import android.content.res.Resources;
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

public class Radio232005 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    private static boolean initialState = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Overwritten in onStart from PodcastPreferences each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private Playlist playlist;
    private CacheConnectionHolder cacheObserver;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * currentColor is the tint that applyToolbarColor puts on the controls and texts; themedColor
     * is that color passed through the toolbar theme's tint when the theme attribute resolves.
     */
    private int currentColor = -536870913;
    private int themedColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until disconnect or unbind in onStop;
     * serviceStarting stays true while a bindService call is outstanding, so onStart and playTrack
     * do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceStarting = false;
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop so its reconciliation loop stops checking isCancelled and
     * its result is not applied to a stopped screen.
     */
    private CacheSyncTask cacheTask;

    // Which ringtone types may be set from the track context menu.
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    /**
     * True if the share action is shown in the options menu.
     */
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick; each tick flips it, so the time text
     * alternates between shown and hidden.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so runnables posted from track-info task callbacks run on the
     * thread that owns the views.
     */
    private final Handler handler = new Handler();

    /**
     * State of the track info dialog (id 2): showTrackInfo fills it, onPrepareDialog shows it, and
     * onSaveInstanceState and onCreate carry it across recreation under the TrackInfo keys.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it is non-null while the progress dialog (id 3) is up and
     * is saved as GettingTrackInfo so a recreated screen can restart the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Background info task for pendingTrackItem; cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a stream URI in hasNewTrackHtml and carried through saved state under the
     * LastBad7Html key.
     */
    volatile String lastTrackHtml;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so onCreate can
     * restore it after recreation.
     */
    private String statusText;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and the share actions
     * pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * True when the playlist has to come from the playlist manager rather than straight from
     * resources; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the service and the playlist are
     * available; onCreate clears it and each auto-play path clears it once handled.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;
    /**
     * Whether the refresh action is shown in the options menu.
     */
    private boolean refreshNeeded;
    /**
     * Records that the refresh progress should be shown once the options menu exists, since
     * showRefreshAction cannot expand a menu item that has not been created yet.
     */
    private boolean refreshProgressShown;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again whenever the menu
     * drops that item.
     */
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Ringtone request carried across permission dialogs and results: code 1 is ringtone, 2
     * notification and 3 alarm, and -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * One Toast reused by showToast, so rapid messages replace each other's text instead of
     * queueing.
     */
    private Toast toast = null;
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; it is played once, by
     * whichever of onServiceConnected or refreshPlaylistAdapter first has both service and
     * playlist, and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Links this screen to AudioService: on connect it refreshes the controls, shares one playlist
     * object with the service and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder is the ServiceBinder returned by AudioService; the
            // service object comes from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isTimeShown();
            refreshPlaybackUi();
            // When the service is already paused on this playlist as the screen binds, for example
            // after a rotation, the time text starts blinking at once instead of waiting for the
            // next state broadcast.
            if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Use the player's track selection when changing orientation, etc.
            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    // Adopting the service's own instance means index and playback-state changes
                    // made by the player show up directly in this screen and its adapter.
                    if (Radio232005.this.playlist.isSameAs(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.playerType = 3;
                        audioService.setCachingEnabled(isCachingEnabled());
                        isCachingEnabled();
                        // Update the adapter so that it uses the player's playlist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    // Set playlist if none.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCachingEnabled(isCachingEnabled());
                }
                isCachingEnabled();

                // An explicit AutoPlayTrack index wins over autoPlayPending, and the return skips
                // the generic path; for example AutoPlayTrack=2 plays track 2 and clears both
                // flags.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it merges the data in audio_cache.dat into the cache service and points the
     * service at this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.setCurrentFile("Radio232005_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropped with the binding because it belongs to the connected cache service.
            cacheObserver = null;
            isCachingEnabled();
        }
    };

    // Toggles the elapsed time visibility while playback is paused.
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies timeVisible and then flips it; starting from false, the first tick
            // hides the time and the next one shows it again.
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Polls the service position once a second and reposts itself only while the service reports
     * playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the seek bar still receives -1
                    // while the text is reset to 0:00.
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
                    return;
                }
                // Without a seek bar only the time text is updated, and the next poll is queued on
                // the time view instead.
                isTimeShown();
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
    };

    // Fixed settings of this player type.
    private static boolean isVideoPlayer() {
        return false;
    }

    private static boolean isTimeShown() {
        return true;
    }

    private static boolean isRadio() {
        return true;
    }

    /**
     * Caching is off for this player, so every call that passes this value to the service disables
     * caching there.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Entry point for setting a track as a sound once WRITE_SETTINGS is allowed; requestCode 1, 2
     * or 3 selects ringtone, notification or alarm, and both arguments are stored first because
     * the grant may come back later through onRequestPermissionsResult.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Without WRITE_EXTERNAL_STORAGE the code either explains first, when the platform asks
        // for a rationale, or requests it directly; either way the request code comes back to
        // onRequestPermissionsResult as 1, 2 or 3.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio232005.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending request, so a later
                                // grant result or settings return does nothing.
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
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    requestCode);
            }
        } else {
            // Storage is already granted, so the sound is set now; any code other than 1 to 3 sets
            // nothing, and the pending fields are cleared in both cases.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMsec
     * through unchanged; onCreate passes 86400000 (24 hours) normally and 0 when track-info state
     * is being restored, and the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAgeMsec) {
        Intent intent =
            new Intent("net.mivorio.dev260045.app795559.Radio232005.PlaylistManager.action.LOAD",
                null, this, Radio232005_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio232005_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
        startService(intent);
    }

    /**
     * Both buttons get the same click listener, which tells them apart by the button constant it
     * receives; back or outside-touch dismissal goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alertDialog =
                dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Called with the result of a track-info fetch; it clears the pending fields at once so a
     * later save does not restart a finished fetch, then does all dialog work on the handler's
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String text = "";
                    // Closes the progress dialog (id 3) before the info dialog (id 2) is shown.
                    removeDialog(3);
                    // The empty TrackInfo2 is compared by reference and marks a result with no
                    // server data; then only the item title and description are shown, without
                    // listener or bitrate lines.
                    if (result != null && result != TrackInfo2.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title goes under the station title after a blank line,
                        // so "Station A" with song "Tune" becomes "Station A", newline, newline,
                        // "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                item.title + newline
                                    + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the status block one line each: online or offline, current and
                        // unique listeners, peak, maximum and bitrate.
                        text = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = text;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for radio items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static bridges that let other classes reach this screen's private state: the first forwards
     * to showTrackInfo, and each of the others clears one field and returns the cleared value.
     */
    static void access$3100(Radio232005 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    static int access$5000(Radio232005 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem access$5300(Radio232005 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask access$5500(Radio232005 radio) {
        radio.pendingTask = null;
        return null;
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * sent, because the service reads that slot rather than an intent extra.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent("net.mivorio.dev260045.app795559.Radio232005.PlaylistManager.action.SAVE",
                null, this, Radio232005_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio232005_playlist.json");
        Radio232005_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Preference file that holds PLAYLIST_MODE and REPEAT_MODE; it is separate from
     * getPreferences, which keeps this activity's list position and current track.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs =
            getSharedPreferences("net.mivorio.dev260045.app795559.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Supplies the order mode for new playlists and for the shuffle toggle; because the local is
     * set to SEQUENTIAL before the null check, the value returned is SEQUENTIAL.
     */
    private Playlist.OrderMode getPlaylistMode() {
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
     * Applies the order mode to this screen's playlist and to the one the service holds, which may
     * be the same object, then stores the mode name with a synchronous commit; toast is shown only
     * when non-empty.
     */
    private void setPlaylistMode(Playlist.OrderMode mode, String toast) {
        if (playlist != null) {
            playlist.orderMode = mode;
        }
        // This local shadows the field from here on and refers to the service's playlist.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.orderMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on this screen's playlist
     * directly, then stores the mode name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The pause button shows only when the service is playing and its playlist is this screen's,
     * so a service busy with another playlist leaves Play visible; exactly one of the two buttons
     * is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaybackActive();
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
     * True only for a non-null value that differs from lastTrackHtml; for example, with
     * lastTrackHtml null any non-null URI yields true, and an unchanged URI yields false.
     */
    private boolean hasNewTrackHtml(String html) {
        if (html != null && !html.equals(lastTrackHtml)) {
            // Different from last time.
            return true;
        }

        // Same as last time, or none.
        return false;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the cache
     * service resolves the name to a path and the file must exist.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Used on API 23 and up when the app may not modify system settings; OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the stored request from there.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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
     * Null or empty text is ignored; otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Gives newPlaylist to the service while keeping the service's current track selected in it,
     * and copies over the service's playback state.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches this screen's playlist, no index is copied;
                // otherwise the service must already be on the same playlist as newPlaylist, or
                // the method returns without handing it over.
                if (!playerPlaylist.matches((Object) playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the player's current track selected in the new playlist.
                    int index = playerPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one outside the new list leaves newPlaylist's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The time view is found lazily and cached, because onStop can leave it unset and the layout
     * may lack it; without it the call does nothing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Leaves the time text visible when blinking stops, whatever phase the blinker was in.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks the seek bar up again, since onStop clears the cached reference, then zeroes it and
     * the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * newColor -1 means take the toolbar theme's text color; if the theme attribute does not
     * resolve, currentColor keeps its old value.
     */
    private void applyToolbarColor(int newColor) {
        if (newColor == -1) {
            // Choose color from app style.
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                currentColor = newColor;
            }
        } else {
            currentColor = newColor;
        }
        // themedColor is the theme's tint of currentColor, but only currentColor is applied to
        // play, pause, stop, title and time below.
        themedColor = currentColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), currentColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tview = (TextView) findViewById(R.id.track_title);
        if (tview != null) {
            tview.setTextColor(currentColor);
        }
        tview = (TextView) findViewById(R.id.time_current);
        if (tview != null) {
            tview.setTextColor(currentColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and, for ringtones only, that the device has telephony;
     * the first failed check shows its own long toast and nothing is set.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;
            Playlist playlist = this.playlist;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio232005.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio232005.this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work with the item, its folder and the
                        // RingtoneManager type; the outcome comes back as a RINGTONE_SET or ERROR
                        // broadcast.
                        Intent intent = new Intent(Radio232005.this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio232005.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio232005.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio232005.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated before the view lookup, so the text survives recreation even if the
     * view is missing.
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
     * Selects itemNum in the playlist, then sends a play intent with that index; nothing is sent
     * unless the adapter has an item at that index and the service reference exists.
     */
    private void playTrack(int itemNum) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(itemNum);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemNum);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Caching stays off for every track played from this screen.
            audioService.setCachingEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio232005.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", itemNum);
            startService(intent);
            // refreshPlaybackUi sets the title only while trackTitleView is null, so clearing it
            // makes the new now-playing text show.
            trackTitleView = null;
            // Binding with the play intent attaches this screen if it is not connected yet, and
            // serviceStarting stops onStart from binding a second time meanwhile.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Does nothing unless the service exists and plays this playlist; it then shows the current
     * title and time, starts the one-second poller while playing, and sets the play/pause buttons.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * and otherwise swaps in the current playlist; it then scrolls to the saved list position and
     * runs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this,
                            playlist,
                            R.layout.audio_list_row_radio232005);
            recycler.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex was saved by savePlaylistState as the first completely visible row, 0 if none
        // was.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto play track if necessary.
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist; a service paused on this same playlist keeps
                // its place and the request is dropped.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Starts a fresh expansion: an empty playlist set up with folder and modes is placed in the
     * manager's static slot, and EXPAND carries the resource array ids so the service fills it and
     * saves it afterwards.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent("net.mivorio.dev260045.app795559.Radio232005.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio232005_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.folder = "Radio232005/radio_playlist_795559_260045_232005";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.orderMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlist = expander.build();

        Radio232005_PlaylistManager.setLoadedPlaylist(playlist);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio232005_track_files);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio232005_track_titles);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio232005_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio232005_track_types);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio232005_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress stays up until PLAYLIST_EXPANDED, or an ERROR broadcast with
        // ERROR_EXPANDING, hides it.
        showRefreshAction();
    }

    /**
     * False when either the service or the playlist is missing; otherwise true only when the
     * service's playlist isSameAs this one, which gates all service-driven UI updates.
     */
    private boolean isPlaybackActive() {
        boolean active = false;

        if (audioService != null && playlist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            active = playlist.isSameAs(playerPlaylist);
        }

        return active;
    }

    /**
     * Before API 23 writing system settings needs no runtime approval, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean allowWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            allowWriteSettings = Settings.System.canWrite(this);
        }

        return allowWriteSettings;
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
        }

        if (typeLabel == null) {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Counts as having phone service unless the TelephonyManager reports PHONE_TYPE_NONE; a
     * missing TelephonyManager also counts as having it.
     */
    private boolean hasPhoneService() {
        boolean hasMobile = true;

        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasMobile = false;
        }

        return hasMobile;
    }

    /**
     * With the menu item available its action view is expanded now; otherwise the flag asks
     * onCreateOptionsMenu to do it once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShown = false;
        } else {
            refreshProgressShown = true;
        }
    }

    /**
     * Also clears the deferred flag, so a later menu creation does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShown = false;
    }

    /**
     * Builds "radio_event" by lowercasing the type word and adding a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible (-1), plus the
     * playlist's playback state and current index; commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * The possible parent screens are read from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();

        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative indexes, such as -1 for a row that no longer has a position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected decodes; 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4
     * share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if (canSetRingtone && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group id picks the action; ids of -1 and unknown
     * groups go to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Storing the item and showing dialog 3 is enough: onPrepareDialog for that id
                // starts the info fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Write-settings permission is checked first and storage permission second;
                    // for example on API 23 and up without it, the settings screen opens and its
                    // return through onActivityResult calls setRingtoneWithPermission(1,
                    // position).
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            showWriteSettingsDialog(1, position);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            showWriteSettingsDialog(2, position);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            showWriteSettingsDialog(3, position);
                        }
                    }
                    break;
                case 4:
                    Intent shareIntent = null;
                    // Share selected track.
                    if (canShare) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String listeningTo = describeItem(selectedItem);
                                // An empty description falls back to the app name inside the
                                // listening_to text.
                                if (listeningTo.length() == 0) {
                                    String appName = AppInfo.getAppName(Radio232005.this, accentColor);
                                    listeningTo = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(Radio232005.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio232005.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download-then-play: a PendingIntent that would play this track is handed to the
                // cache service, which fires it once the download completes.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            /* Get a random request Code for the pending intent. */
                            int intentRequestCode = RequestCodes.next();
                            PendingIntent playStarterIntent = null;

                            Playlist trackPlaylist = playlist;
                            String trackTitle = selectedItem.title;
                            Intent intent =
                                new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY",
                                    null, Radio232005.this, AudioService.class);
                            intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", position);
                            intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                            if (trackPlaylist != null) {
                                String playlistId = trackPlaylist.id;
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID", playlistId);
                            }
                            String actionPrefix = Radio232005_PlaylistManager.getActionPrefix();
                            intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", trackTitle);
                            }
                            // The service also gets a PendingIntent that reloads this screen's
                            // playlist JSON through the manager, so it can rebuild the playlist on
                            // its own.
                            Intent loadIntent = Radio232005_PlaylistManager.createLoadIntent(Radio232005.this,
                                "Radio232005_playlist.json");
                            PendingIntent loadPlaylistIntent =
                                PendingIntent.getService(Radio232005.this, RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                            playStarterIntent =
                                    PendingIntent.getService(Radio232005.this, intentRequestCode, intent, 0);
                            if (playStarterIntent == null) {
                                Toast.makeText(Radio232005.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            } else {
                                /*
                                 * Use the cache service if available. Otherwise ask the cache
                                 * service to download and then play the track.
                                 */
                                if (cacheService != null) {
                                    cacheService.downloadWithOptions(selectedItem.uri,
                                            false, true, playStarterIntent);
                                } else {
                                    Intent downloadIntent =
                                        new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI",
                                            selectedItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", playStarterIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Download only: the same two routes as above, with autoplay off and no play
                // intent.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri);
                            } else {
                                Intent intent =
                                    new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the entry does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, stop and reset act only on the row that is the service's current track on
                // this same playlist; the other rows are ignored.
                case 16:
                    if (audioService != null && playlist != null) {
                        /*
                         * The playlist should be playlist in player and selected
                         * in playlist view.
                         */
                        boolean resumePlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (resumePlaying) {
                            resumePlaying = playlist.isCurrentIndex(position);
                        }
                        if (resumePlaying) {
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);
                            Intent intent =
                                new Intent(audioService.getPauseAction(),
                                    null, Radio232005.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        /*
                         * The playlist should be playlist in player and selected
                         * in playlist view.
                         */
                        boolean stopPlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (stopPlaying) {
                            stopPlaying = playlist.isCurrentIndex(position);
                        }
                        if (stopPlaying) {
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);
                            Intent intent =
                                    new Intent(audioService.getStopAction(),
                                            null, Radio232005.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        /*
                         * The playlist should be playlist in player and selected
                         * in playlist view.
                         */
                        boolean stopPlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (stopPlaying) {
                            stopPlaying = playlist.isCurrentIndex(position);
                        }
                        // On the current track, reset restarts playback and zeroes the saved
                        // progress; on any other row only the cached progress is zeroed, and only
                        // when the cache service is bound.
                        if (stopPlaying) {
                            audioService.playerType = 3;
                            audioService.setCachingEnabled(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUrl(position), 0);
                            }
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUrl(position), 0);
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(selectedItem.uri);
                            } else {
                                Intent intent =
                                    new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the share text: the title, then a bracket with the artist, album and year that exist,
     * then the URI when shareable; for title "Song", artist "A", no album and year "1999" it gives
     * "Song (A, 1999)".
     */
    private String describeItem(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                title = itemTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        String resultStr = getString(R.string.listening_to, title);
        return resultStr;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon, or removed entirely.
        if (showShareAction) {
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

        // refreshMenuItem has to be set before showRefreshAction runs, so the deferred progress
        // expands the item instead of being deferred again.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio232005_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Request code 50 is the return from the write-settings screen; if the permission is now
     * granted and a request is stored, it continues at the storage-permission step, otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters: controls and list are set up first, saved state is restored, the auto-play
     * index is read, and only then is the playlist loaded or built, because building it at once
     * fills the adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio232005_activity_title);

        ViewStub controlsContainer =
            (ViewStub) findViewById(R.id.music_controls);
        if (controlsContainer != null) {
            // The controls stub is filled with the radio layout, and NO_ID keeps the inflated
            // view's own id.
            controlsContainer.setLayoutResource(R.layout.radio_controls);
            controlsContainer.setInflatedId(View.NO_ID);
            View controlsView = controlsContainer.inflate();
            if (controlsView == null) {
                controlsContainer.setVisibility(View.GONE);
            }
        }

        /* Play. */
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        /* Pause. */
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        /* Stop. */
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Filled only once, because -1 marks the field as unset.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // True when the track info dialog was open, or a fetch was running, when state was saved;
        // the playlist is then loaded with a max age of 0.
        boolean canRestoreShoutcastInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            canRestoreShoutcastInfo = showingTrackInfo;
            lastTrackHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                canRestoreShoutcastInfo = true;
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
            refreshProgressShown =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get any values passed into this activity.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load or build the playlist unless the playlist manager is already loading it.
        if (!Radio232005_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Radio232005_track_types,
                    R.array.Radio232005_track_files);
            if (playlistExpandable) {
                // An expandable playlist comes back asynchronously and the refresh action is
                // offered; otherwise it is built at once from the four resource arrays and the
                // adapter is filled right away.
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !canRestoreShoutcastInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio232005/radio_playlist_795559_260045_232005";
                expander =
                    expander.withResources(this,
                        R.array.Radio232005_track_files,
                        R.array.Radio232005_track_titles,
                        R.array.Radio232005_track_descriptions,
                        R.array.Radio232005_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.orderMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On first creation the expandable flag is worked out here; after recreation the
            // values restored above are kept, and a running expansion shows the refresh progress
            // again.
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio232005_track_types,
                        R.array.Radio232005_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio232005_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's text color, since no swatch color is known yet.
        applyToolbarColor(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and playback state are stored each time the screen leaves the foreground.
        savePlaylistState();
        retainedInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);
    }

    /**
     * Codes 1 to 3 are the storage-permission requests made for ringtone, notification and alarm;
     * on a grant the sound is set for pendingTrackIndex, and the pending request is cleared
     * whatever the code or result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The dialog's scroll offset is read only while it is showing, so an older trackInfoScrollY is
     * not saved when it is closed.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastTrackHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
            refreshProgressShown);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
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
    protected void onUserLeaveHint() {
    }

    /**
     * Only expandable playlists are refreshed here: stored status EXPANDED starts a new expansion,
     * SAVED reloads with a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus stored = Radio232005_PlaylistManager.getStoredStatus(this);
            if (stored == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (stored == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds AudioService with the START action unless it is already bound or a bind is pending,
     * then registers each of the three local receivers once; onStop unregisters them, so they are
     * live only while the screen is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent =
                new Intent("net.mivorio.dev260045.app795559.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("net.mivorio.dev260045.app795559.Radio232005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio232005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio232005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio232005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio232005.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date at once, even if the service was bound before.
        refreshPlaybackUi();
    }

    /**
     * Cancels a running info fetch so its callback cannot post the dialog after the activity is
     * gone.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Radio232005_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next lookups find the views of the current layout.
        trackTitleView = null;
        seekBar = null;

        // Also clears the deferred flag, so the progress does not come back on the next menu
        // creation.
        hideRefreshAction();
    }

    /**
     * Dialog 2 is the track info alert, whose inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState; dialog 3 is the indeterminate progress shown while
     * info is fetched, and cancelling it stops the task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                android.support.v7.app.AlertDialog trackInfo = builder.create();
                return trackInfo;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown; for id 2 it fills title and sections, and for id 3
     * it starts the info fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tview = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tview != null) {
                        // Each section's heading, rule and text are shown only when its string is
                        // non-empty and hidden together otherwise, so empty sections leave no
                        // heading behind.
                        String title = (trackInfoTitle == null || trackInfoTitle.length() == 0
                                ? getString(R.string.track_has_no_title)
                                : trackInfoTitle);
                        tview.setText(title);
                    }
                    View divider = trackInfoView.findViewById(R.id.artist_heading);
                    View rule = trackInfoView.findViewById(R.id.artist_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoArtist);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }
                    divider = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoAlbum);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }
                    divider = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoYear);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }
                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoShoutcast);
                            tview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }
                    divider = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    tview = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (tview != null) {
                            tview.setText(trackInfoDescription);
                            tview.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description text has
                                // been laid out; scrolling before layout would have no content
                                // height to move through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (tview != null) {
                            tview.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Live streams use ShoutcastInfoTask only when hasNewTrackHtml is true, and otherwise
            // go straight to showTrackInfo with no data; assets use AssetInfoTask and every other
            // item StreamInfoTask.
            case 3:
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;
                    boolean isShoutcast = item.type.isLiveStream();
                    if (isShoutcast) {
                        if (hasNewTrackHtml(item.uri)) {
                            pendingTrackItem = item;
                            Radio232005Closure15 callback = new Radio232005Closure15(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        Radio232005Closure16 callback = new Radio232005Closure16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String url = item.uri;
                                String folder = playlist.folder;
                                // Assets are opened under the playlist folder when one is set, so
                                // folder "f" and URI "a.mp3" open "f/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[] {fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio232005Closure17(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example one lost with the process,
                    // Radio232005Closure18 is posted instead.
                    if (handler != null) {
                        handler.post(new Radio232005Closure18(this));
                    }
                }
                break;
        }
    }

    /**
     * Share builds its text from the service's now-playing text, leaving out the no_track
     * placeholder, plus a shareable URI; it falls back to the playlist's current item, then to the
     * app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        String toastText = null;

        switch (item.getItemId()) {
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningTo = describeItem(currentItem);
                }
                if (listeningTo.length() == 0) {
                    String appName = AppInfo.getAppName(this, accentColor);
                    listeningTo = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.OrderMode.SEQUENTIAL, toastText);
                // The shuffle items still return unhandled, so the superclass also sees them after
                // the mode is set.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.OrderMode.SHUFFLE, toastText);
                handled = false;
                break;
            // Repeat items count as handled only when a playlist exists; otherwise the superclass
            // gets them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, toastText);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                            null, Radio232005.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh:
                // The list position is saved first, so the adapter refreshed after expansion
                // scrolls back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Play resends the playlist and starts at its current index; previous and next go to the
     * service while it plays this playlist, and otherwise only move the local selection and redraw
     * the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent =
                        new Intent(audioService.getPlayAction(),
                            null, Radio232005.this, audioService.getClass());
                    int startPosition = 0;
                    if (playlist != null) {
                        // getCurrentIndex may return -1, and that value is sent as TRACK_INDEX
                        // unchanged.
                        startPosition = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", startPosition);
                    playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(),
                            null, Radio232005.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(),
                            null, Radio232005.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent prevIntent =
                        new Intent(audioService.getPreviousAction(),
                            null, Radio232005.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio232005.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent nextIntent =
                        new Intent(audioService.getNextAction(),
                            null, Radio232005.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.OrderMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The switch starts from a local OFF, so a tap selects ONE_TRACK with the
                // repeating_current_song toast.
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A status-bar color of -1 leaves the control panel background alone; itemsColor goes to
     * applyToolbarColor, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int itemsColor) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;

            LinearLayout controlPanel =
                (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(itemsColor);
    }

    /**
     * Brings the cache service's records in line with the files on storage and with the service's
     * play state, returning whether the list needs redrawing; activity must be set before execute,
     * because the task reads it on its background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio232005 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean refreshNeeded = false;
            if (playlist != null && activity.cacheService != null) {
                boolean mediaMounted = FileUtils.isExternalStorageAvailable();
                boolean mediaWritable = FileUtils.isExternalStorageWritable();
                if (activity.audioService != null) {
                    // When the service is not playing this playlist, the empty item stands in for
                    // the current item in the comparisons below.
                    boolean cachingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = cachingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String httpUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(httpUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(httpUri);
                                // A cached flag is cleared when media is unmounted or the file is
                                // gone, and DOWNLOADED entries get the flag when the file exists
                                // or fall back to NONE when it does not.
                                if (cacheItem.cached) {
                                    if (!(mediaMounted && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(httpUri, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mediaMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(httpUri, true);
                                    } else {
                                        activity.cacheService.setItemState(httpUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshNeeded = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed when storage is writable and the
                                // item is a downloadable non-live track; PLAYING or STREAMING
                                // entries that are not the service's current item become STOPPED.
                                if (mediaWritable && state == CacheItem.CacheState.QUEUED) {
                                    /* Start or continue queued item download. */
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!cachingPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemState(httpUri, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left unchanged when stopped.
                            if (cachingPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState =
                                        activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(httpUri, newState);
                                refreshNeeded = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and any tracked item that is not
                    // skipped marks the list for redrawing.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String httpUri = item.uri;
                            if (activity.cacheService.isTracked(httpUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(httpUri);
                                if (cacheItem.cached) {
                                    if (mediaMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(httpUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mediaMounted && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(httpUri, true);
                                    } else {
                                        activity.cacheService.setItemState(httpUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean refreshNeeded = (Boolean) obj;
            // A cancelled task, or one that found nothing to change, leaves the list as it is.
            if (!isCancelled() && refreshNeeded && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but ignores all of them unless the service
     * is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayerTask = isPlaybackActive();
            if (!isPlayerTask) {
                return;
            }

            if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time, before any
                        // audio plays.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isVideoPlayer();
                        isTimeShown();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their playing indicators match the
                // service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    isTimeShown();
                    int position = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            } else if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isRadio();
                String trackTitle =
                    intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; non-empty text arriving while
                // stopped clears the title, unless the title already shows the placeholder.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Radio clears the text when stopped.
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if (!"net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action)) {
                final String message =
                    intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles playlist manager results: loaded or expanded playlists replace this screen's
     * playlist and are merged into the service, a failed load starts an expansion, and an ERROR
     * with ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app795559.Radio232005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the one this screen had.
                boolean wasExpandedForPlayer = false;
                if (Radio232005.this.audioService != null &&
                    (Radio232005.this.audioService.getPlaylist() == null ||
                        Radio232005.this.audioService.getPlaylist().isSameAs(
                            Radio232005.this.playlist))) {
                    wasExpandedForPlayer = true;
                }
                // Update the playlist and other state.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio232005_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Saving straight away puts the newly loaded playlist in the manager's file.
                    savePlaylist();
                    if (wasExpandedForPlayer) {
                        Radio232005.this.audioService.setPlaylist(playlist);
                        Radio232005.this.audioService.playerType = 3;
                    }
                    isVideoPlayer();
                    isTimeShown();
                    refreshPlaybackUi();
                    if (audioService != null && isPlaybackActive() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            } else if ("net.mivorio.dev260045.app795559.Radio232005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the selected playlist.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app795559.Radio232005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasExpandedForPlayer = false;
                if (Radio232005.this.audioService != null &&
                    (Radio232005.this.audioService.getPlaylist() == null ||
                        Radio232005.this.audioService.getPlaylist().isSameAs(
                            Radio232005.this.playlist))) {
                    wasExpandedForPlayer = true;
                }
                // Update the playlist and other state.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio232005_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (wasExpandedForPlayer) {
                        Radio232005.this.audioService.setPlaylist(playlist);
                        Radio232005.this.audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // The refresh progress is hidden even when no playlist came back.
                hideRefreshAction();
            } else if (!"net.mivorio.dev260045.app795559.Radio232005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app795559.Radio232005.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on a STATUS value that names no PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusStr);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app795559.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
