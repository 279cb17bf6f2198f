/*
 * Runs a radio playlist screen. It builds or loads a playlist of audio items, shows it in a
 * RecyclerView, and controls playback by starting and binding AudioService with action intents.
 * Loading, expanding and saving the playlist are handed to Radio231950_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver; AudioServiceReceiver copies
 * the service's state, position and now-playing text into the control bar. The activity and the
 * service can share one Playlist instance, so most service-driven updates are gated by
 * isPlaylistPlaying. The bind is requested in onStart or playTrack and released in onStop,
 * together with all local receivers. Context menu entries set an item as a ringtone, notification
 * or alarm sound through a permission chain, share text, act on the download cache, or fetch track
 * details into numbered managed dialogs.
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

public class Radio231950
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean analyticsEnabled = true;
    /**
     * Shared checker consulted by isParentReachable with the "material" key.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Background color last applied to the control bar by onToolbarSwatchReady; it is set only
     * when the swatch is not -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved in
     * the instance state, and compared with the no-track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * Set when playConnection connects. Neither a disconnect nor onStop clears it; only onDestroy
     * does, so its uses are guarded by null checks rather than by serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. When it is null, cache actions fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents, and cancel and cache-sync work is
     * skipped.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created in onCreate; onStart registers the three receivers with it and onStop unregisters
     * them, so broadcasts are handled only while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private Radio231950.CacheSyncTask cacheTask;
    /**
     * Content view of the track-info dialog (id 2). onCreateDialog inflates it and onPrepareDialog
     * fills it each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved in onSaveInstanceState and restored through a
     * posted scrollTo after the description is filled; showTrackInfo resets it to 0 so new details
     * start at the top.
     */
    int trackInfoScrollY;
    /**
     * These track-info fields are written by applyTrackInfo, saved and restored with the instance
     * state, and read by onPrepareDialog, so the dialog can be rebuilt after recreation without a
     * new lookup.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. If it is non-null at save time it is parcelled under
     * GettingTrackInfo, and onPrepareDialog(3) restarts the lookup from it.
     */
    AudioItem pendingItem;
    /**
     * Running detail lookup for pendingItem. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and cleared when showTrackInfo receives a result.
     */
    TrackInfoTask infoTask;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals it skips the statistics lookup and
     * gets empty details. It is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion through the playlist manager. It decides
     * whether onCreate loads a saved file, whether onRestart reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Checked after binding and in refreshList; when it is set, track 0 is started and the flag is
     * cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a refresh-progress request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshItem is found, and hideRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. onPrepareDialog fills the view only
     * when it is set, and both closing paths of the dialog clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnectionHolder pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Holds the value returned by AppInfo.getAppNameResId and passes it back to AppInfo.getAppName
     * when fallback share text is built; -1 means it is not yet set.
     */
    int accentColor = -1;
    /**
     * The sound request code (1 ringtone, 2 notification, 3 alarm) and the row index, held while a
     * permission dialog or the settings screen is open. Both return to -1 when the flow ends or is
     * declined, and onActivityResult resumes only when neither is -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message updates that toast instead of creating
     * another.
     */
    private Toast toast = null;
    /**
     * Tint for the control-bar icons and text, set by applyToolbarTint. It keeps its initial value
     * while no color can be resolved.
     */
    private int pendingToolbarColor = -536870913;
    /**
     * Theme-adjusted tint derived from pendingToolbarColor in applyToolbarTint.
     */
    private int toolbarIconColor = -536870913;
    /**
     * serviceBinding marks a bind request in flight so that onStart does not bind a second time;
     * onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Context menu feature switches. As initialised, only sharing is on, so the ringtone,
     * notification and alarm entries are not added unless these are set elsewhere.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Current blink phase of the time text; each blink tick flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity on the main thread. Lookup callbacks post dialog changes through
     * it so those changes run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra; -1 means none. The bind callback or
     * refreshList uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it reconciles the playlist with the service,
     * refreshes the control bar and starts any requested auto play.
     */
    private ServiceConnection playConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the steps below check the result for
            // null before using it.
            Radio231950.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio231950.this.serviceBound = true;
            Radio231950.showsElapsedTime();
            Radio231950.this.updatePlaybackUi();
            // If the service is paused on this same list, the time text starts blinking so the
            // paused state shows right after reconnecting.
            if (Radio231950.this.audioService != null && Radio231950.this.isPlaylistPlaying()
                    && Radio231950.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Radio231950.this.startBlinking();
            }
            // The playlist is reconciled here. If the service holds a non-empty list that isSameAs
            // ours, its instance replaces ours so both sides share index and state. A different
            // non-empty list is left alone. A missing or empty service list receives ours.
            if (Radio231950.this.playlist != null && Radio231950.this.audioService != null) {
                Playlist servicePlaylist = Radio231950.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio231950.this.playlist.isSameAs(servicePlaylist)) {
                        Radio231950.this.playlist = servicePlaylist;
                        Radio231950.this.audioService.playerType = 3;
                        Radio231950.this.audioService.setCachingEnabled(Radio231950.isCacheEnabled());
                        Radio231950.isCacheEnabled();
                        // The adapter is moved to the service's instance so the rows reflect the
                        // shared list.
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio231950.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio231950.this.audioService.setPlaylist(Radio231950.this.playlist);
                    Radio231950.this.audioService.playerType = 3;
                    Radio231950.this.audioService.setCachingEnabled(Radio231950.isCacheEnabled());
                }
                Radio231950.isCacheEnabled();
                // A requested track takes precedence over autoPlayPending; the return keeps track
                // 0 from also being started.
                if (Radio231950.this.autoPlayTrack >= 0) {
                    Radio231950.this.playTrack(Radio231950.this.autoPlayTrack);
                    Radio231950.this.autoPlayTrack = -1;
                    Radio231950.this.autoPlayPending = false;
                    return;
                }
                if (Radio231950.this.autoPlayPending) {
                    Radio231950.this.playTrack(0);
                    Radio231950.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio231950.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it merges the stored cache index and selects
     * this screen's cache file; on disconnect it clears cacheBound and pendingLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio231950.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio231950.this.cacheBound = true;
            Radio231950.this.audioCacheService.loadAndMerge("audio_cache.dat");
            Radio231950.this.audioCacheService.setCurrentFile("Radio231950_cache.dat");
            Radio231950.isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio231950.this.cacheBound = false;
            Radio231950.this.pendingLoader = null;
            Radio231950.isCacheEnabled();
        }
    };
    // Toggles the elapsed time view to make it blink while paused.
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (Radio231950.this.currentTimeView != null) {
                TextView view;
                int visibility;
                // Each tick alternates VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the view's
                // layout space, so the bar does not shift while blinking.
                if (Radio231950.this.timeVisible) {
                    view = Radio231950.this.currentTimeView;
                    visibility = 0;
                } else {
                    view = Radio231950.this.currentTimeView;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Radio231950.this.timeVisible = !Radio231950.this.timeVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It reposts itself only while isPlaying is true, so
     * a pause or stop ends the loop, and updatePlaybackUi schedules it again when playback
     * resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio231950.this.audioService != null) {
                if (Radio231950.this.seekBar != null) {
                    int position = Radio231950.this.audioService.getPosition();
                    // A position of -1 means the service has none and is shown as 0:00.
                    if (position != -1) {
                        Radio231950.this.seekBar.setProgress(position);
                        Radio231950.this.setTimeText(Radio231950.formatTime(position));
                    } else {
                        Radio231950.this.seekBar.setProgress(position);
                        Radio231950.this.setTimeText("0:00");
                    }
                    if (Radio231950.this.audioService.isPlaying()) {
                        Radio231950.this.seekBar.postDelayed(Radio231950.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, the same update goes only to the time text, and the repost
                // is queued on the time view instead.
                Radio231950.showsElapsedTime();
                int position = Radio231950.this.audioService.getPosition();
                if (position != -1) {
                    Radio231950.this.setTimeText(Radio231950.formatTime(position));
                } else {
                    Radio231950.this.setTimeText("0:00");
                }
                if (Radio231950.this.audioService.isPlaying()) {
                    Radio231950.this.currentTimeView.postDelayed(Radio231950.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text. The title is followed by a parenthesised list of whichever of artist,
     * album and year are non-empty, then the uri if it is shareable; with no title, the bare uri
     * is used. The result is wrapped in the listening_to string, so a null item still yields that
     * string with an empty argument.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only if at least one field is present. Example: title
                // T, artist A, album B and no year give "T (A, B)"; album B and year Y without an
                // artist give "T (B, Y)"; year Y alone gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String s = title + " (";
                    if (hasArtist) {
                        String s2 = s + artist;
                        s = hasAlbum ? s2 + ", " + album : s2;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            s = s + year;
                        }
                    } else {
                        s = s + album;
                        if (hasYear) {
                            s = s + ", " + year;
                        }
                    }
                    title = s + ")";
                }
                // A shareable uri is appended after a single space, for example "T (A) " followed
                // by the uri. Without one, the title text is used as it is.
                text = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request and then makes sure WRITE_EXTERNAL_STORAGE is granted. If it already is,
     * setAsSound runs at once, with codes 1, 2 and 3 mapped to sound types 1, 2 and 4. Otherwise
     * the system is asked, after a rationale dialog when Android recommends one, and the flow
     * continues in onRequestPermissionsResult, which reads pendingRequestExtra.
     */
    private void requestRingtonePermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestExtra = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // which is the pressed dialog button. -1 (positive) requests the
                        // permission with the stored code. -2 (negative) and any other value
                        // abandon the request by resetting both pending fields.
                        switch (which) {
                            case -2:
                                {
                                    Radio231950.this.pendingRequestCode = -1;
                                    Radio231950.this.pendingRequestExtra = -1;
                                    return;
                                }
                            case -1:
                                ActivityCompat.requestPermissions(Radio231950.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio231950.this.pendingRequestCode);
                                return;
                            default:
                                {
                                    Radio231950.this.pendingRequestCode = -1;
                                    Radio231950.this.pendingRequestExtra = -1;
                                    return;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio231950.this.pendingRequestCode = -1;
                        Radio231950.this.pendingRequestExtra = -1;
                    }
                });
                return;
            }
            // A direct request; the answer arrives in onRequestPermissionsResult keyed by
            // requestCode, while the row index stays in pendingRequestExtra.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        int soundType;
        // Code 3 maps to sound type 4 because getSoundTypeName treats 4 as the alarm; an unknown
        // code does nothing and just clears the pending fields.
        switch (requestCode) {
            case 1:
                setAsSound(itemIndex, 1);
                break;
            case 2:
                soundType = 2;
                setAsSound(itemIndex, soundType);
                break;
            case 3:
                soundType = 4;
                setAsSound(itemIndex, soundType);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRequestExtra = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the max-age extra. onCreate and onRestart pass 86400000 ms (24 hours), and onCreate passes 0
     * when track info was showing or pending. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231950.PlaylistManager.action.LOAD", null,
                this, Radio231950_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231950_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One listener serves both buttons, so it tells them apart by its which argument; dismissal by
     * back or by an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
                .show();
    }

    /**
     * Receives a lookup result. It clears the in-flight task and item at once, then on the main
     * thread replaces the progress dialog (3) with the track-info dialog (2). showingTrackInfo
     * must be set before showDialog(2), because onPrepareDialog fills the view only when it is
     * true.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio231950.this.removeDialog(3);
                    Radio231950.this.applyTrackInfo(item, info);
                    Radio231950.this.trackInfoScrollY = 0;
                    Radio231950.this.showingTrackInfo = true;
                    Radio231950.this.showDialog(2);
                    Radio231950.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to both the local list and the service's list, which may be different
     * objects, then stores it under PLAYLIST_MODE in the shared AudioActivity preferences. A toast
     * appears only for a non-empty message, so menu callers pass null to stay silent.
     */
    private void setPlaylistOrder(Playlist.OrderMode orderMode, String message) {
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
        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", orderMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through setRepeatMode and the local list through its field;
     * the mode is then stored under REPEAT_MODE beside PLAYLIST_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPreferences2();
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
     * Fills the dialog fields from the item and any stream statistics. With statistics, the title
     * becomes the item title, a blank line and the song title (when it is non-empty), and the
     * statistics text lists status, current and unique listeners, peak, maximum and bitrate, one
     * per line. Artist, album and year are reset to empty, so their rows stay hidden.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // Compared by reference with TrackInfo2.empty(), the object passed when a repeated live
        // uri skips the lookup.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // A non-zero online value selects the online status string, and zero selects the
            // offline one.
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows pause only while playing and while the service plays this list; otherwise it shows
     * play. GONE (8) takes the hidden button out of the layout, so the two buttons share one slot.
     * The buttons are looked up the first time they are needed.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(8);
            } else {
                playButton.setVisibility(0);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    private static boolean isRefreshNeeded() {
        return false;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the cache service for the full path of fileName and checks that the file exists. It
     * returns false when no cache service is bound or the name is null or empty.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Delegates to TimeFormat with the service position value as it is.
     */
    private static String formatTime(int millis) {
        return TimeFormat.format(millis);
    }

    /**
     * Used when Settings.System.canWrite is false. If the user agrees, it opens the system
     * write-settings screen for this package with request code 50; onActivityResult then checks
     * again and continues with requestRingtonePermission using the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestExtra = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        {
                            Radio231950.this.pendingRequestCode = -1;
                            Radio231950.this.pendingRequestExtra = -1;
                            return;
                        }
                    case -1:
                        {
                            // The package: uri makes the settings screen open on this app's own
                            // entry.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
                            Radio231950.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        {
                            Radio231950.this.pendingRequestCode = -1;
                            Radio231950.this.pendingRequestExtra = -1;
                            return;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio231950.this.pendingRequestCode = -1;
                Radio231950.this.pendingRequestExtra = -1;
            }
        });
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // Created once with empty text and short duration (0); later calls change only its
                // text before showing it.
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Static entry point for a lookup callback to deliver its result through showTrackInfo.
     */
    static void access$3100(Radio231950 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Static helpers that clear one lookup field and return the cleared value, 0 or null.
     */
    static int access$5000(Radio231950 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem access$5300(Radio231950 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask access$5500(Radio231950 radio) {
        radio.infoTask = null;
        return null;
    }

    /**
     * Hands a newly loaded list to the service while keeping its place. If the service list does
     * not match the current one but isSameAs the new one, the playing position carries over: the
     * service's index is kept when it points at the playing item, otherwise that item is found in
     * the new list by identity and then by uri. Example: the playing item's uri at index 2 in the
     * new list makes 2 current.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one whose item differs from the service's current item,
                    // is recomputed from the item itself.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new list, including -1, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the rows and the
                // buttons agree with what is playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This also runs when the service has no playlist, so an idle service adopts the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    /**
     * Works out the control-bar tint. -1 asks for the toolbar theme's text color, and any other
     * value is used directly; if the theme attribute is missing and -1 was passed, the previous
     * pendingToolbarColor stays. Play, pause and stop are tinted with SRC_IN, which keeps each
     * icon's shape but replaces its color, and the title and time text take the same color.
     */
    private void applyToolbarTint(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                pendingToolbarColor = color;
            }
        } else {
            pendingToolbarColor = color;
        }
        toolbarIconColor = pendingToolbarColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarIconColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), pendingToolbarColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(pendingToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(pendingToolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(pendingToolbarColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(pendingToolbarColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(pendingToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates before passing the item to SetRingtoneService. External storage must be mounted,
     * the playlist present, the index valid and the item not a live stream, and a ringtone (type
     * 1) needs a device with a phone. Each failure shows a long toast (duration 1) instead. The
     * service receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), 1)
                                .show();
                        return;
                    }
                    if (!hasPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), 1).show();
    }

    /**
     * Looks up the time view the first time it is needed and skips the update when the layout has
     * none.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Sets the local current index first. Only when the adapter has an item at index and a service
     * is known does it push this list to the service, with caching off, and start the play action
     * with TRACK_INDEX. Clearing trackTitleView makes updatePlaybackUi read the now-playing text
     * again. If not yet bound, it binds, and the connection callback refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * statusText is set before the view lookup, so the text survives recreation even when the
     * title view is missing.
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

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Maps sound types to names: 1 ringtone, 2 notification, 4 alarm. Any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * "Radio" lowercased gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays. The manager first receives, through
     * setLoadedPlaylist, a list built from the expander settings (folder, current order, repeat
     * OFF, owner class). The intent then names the file, title, description and type arrays and
     * asks for saving after expansion. Completion arrives as PLAYLIST_EXPANDED, and the refresh
     * action shows progress in the meantime.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231950.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio231950_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio231950/radio_playlist_795559_260045_231950";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.orderMode = getPlaylistOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio231950_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio231950_track_files);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio231950_track_titles);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio231950_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio231950_track_types);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231950_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Binds playlist to the list view, creating the adapter on first use, and scrolls to the saved
     * listIndex. It then starts any pending auto play, but only when the service is stopped or is
     * paused on a different list, so playback of the same list is not restarted. autoPlayTrack is
     * used up even when no play starts.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio231950));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and not the same
                // list).
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither a requested track nor the pending flag there is nothing to start,
                // and the flag is left as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file shared under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE.
     * It is separate from getPreferences(0), which belongs to this activity and holds listIndex,
     * playerState and currentTrack.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("net.mivorio.dev260045.app795559.AudioActivity", 0);
    }

    private Playlist.OrderMode getPlaylistOrder() {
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
     * Stores the first fully visible row in this activity's preferences, using 0 when no row is
     * fully visible (reported as -1). With a playlist it also stores its playback state name and
     * current index. refreshList reads listIndex back.
     */
    private void savePlaybackState() {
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
     * True when the service holds a list that isSameAs this screen's. Broadcast handling and UI
     * updates use it so that another list's playback is not shown here.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops the blink and forces the time text visible, since the blink may have stopped in its
     * hidden phase.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * The write-settings grant exists from API 23 onward; on earlier versions it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE (0) reports none,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before the menu exists there
     * is no item, so the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Resets the seek bar and time text after a stop; the seek bar is looked up the first time it
     * is needed.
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
     * Also clears the remembered request, so a menu rebuilt later does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the bar only when the service plays this list. The title is set only while
     * trackTitleView is null, which happens after onStop or playTrack cleared it; otherwise
     * NOW_PLAYING_TEXT_CHANGED broadcasts keep it current. While playing, it schedules
     * progressUpdater to run in one second.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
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
     * The current list is passed to the manager through setLoadedPlaylist before the SAVE action
     * starts; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231950.PlaylistManager.action.SAVE", null,
                this, Radio231950_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231950_playlist.json");
        Radio231950_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * A negative index means no row and is ignored.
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
     * Each entry's group id encodes the action and its item id carries the row index: 6 track
     * info, 1 ringtone (only with a phone), 2 notification, 3 alarm, 4 share.
     * onContextItemSelected decodes the same pairs.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when an item exists at that index.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio231950_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. resultCode is not consulted; the
     * grant is checked again, and the stored sound request either resumes or is dropped. Every
     * code is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestExtra);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop do nothing while no service is known.
     * Previous and next drive the service only when it plays this list; otherwise they move the
     * local current index and redraw the rows, or show an error without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play pushes this list to the service first, so pressing it switches the
                    // service to this screen's list, starting at the local current index (0
                    // without a list).
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                // Flips between SEQUENTIAL and SHUFFLE from the current order and shows a toast
                // saying which one is now on.
                if (id == R.id.indicator_shuffle) {
                    if (getPlaylistOrder() == Playlist.OrderMode.SEQUENTIAL) {
                        setPlaylistOrder(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistOrder(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the row index. Group 6 opens progress
     * dialog 3, whose preparation starts the detail lookup. Groups 1 to 3 check write-settings
     * access before the storage permission chain. Group 4 shares text, groups 11 to 19 act on the
     * cache and player, and other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                outer: switch (groupId) {
                    // When a sound feature is off, the case breaks out of the outer switch and the
                    // method still returns true, consuming the click.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildNowPlayingText(selected);
                                    // An empty text falls back to the listening_to string filled
                                    // with the app name.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            switch (groupId) {
                                // Download, then play. It builds a PendingIntent that will start
                                // AudioService on this row of this list, with a nested
                                // PendingIntent to reload the saved playlist, then asks the cache
                                // to download the uri and fire it. Live streams and
                                // non-downloadable items are skipped. With a bound cache service
                                // the call is direct; otherwise a DOWNLOAD intent carries the same
                                // data.
                                case 11:
                                    if (playlist != null) {
                                        AudioItem selected = playlist.getItem(itemId);
                                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                            // Fresh request codes keep each PendingIntent
                                            // distinct; with flags 0, an equal intent under the
                                            // same code would return the existing PendingIntent
                                            // with its old extras.
                                            int requestCode = RequestCodes.next();
                                            Playlist currentPlaylist = playlist;
                                            String title = selected.title;
                                            Intent playIntent = new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Radio231950_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Radio231950_PlaylistManager.createLoadIntent(this,
                                                    "Radio231950_playlist.json");
                                            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                if (audioCacheService != null) {
                                                    audioCacheService.downloadWithOptions(selected.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI",
                                                        selected.uri);
                                                downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            // A null PendingIntent shows an error toast instead of
                                            // starting a download.
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Download only: the same checks as group 11, but AUTOPLAY is
                                // false and no play intent is attached.
                                case 12:
                                    if (playlist != null) {
                                        AudioItem selected = playlist.getItem(itemId);
                                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(selected.uri);
                                                return true;
                                            }
                                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI",
                                                    selected.uri);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                // Cancelling needs a bound cache service; there is no intent
                                // fallback for it.
                                case 13:
                                    if (playlist != null && audioCacheService != null) {
                                        AudioItem selected = playlist.getItem(itemId);
                                        if (selected != null) {
                                            audioCacheService.cancelDownload(selected.uri);
                                            return true;
                                        }
                                    }
                                    break outer;
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Pause (16) and stop (17) act only when the service plays this
                                // list and the row is its current item.
                                case 16:
                                    if (audioService != null && playlist != null
                                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setCachingEnabled(false);
                                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break outer;
                                case 17:
                                    if (audioService != null && playlist != null
                                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setCachingEnabled(false);
                                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break outer;
                                // Restarts from the beginning. For the current row of the playing
                                // list it resets service playback and zeroes the cached progress;
                                // for any other row it only zeroes the progress, which needs the
                                // cache service. The rows are redrawn only when something changed.
                                case 18:
                                    if (audioService != null && playlist != null) {
                                        boolean changed = false;
                                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                            audioService.playerType = 3;
                                            audioService.setCachingEnabled(false);
                                            audioService.resetPlayback();
                                            if (audioCacheService != null) {
                                                audioCacheService.setProgress(playlist.getItemUrl(itemId), 0);
                                            }
                                            changed = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getItemUrl(itemId), 0);
                                            changed = true;
                                        }
                                        if (changed) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break outer;
                                // Deletes the cached file directly or through a DELETE intent when
                                // no cache service is bound.
                                case 19:
                                    if (playlist != null) {
                                        AudioItem selected = playlist.getItem(itemId);
                                        if (selected != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.delete(selected.uri);
                                                return true;
                                            }
                                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI",
                                                    selected.uri);
                                            startService(deleteIntent);
                                            return true;
                                        }
                                    }
                                    break outer;
                                default:
                                    return super.onContextItemSelected(menuItem);
                            }
                            // Reached after groups 11, 14 and 15 break out of the inner switch.
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the control bar into its stub, wires the buttons, sets up the list and restores the
     * track-info and menu state from the bundle. It then gets the playlist: if the manager is
     * idle, an expandable list is loaded from its saved file and any other list is built straight
     * from resources and shown; while the manager is busy, the screen waits for its broadcast.
     * Finally it sets the volume stream, banner, rotation and tint.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio231950_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (NO_ID) lets the inflated layout keep its own id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // A pending lookup item also counts as track info in progress, which later makes
            // loadPlaylist receive 0 instead of 86400000.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A row index to start automatically, or -1 when the launch asked for none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Radio231950_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio231950_track_types,
                    R.array.Radio231950_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. 0 is passed when track info was showing or being
                // fetched before recreation.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio231950/radio_playlist_795559_260045_231950";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.withResources(this, R.array.Radio231950_track_files,
                        R.array.Radio231950_track_titles,
                        R.array.Radio231950_track_descriptions,
                        R.array.Radio231950_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.orderMode = getPlaylistOrder();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start (no bundle) works out expandability again,
            // and a recreated screen keeps its saved flags.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio231950_track_types,
                        R.array.Radio231950_track_files);
            }
            if (Radio231950_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Stream 3 is STREAM_MUSIC, so the volume keys adjust playback volume on this screen.
        setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTint resolve the color from the toolbar theme.
        applyToolbarTint(-1);
    }

    /**
     * Dialog 2 shows track info; both ways of closing it clear showingTrackInfo, so it is not
     * shown again after recreation. Dialog 3 is an indeterminate progress dialog. Cancelling it
     * cancels the running lookup and removes the dialog, so the next showDialog(3) creates and
     * prepares it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio231950.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio231950.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (Radio231950.this.infoTask != null) {
                                Radio231950.this.infoTask.cancel(true);
                                Radio231950.this.infoTask = null;
                                Radio231950.this.pendingItem = null;
                                Radio231950.this.removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is shown as an action (2) with the share icon when allowed and removed
     * otherwise. The refresh item is kept only when needRefreshAction is set, and a remembered
     * progress request is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup before teardown, so its result does not arrive for a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here, or reported unhandled, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.OrderMode orderMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            // Saves the list position first so that refreshList can restore it when the rebuilt
            // playlist arrives.
            case R.id.refresh:
                {
                    savePlaybackState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            // The repeat items act only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's now-playing text unless it is the no-track placeholder,
            // followed by the current item's uri when it is shareable. Without a service track it
            // uses the local current item. Empty text falls back to the app name.
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.hasShareableUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                orderMode = Playlist.OrderMode.SEQUENTIAL;
                setPlaylistOrder(orderMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                orderMode = Playlist.OrderMode.SHUFFLE;
                setPlaylistOrder(orderMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the list position and player state even if the process is stopped
        // later.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each section (title, artist, album, year, statistics, description) shows its
     * heading, divider and text only when its value is non-empty, and is hidden with GONE
     * otherwise. For dialog 3, it starts the lookup that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll is posted so that it runs after the filled text is laid out;
                        // an earlier scrollTo could be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio231950.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // A live stream with a new uri gets a statistics lookup, and one whose uri repeats
            // lastBadHtml gets empty details at once. Asset items are read from the packaged file;
            // other items are read by uri. Each task reports through a callback object bound to
            // this activity and item.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        Radio231950Closure15 callback = new Radio231950Closure15(this, item);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.pendingItem = item;
                Radio231950Closure16 callback = new Radio231950Closure16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty
                        // folder opens the uri as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Radio231950Closure17(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                infoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, a different runnable is posted instead.
            if (handler != null) {
                handler.post(new Radio231950Closure18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant result of 0 is PERMISSION_GRANTED. Codes 1, 2 and 3 map to sound types 1, 2 and 4
     * using the stored row index. An empty result array counts as denied. The pending fields are
     * cleared for every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int itemIndex;
        int soundType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    itemIndex = this.pendingRequestExtra;
                    soundType = 1;
                    setAsSound(itemIndex, soundType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    itemIndex = this.pendingRequestExtra;
                    soundType = 2;
                    setAsSound(itemIndex, soundType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    itemIndex = this.pendingRequestExtra;
                    soundType = 4;
                    setAsSound(itemIndex, soundType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingRequestExtra = -1;
    }

    /**
     * On return from a stop, an expandable list is refreshed from the manager status: EXPANDED
     * triggers a new expansion and SAVED a reload with the 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio231950_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the live scroll offset of the track-info dialog only while it is showing; otherwise
     * the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START action unless a bind is already held or requested,
     * registers each of the three local receivers once (onStop resets their fields), and refreshes
     * the bar. The bind completes asynchronously in playConnection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app795559.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
            bindService(intent, playConnection, 1);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.Radio231950.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231950.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231950.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231950.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding, which would
        // race with that work.
        if (playlistExpandable && !Radio231950_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playConnection);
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
        // Views cleared here are looked up again on next use, and a null trackTitleView makes
        // updatePlaybackUi take the title from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Colors the control-bar background only for a real swatch (not -1), then tints the icons with
     * tintColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles manager results. LOADED and EXPANDED replace the local list with the manager's
     * loaded list, apply repeat OFF and the current order, sync the service and refresh the rows;
     * LOADED also saves the list and refreshes playback UI. NOT_LOADED starts an expansion from
     * resources. EXPANDED and ERROR_EXPANDING end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "net.mivorio.dev260045.app795559.Radio231950.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            // This is decided before the swap, against the old list, so a service that had no list
            // or had this screen's list is handed the new one.
            boolean serviceUsesPlaylist = false;
            if (loaded) {
                if (Radio231950.this.audioService != null
                        && (Radio231950.this.audioService.getPlaylist() == null
                        || Radio231950.this.audioService.getPlaylist().isSameAs(Radio231950.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Radio231950.getDefaultRepeatMode();
                Playlist.OrderMode orderMode = Radio231950.this.getPlaylistOrder();
                Playlist loadedPlaylist = Radio231950_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio231950.this.playlist = loadedPlaylist;
                    Radio231950.this.playlist.repeatMode = repeatMode;
                    Radio231950.this.playlist.orderMode = orderMode;
                    Radio231950.this.syncServicePlaylist(Radio231950.this.playlist);
                    Radio231950.this.refreshList();
                    // Saving right after loading keeps the stored file in step with the order and
                    // repeat mode just applied.
                    Radio231950.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Radio231950.this.audioService.setPlaylist(Radio231950.this.playlist);
                        Radio231950.this.audioService.playerType = 3;
                    }
                    Radio231950.isRefreshNeeded();
                    Radio231950.showsElapsedTime();
                    Radio231950.this.updatePlaybackUi();
                    if (Radio231950.this.audioService != null && Radio231950.this.isPlaylistPlaying()
                            && Radio231950.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio231950.this.startBlinking();
                    }
                    Radio231950.isCacheEnabled();
                }
                return;
            }
            if ("net.mivorio.dev260045.app795559.Radio231950.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                Radio231950.this.expandPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app795559.Radio231950.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio231950.this.audioService != null
                        && (Radio231950.this.audioService.getPlaylist() == null
                        || Radio231950.this.audioService.getPlaylist().isSameAs(Radio231950.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Radio231950.getDefaultRepeatMode();
                Playlist.OrderMode orderMode = Radio231950.this.getPlaylistOrder();
                Playlist loadedPlaylist = Radio231950_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Radio231950.this.playlist = loadedPlaylist;
                    Radio231950.this.playlist.repeatMode = repeatMode;
                    Radio231950.this.playlist.orderMode = orderMode;
                    Radio231950.this.syncServicePlaylist(Radio231950.this.playlist);
                    Radio231950.this.refreshList();
                    if (serviceUsesPlaylist) {
                        Radio231950.this.audioService.setPlaylist(Radio231950.this.playlist);
                        Radio231950.this.audioService.playerType = 3;
                    }
                    Radio231950.isCacheEnabled();
                }
                Radio231950.this.hideRefreshProgress();
                return;
            }
            if (!"net.mivorio.dev260045.app795559.Radio231950.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app795559.Radio231950.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a name outside PlaylistStatus.
                String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio231950.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio231950.isCacheEnabled();
        }
    }

    /**
     * Ignores service broadcasts unless the service plays this list. STATE_CHANGED drives the
     * buttons, blinking and progress reset and then redraws the rows. POSITION_CHANGED updates the
     * seek bar and time. NOW_PLAYING_TEXT_CHANGED updates the title, showing the no-track string
     * for empty text. ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio231950.this.isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw, since the name is then null.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing:
                        if (Radio231950.this.audioService != null) {
                            Radio231950.this.setTrackTitle(Radio231950.this.audioService.getNowPlayingText());
                        }
                        Radio231950.this.updatePlayPauseButtons(true);
                        Radio231950.this.stopBlinking();
                        if (Radio231950.this.seekBar != null) {
                            Radio231950.this.seekBar.setProgress(0);
                        }
                        Radio231950.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio231950.this.resetProgress();
                        Radio231950.this.updatePlayPauseButtons(false);
                        Radio231950.this.stopBlinking();
                        // On stop the title is blanked unless it already shows the no-track text.
                        if (Radio231950.this.statusText != null
                                && !Radio231950.this.statusText.equals(Radio231950.this.getString(R.string.no_track))) {
                            Radio231950.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        {
                            Radio231950.isRefreshNeeded();
                            Radio231950.showsElapsedTime();
                            Radio231950.this.updatePlaybackUi();
                            Radio231950.this.updatePlayPauseButtons(true);
                            Radio231950.this.stopBlinking();
                            break;
                        }
                    case Paused:
                        Radio231950.this.updatePlayPauseButtons(false);
                        Radio231950.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio231950.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio231950.this.seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    Radio231950.this.seekBar.setProgress(position);
                    Radio231950.this.setTimeText(Radio231950.formatTime(position));
                    return;
                }
                Radio231950.showsElapsedTime();
                int position = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                Radio231950.this.setTimeText(Radio231950.formatTime(position));
                return;
            }
            if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio231950.showsNowPlayingText();
                String text = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Text that arrives while the service is stopped is replaced by an empty
                    // title, matching the stop handling above.
                    if (Radio231950.this.audioService != null
                            && Radio231950.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio231950.this.statusText != null
                            && !Radio231950.this.statusText.equals(Radio231950.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Radio231950.this.getString(R.string.no_track);
                }
                Radio231950.this.setTrackTitle(text);
                return;
            }
            if (!"net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio231950.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list the task reads and updates; it must be set
         * before execute, because doInBackground dereferences it at once.
         */
        Radio231950 owner;

        /**
         * Walks the items until done or cancelled and returns whether any cache entry changed.
         * With a service, it also marks the current item PLAYING, STREAMING or PAUSED and moves
         * other items out of PLAYING or STREAMING to STOPPED. Without a service, it only checks
         * the cached flag against files on storage.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
                boolean externalStorageWritable = FileUtils.isExternalStorageWritable();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A cached entry whose file is gone, or whose storage is
                                // unavailable, loses its cached flag. A DOWNLOADED entry gains the
                                // flag when its file exists and otherwise drops to NONE.
                                if (cacheItem.cached) {
                                    if (!(externalStorageAvailable && owner.isCachedFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (externalStorageAvailable && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading again when storage is writable,
                                // skipping live and non-downloadable items.
                                if (externalStorageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                AudioCacheService audioCacheService;
                                CacheItem.CacheState cacheState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        audioCacheService = owner.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = owner.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // The current item is left as it is when the service is
                                    // neither playing nor paused.
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = owner.audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemState(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (externalStorageAvailable && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageAvailable && owner.isCachedFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows only after a run that finished without cancellation and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
