/*
 * Runs one radio playlist screen: it shows the playlist in a RecyclerView, drives playback through
 * a bound AudioService, and passes download, cancel and delete requests to AudioCacheService.
 * Playlists come either straight from resource arrays or from Radio231752_PlaylistManager, which
 * is started with LOAD, SAVE or EXPAND intents and answers with local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio service and registers the broadcast receivers,
 * and onStop undoes both. audioConnection reconciles the screen's playlist with the service's
 * playlist once binding completes, then runs any pending auto-play. Track details are fetched
 * behind progress dialog 3 and shown in dialog 2. The dialog fields survive recreation through the
 * saved-instance bundle.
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

/**
 * Handles clicks on the transport buttons itself, and serves PlaylistAdapter as both its row-click
 * and its context-menu listener, so a row tap reaches onItemClick and a long-press menu is built
 * in onCreateItemContextMenu.
 */
public class Radio231752 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean flagEnabled = true;
    /**
     * A single static instance is shared by every instance of this screen; isParentReachable asks
     * it whether a parent screen can be reached for the "material" key.
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and both share
     * fallbacks pass it to AppInfo.getAppName to name the app.
     */
    int accentColor;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Holds the last text given to setTrackTitle, even when no title view exists. It is saved in
     * the bundle under "StatusText" and compared with the no_track string when playback stops.
     */
    private String statusText;
    private SeekBar seekBar;
    /**
     * Set only by audioConnection and cleared in onDestroy, so nearly every use checks it for null
     * first. It stays referenced after onStop unbinds, which lets updateNowPlayingUi still read it
     * before the next bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The screen's playlist. It can be replaced by the service's own instance when the two are the
     * same list, or by the playlist the manager loads or expands.
     */
    private Playlist playlist;
    /**
     * Together with pendingTrackIndex, remembers a ringtone request while permission prompts are
     * open; -1 in either means nothing is pending, and every deny, cancel or result path puts both
     * back to -1.
     */
    private int pendingRingtoneType;
    private int pendingTrackIndex;
    private PlayerType playerType;
    private Toast toast;
    private int currentColor;
    private int resolvedColor;
    /**
     * serviceBinding blocks a second bindService call while one is in flight; onStop clears both
     * flags after unbinding, so the next onStart binds again.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * The constructor turns on only sharing, so the ringtone, notification and alarm entries are
     * not added to the context menu, and their handlers do nothing while these stay false.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * The flag and the trackInfo strings below hold the contents of the track info dialog (id 2).
     * They are written to the bundle so a recreated screen can show the same text and scroll
     * position.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose details dialog 3 should fetch; onPrepareDialog reads it. It is restored from
     * the "GettingTrackInfo" bundle key, and a non-null value there makes onCreate load the
     * playlist with a zero max age.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the screen
     * is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * isNewBadHtml compares a live stream's uri against this value; on a match, onPrepareDialog
     * skips the network fetch and shows empty stream info.
     */
    volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop so a background cache pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheConnectionHolder playlistSession;
    private View trackInfoView;
    /**
     * True when the resource arrays describe a playlist that must be expanded through the manager
     * service rather than built in place; it gates loading on create, reloading on restart and
     * saving on stop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready; onCreate
     * sets it false, and refreshAdapter and audioConnection clear it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private boolean shareVisible;
    /**
     * Flipped on every blink tick, so two ticks make one hidden-then-shown cycle of the elapsed
     * time text.
     */
    private boolean titleBlinkOn;
    private final Handler handler;
    private BlinkHelper blinkTimer;
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Row index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * precedence over autoPlayPending and is reset once used.
     */
    private int autoPlayTrack;
    /**
     * Captured from the inflated options menu only while needRefresh is true; updateRefreshMenu
     * and stopRefreshProgress expand and collapse its action view to show refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item is kept in the options menu; it is true whenever the
     * playlist is expandable.
     */
    private boolean needRefresh;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    /**
     * Self-rescheduling timer that keeps the seek bar and time text current; it re-posts itself
     * only while the service reports playing, so the loop ends on its own when playback stops.
     */
    private Runnable progressUpdater;

    /**
     * Sets every sentinel to its idle value and builds the service connections and timers once, so
     * all later calls reuse the same callback objects.
     */
    public Radio231752() {
        this.currentColor = 0xDFFFFFFF;
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.resolvedColor = 0xDFFFFFFF;
        this.accentColor = -1;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareVisible = true;
        this.titleBlinkOn = false;
        // A Handler made with no arguments binds to the Looper of the constructing thread; the
        // framework constructs activities on the main thread, so runnables posted here may touch
        // views.
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Called once binding succeeds: it takes the service from the binder's serviceRef, marks
        // the binding, refreshes the now-playing views, starts blinking if our playlist is paused,
        // and then reconciles playlists and runs any pending auto-play.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                Radio231752.this.audioService = (AudioService) binder.serviceRef.get();
                Radio231752.this.serviceBound = true;
                Radio231752.this.updateNowPlayingUi();
                // A paused service that holds this screen's playlist is shown by blinking the
                // elapsed time, the same cue the Paused broadcast gives.
                if (null != Radio231752.this.audioService && Radio231752.this.isPlaylistPlaying()
                        && Radio231752.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (null != Radio231752.this.blinkTimer) {
                        Radio231752.this.blinkTimer.start();
                    }
                }
                if (null != Radio231752.this.playlist && null != Radio231752.this.audioService) {
                    Playlist servicePlaylist = Radio231752.this.audioService.getPlaylist();
                    // When the service holds no playlist, or an empty one, this screen's playlist
                    // is given to it. A non-empty, different playlist is left alone, so another
                    // screen's playback is not interrupted.
                    if (null == servicePlaylist || servicePlaylist.size() == 0) {
                        Radio231752.this.audioService.setPlaylist(Radio231752.this.playlist);
                        Radio231752.this.audioService.playerType = 3;
                        Radio231752.this.audioService.setCachingEnabled(false);
                    } else if (Radio231752.this.playlist.isSameAs(servicePlaylist)) {
                        Radio231752.this.playlist = servicePlaylist;
                        Radio231752.this.audioService.playerType = 3;
                        Radio231752.this.audioService.setCachingEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio231752.this.recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An explicit track index from the launching intent wins over the generic
                    // auto-play flag; both are cleared here so a later reconnection does not start
                    // playback a second time.
                    if (Radio231752.this.autoPlayTrack >= 0) {
                        Radio231752.this.playTrack(Radio231752.this.autoPlayTrack);
                        Radio231752.this.autoPlayTrack = -1;
                        Radio231752.this.autoPlayPending = false;
                    } else if (Radio231752.this.autoPlayPending) {
                        Radio231752.this.playTrack(0);
                        Radio231752.this.autoPlayPending = false;
                    }
                }
            }
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its old reference until onDestroy.
                Radio231752.this.serviceBound = false;
            }
        };
        this.cacheBound = false;
        // On connection it keeps the cache service, calls loadAndMerge with "audio_cache.dat" and
        // then setCurrentFile with this screen's own cache file name; a disconnect also drops the
        // playlist session holder.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                Radio231752.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
                Radio231752.this.cacheBound = true;
                Radio231752.this.audioCacheService.loadAndMerge("audio_cache.dat");
                Radio231752.this.audioCacheService.setCurrentFile("Radio231752_cache.dat");
            }
            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Radio231752.this.cacheBound = false;
                Radio231752.this.playlistSession = null;
            }
        };
        // Each BlinkHelper tick toggles the time text between VISIBLE (0) and INVISIBLE (4) and
        // flips titleBlinkOn; the null check skips ticks that arrive before the view has been
        // looked up.
        this.blinkTimer = new BlinkHelper(new Runnable() {
            @Override
            public final void run() {
                if (null != Radio231752.this.timeCurrentView) {
                    if (Radio231752.this.titleBlinkOn) {
                        Radio231752.this.timeCurrentView.setVisibility(0);
                    } else {
                        Radio231752.this.timeCurrentView.setVisibility(4);
                    }
                    Radio231752.this.titleBlinkOn = !Radio231752.this.titleBlinkOn;
                }
            }
        });
        // A position of -1 from the service means no position, so the text shows "0:00". The
        // runnable re-posts itself on the seek bar when one exists, and otherwise on the time
        // view, in both cases 1000 ms later.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (null != Radio231752.this.audioService) {
                    if (null != Radio231752.this.seekBar) {
                        int position = Radio231752.this.audioService.getPosition();
                        if (-1 != position) {
                            Radio231752.this.seekBar.setProgress(position);
                            Radio231752.this.setTimeText(TimeFormat.format(position));
                        } else {
                            Radio231752.this.seekBar.setProgress(position);
                            Radio231752.this.setTimeText("0:00");
                        }
                        if (Radio231752.this.audioService.isPlaying()) {
                            Radio231752.this.seekBar.postDelayed(Radio231752.this.progressUpdater, 1000L);
                            return;
                        }
                        return;
                    }
                    // This branch runs when no seek bar was found, so only the time text is
                    // updated.
                    int position2 = Radio231752.this.audioService.getPosition();
                    if (-1 != position2) {
                        Radio231752.this.setTimeText(TimeFormat.format(position2));
                    } else {
                        Radio231752.this.setTimeText("0:00");
                    }
                    if (Radio231752.this.audioService.isPlaying()) {
                        Radio231752.this.timeCurrentView.postDelayed(Radio231752.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Drops the cache playlist session holder and returns null for the caller.
     */
    static CacheConnectionHolder access$1300(Radio231752 radio) {
        radio.playlistSession = null;
        return null;
    }

    /**
     * Builds the share text "Title (album, artist, year) uri", leaving out every empty part. For
     * title "Morning", an empty album, artist "Band", year "1999" and a shareable uri u, trackName
     * is "Morning (Band, 1999) u". With no title the bare uri is used, and with neither an empty
     * string is used.
     */
    private String buildListeningText(final AudioItem item) {
        String trackName = "";
        if (null != item && null != item.title && item.title.length() > 0) {
            StringBuilder builder = new StringBuilder(item.title);
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = null != album && album.length() > 0;
            boolean hasArtist = null != artist && artist.length() > 0;
            boolean hasYear = null != year && year.length() > 0;
            // The parenthesised group is added only when at least one of album, artist or year is
            // non-empty, and the commas go only between parts that are present.
            if (hasAlbum || hasArtist || hasYear) {
                builder.append(" (");
                if (hasAlbum) {
                    builder.append(album);
                    if (hasArtist) {
                        builder.append(", ");
                        builder.append(artist);
                    }
                    if (hasYear) {
                        builder.append(", ");
                        builder.append(year);
                    }
                } else if (hasArtist) {
                    builder.append(artist);
                    if (hasYear) {
                        builder.append(", ");
                        builder.append(year);
                    }
                } else if (hasYear) {
                    builder.append(year);
                }
                builder.append(")");
            }
            // A uri is appended only when the item says it may be shared.
            if (item.hasShareableUri()) {
                if (builder.length() > 0) {
                    builder.append(" ");
                }
                builder.append(item.uri);
            }
            trackName = builder.toString();
        } else if (null != item && null != item.uri && item.uri.length() > 0) {
            trackName = item.uri;
        }
        // The name is always wrapped in the listening_to format string, even when it is empty.
        return this.getString(net.mivorio.dev260045.app795559.R.string.listening_to, trackName);
    }

    /**
     * Fills the dialog fields from a stream info result. With real info, the title gains two line
     * breaks and the song title, and the stream block lists status, listeners, peak, maximum and
     * bitrate, each on its own line. Otherwise only the item title is set and the stream block is
     * cleared.
     */
    static void access$2500(Radio231752 radio, AudioItem item, TrackInfo2 info) {
        String shoutcastText;
        // Compares by reference against the instance returned by TrackInfo2.empty(), so only that
        // exact instance counts as no info.
        if (null != info && info != TrackInfo2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            radio.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            StringBuilder builder = new StringBuilder();
            // A non-zero online field selects the online status text, and zero selects offline.
            builder.append(radio.getString(info.online != 0 ? net.mivorio.dev260045.app795559.R.string.metadata_status_online : net.mivorio.dev260045.app795559.R.string.metadata_status_offline));
            builder.append(lineSeparator);
            builder.append(radio.getString(net.mivorio.dev260045.app795559.R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}));
            builder.append(lineSeparator);
            builder.append(radio.getString(net.mivorio.dev260045.app795559.R.string.metadata_peak_listeners, new Object[]{info.peakListeners}));
            builder.append(lineSeparator);
            builder.append(radio.getString(net.mivorio.dev260045.app795559.R.string.metadata_max_listeners, new Object[]{info.maxListeners}));
            builder.append(lineSeparator);
            builder.append(radio.getString(net.mivorio.dev260045.app795559.R.string.metadata_bitrate, new Object[]{info.bitrate}));
            shoutcastText = builder.toString();
        } else {
            radio.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        radio.trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared on every call, so onPrepareDialog hides those three
        // rows for results that come through here.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    static boolean access$2600() {
        return false;
    }

    /**
     * True only when the cache service is bound, the file name is non-empty, and the file at the
     * path the service resolves for it exists on disk; CacheSyncTask uses it to check cache
     * records against storage.
     */
    static boolean access$2700(Radio231752 radio, String path) {
        return radio.audioCacheService != null && path != null && path.length() > 0
                && new File(radio.audioCacheService.getFilePath(path)).exists();
    }

    static String access$2900(int position) {
        return TimeFormat.format(position);
    }

    static void access$3100(Radio231752 radio, AudioItem item, TrackInfo2 info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service without losing its place. If the
     * service is playing some other, unrelated list, nothing changes. If it is playing an equal
     * list, the updated list takes over its current item and playback state. If the service holds
     * no playlist, the new one is simply installed.
     */
    static void access$3200(Radio231752 radio, Playlist updatedPlaylist) {
        if (null != radio.audioService && null != updatedPlaylist) {
            Playlist servicePlaylist = radio.audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.prepare();
                // If the service playlist matches the screen's current playlist, the index search
                // below is skipped and only the playback state is copied over.
                if (!servicePlaylist.matches((Object) radio.playlist)) {
                    if (!servicePlaylist.isSameAs(updatedPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its item is the service's
                    // current item. Otherwise the current item is searched for by value and then
                    // by uri. For example, an item at index 4 that now sits at index 6 gets
                    // current index 6.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), radio.audioService.getCurrentItem())) {
                        AudioItem serviceItem = radio.audioService.getCurrentItem();
                        if (null != serviceItem) {
                            serviceIndex = updatedPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = updatedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // A miss (-1) or an out-of-range index leaves the updated playlist's current
                    // index untouched.
                    if (updatedPlaylist.isValidIndex(serviceIndex)) {
                        updatedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                updatedPlaylist.playbackState = radio.audioService.getPlaybackState();
            }
            // The service receives the updated playlist whenever it is bound and the list is
            // non-null, even when it had none before.
            radio.audioService.setPlaylist(updatedPlaylist);
            radio.audioService.playerType = 3;
        }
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
     * Clears the pending ringtone type and returns -1, the value the field now holds; access$4800,
     * access$5000, access$5300, access$5500, access$7300 and access$7400 do the same for their own
     * fields.
     */
    static int access$4400(Radio231752 radio) {
        radio.pendingRingtoneType = -1;
        return -1;
    }

    static Playlist.RepeatMode access$4600() {
        return Playlist.RepeatMode.OFF;
    }

    static int access$4800(Radio231752 radio) {
        radio.pendingTrackIndex = -1;
        return -1;
    }

    static int access$5000(Radio231752 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem access$5300(Radio231752 radio) {
        radio.pendingAudioItem = null;
        return null;
    }

    static TrackInfoTask access$5500(Radio231752 radio) {
        radio.currentTask = null;
        return null;
    }

    /**
     * Stops the paused blink and forces the time text back to VISIBLE, so stopping mid-cycle
     * cannot leave it hidden.
     */
    static void access$6100(Radio231752 radio) {
        if (null != radio.blinkTimer && null != radio.timeCurrentView) {
            radio.blinkTimer.stop();
            radio.timeCurrentView.setVisibility(0);
        }
    }

    /**
     * Resets the seek bar and time text to the start. The seek bar is looked up again first,
     * because onStop sets that field to null.
     */
    static void access$6300(Radio231752 radio) {
        if (null == radio.seekBar) {
            radio.seekBar = (SeekBar) radio.findViewById(net.mivorio.dev260045.app795559.R.id.seekbar);
        }
        if (null != radio.seekBar) {
            radio.seekBar.setProgress(0);
        }
        radio.setTimeText("0:00");
    }

    /**
     * Starts the blink that marks paused playback.
     */
    static void access$6600(Radio231752 radio) {
        if (null != radio.blinkTimer) {
            radio.blinkTimer.start();
        }
    }

    static int access$7300(Radio231752 radio) {
        radio.autoPlayTrack = -1;
        return -1;
    }

    static boolean access$7400(Radio231752 radio) {
        radio.autoPlayPending = false;
        return false;
    }

    /**
     * Play hands the screen's playlist to the service before sending the play intent, so the
     * service starts from this list at its current index. Pause and stop send their actions only
     * while the service is bound.
     */
    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == net.mivorio.dev260045.app795559.R.id.play) {
                if (null != this.audioService) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int startIndex = 0;
                    // With no playlist, the start index falls back to 0.
                    if (null != this.playlist) {
                        startIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == net.mivorio.dev260045.app795559.R.id.pause) {
                if (null != this.audioService) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == net.mivorio.dev260045.app795559.R.id.stop) {
                if (null != this.audioService) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == net.mivorio.dev260045.app795559.R.id.prev) {
                // While the service is playing this list, the service moves to the previous track.
                // Otherwise only the local cursor moves and the rows are redrawn to show the new
                // selection.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (null != this.playlist) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app795559.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == net.mivorio.dev260045.app795559.R.id.next) {
                // Next mirrors previous, moving the local cursor with the MANUAL reason when the
                // service is not playing this list.
                if (this.isPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (null != this.playlist) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app795559.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == net.mivorio.dev260045.app795559.R.id.indicator_shuffle) {
                if (this.getPlaylistOrderOrDefault() == Playlist.OrderMode.SEQUENTIAL) {
                    this.setPlaylistOrder(Playlist.OrderMode.SHUFFLE, this.getString(net.mivorio.dev260045.app795559.R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistOrder(Playlist.OrderMode.SEQUENTIAL, this.getString(net.mivorio.dev260045.app795559.R.string.audio_shuffle_is_off));
                }
            } else if (id == net.mivorio.dev260045.app795559.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(net.mivorio.dev260045.app795559.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(net.mivorio.dev260045.app795559.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(net.mivorio.dev260045.app795559.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the transport controls, restores any dialog and status state from the bundle, and
     * then obtains the playlist: it either asks the manager to load the saved expanded list or
     * builds the list directly from resource arrays. If a manager load is already running, it
     * waits for that broadcast instead.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(net.mivorio.dev260045.app795559.R.string.Radio231752_activity_title);
        ViewStub musicControls = (ViewStub) this.findViewById(net.mivorio.dev260045.app795559.R.id.music_controls);
        if (null != musicControls) {
            musicControls.setLayoutResource(net.mivorio.dev260045.app795559.R.layout.radio_controls);
            // The ViewStub's inflated id is set to View.NO_ID, so the inflated controls keep the
            // id from their own layout.
            musicControls.setInflatedId(-1);
            View musicControlLayout = musicControls.inflate();
            if (null == musicControlLayout) {
                // If inflation produced no view, the stub is hidden with GONE (8) so it takes no
                // space.
                musicControls.setVisibility(8);
            }
        }
        // Buttons already found earlier are kept; only missing ones are looked up before this
        // screen is attached as their click listener.
        if (null == this.playButton) {
            this.playButton = (ImageButton) this.findViewById(net.mivorio.dev260045.app795559.R.id.play);
        }
        if (null != this.playButton) {
            this.playButton.setOnClickListener(this);
        }
        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton) this.findViewById(net.mivorio.dev260045.app795559.R.id.pause);
        }
        if (null != this.pauseButton) {
            this.pauseButton.setOnClickListener(this);
        }
        if (null == this.stopButton) {
            this.stopButton = (ImageButton) this.findViewById(net.mivorio.dev260045.app795559.R.id.stop);
        }
        if (null != this.stopButton) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(net.mivorio.dev260045.app795559.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the field as unset, so it is filled only on the first creation of this
        // instance.
        if (-1 == this.accentColor) {
            this.accentColor = AppInfo.getAppNameResId(this);
        }
        boolean showingTrackInfoDialog = false;
        if (null != savedInstanceState) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Every key read here must match the key written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != this.pendingAudioItem) {
                showingTrackInfoDialog = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text puts the last now-playing line back before the service
            // connects.
            if (null != this.statusText) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (null != intent) {
            // -1 means no auto-play track was requested by the launching intent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // Both branches here run only when no manager load is already in progress; otherwise the
        // PLAYLIST_LOADED broadcast supplies the playlist.
        if (!Radio231752_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    net.mivorio.dev260045.app795559.R.array.Radio231752_track_types,
                    net.mivorio.dev260045.app795559.R.array.Radio231752_track_files);
            if (this.playlistExpandable) {
                // A saved playlist counts as fresh for 86,400,000 ms (24 hours). When a track info
                // dialog is being restored, the max age is 0 instead.
                long maxAge = 0L;
                this.needRefresh = true;
                if (!this.showingTrackInfo && !showingTrackInfoDialog) {
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built in place from the file, title, description
                // and type arrays, with repeat off, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio231752/radio_playlist_795559_260045_231752";
                expander = expander.withResources(this, net.mivorio.dev260045.app795559.R.array.Radio231752_track_files,
                        net.mivorio.dev260045.app795559.R.array.Radio231752_track_titles,
                        net.mivorio.dev260045.app795559.R.array.Radio231752_track_descriptions,
                        net.mivorio.dev260045.app795559.R.array.Radio231752_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.orderMode = this.getPlaylistOrderOrDefault();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshAdapter();
            }
        } else {
            // On a fresh launch during a manager load, the flags are computed from resources.
            // After recreation, the values restored from the bundle are kept.
            if (null == savedInstanceState) {
                this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this,
                        net.mivorio.dev260045.app795559.R.array.Radio231752_track_types,
                        net.mivorio.dev260045.app795559.R.array.Radio231752_track_files));
            }
            // An expansion already running shows its refresh progress again on the new screen
            // instance.
            if (Radio231752_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenu();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume
        // while this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.showBanner(this, (LinearLayout) this.findViewById(net.mivorio.dev260045.app795559.R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (null != display) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take its colour from the toolbar theme until a palette
        // swatch arrives.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the track details and dialog 3 shows fetch progress. The inflated details
     * view is kept so onPrepareDialog and onSaveInstanceState can reach its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(net.mivorio.dev260045.app795559.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(net.mivorio.dev260045.app795559.R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // reopened after recreation.
                                Radio231752.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                Radio231752.this.showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(net.mivorio.dev260045.app795559.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and discards the cached dialog
                // with removeDialog. The next showDialog(3) then builds a new dialog, and
                // onPrepareDialog starts a fresh fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (null != Radio231752.this.currentTask) {
                            Radio231752.this.currentTask.cancel(true);
                            Radio231752.this.currentTask = null;
                            Radio231752.this.pendingAudioItem = null;
                            Radio231752.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For dialog 2, each section (artist, album, year, stream, description) shows its heading,
     * divider and text when its field is non-empty, and otherwise sets all three to GONE (8). For
     * dialog 3, it starts the background info fetch for pendingAudioItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && null != this.trackInfoView) {
                TextView titleTextView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.title_text);

                if (null != titleTextView) {
                    String title;

                    // An empty or null title falls back to the track_has_no_title string.
                    title = null != this.trackInfoTitle && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(net.mivorio.dev260045.app795559.R.string.track_has_no_title);
                    titleTextView.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.artist_text);
                if (null != this.trackInfoArtist && this.trackInfoArtist.length() > 0) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(0);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(0);
                    }
                    if (null != artistTextView) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(0);
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(8);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(8);
                    }
                    if (null != artistTextView) {
                        artistTextView.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.album_text);
                if (null != this.trackInfoAlbum && this.trackInfoAlbum.length() > 0) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(0);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(0);
                    }
                    if (null != albumTextView) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(0);
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(8);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(8);
                    }
                    if (null != albumTextView) {
                        albumTextView.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.year_text);
                if (null != this.trackInfoYear && this.trackInfoYear.length() > 0) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(0);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(0);
                    }
                    if (null != yearTextView) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(0);
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(8);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(8);
                    }
                    if (null != yearTextView) {
                        yearTextView.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.shoutcast_text);
                if (null != this.trackInfoShoutcast && this.trackInfoShoutcast.length() > 0) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (null != shoutcastTextView) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(0);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (null != shoutcastTextView) {
                        shoutcastTextView.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.description_text);
                if (null != this.trackInfoDescription && this.trackInfoDescription.length() > 0) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(0);
                    }
                    if (null != descriptionTextView) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.scrollview);
                        if (null != scrollView) {
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // scrolling earlier would have no content height to move within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio231752.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(8);
                    }
                    if (null != descriptionTextView) {
                        descriptionTextView.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingAudioItem;
            if (null != item) {
                // Live streams query stream info unless their uri equals lastBadHtml, in which
                // case empty info is shown immediately without a request.
                if (item.type.isLiveStream()) {
                    if (this.isNewBadHtml(item.uri)) {
                        this.pendingAudioItem = item;
                        Radio231752Closure15 callback = new Radio231752Closure15(this, item);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        this.currentTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                    return;
                }
                this.pendingAudioItem = item;
                Radio231752Closure16 callback = new Radio231752Closure16(this, item);
                // Bundled assets are opened from the playlist folder when one is set, so uri
                // "a.mp3" under folder "f" opens "f/a.mp3". Other items are read by uri through
                // StreamInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask task2 = new AssetInfoTask(callback);
                    this.currentTask = task2;
                    try {
                        String path = item.uri;
                        String folder = this.playlist.folder;
                        if (null != folder && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        AssetFileDescriptor afd = this.getAssets().openFd(path);
                        task2.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTask = null;
                        this.pendingAudioItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio231752Closure17(this, item));
                        }
                    }
                } else {
                    StreamInfoTask task3 = new StreamInfoTask(callback);
                    this.currentTask = task3;
                    task3.execute(new String[]{item.uri});
                }
            } else if (this.handler != null) {
                this.handler.post(new Radio231752Closure18(this));
            }
        }
    }

    /**
     * The menu item id carries the playlist row and the group id selects the action. This screen's
     * own menu uses groups 6 (info), 1, 2 and 3 (ringtone, notification, alarm) and 4 (share);
     * groups 11 to 19 cover download, cancel, play, pause, stop, restart and delete from cache.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        // An id of -1 carries no row, so the item goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                if (null != this.playlist) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (null != audioItem) {
                        audioItem.type.isLiveStream();
                        this.pendingAudioItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            case 1:
                // The ringtone paths first need write-settings access, which is always granted
                // below API 23. Without it, the user is asked to open the system setting, and
                // onActivityResult resumes the request.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (null != this.playlist) {
                        final AudioItem audioItem2 = this.playlist.getItem(itemId);
                        if (null != audioItem2) {
                            // Builds the share text from the row's metadata; the app name fallback
                            // applies when that text is empty.
                            String shareText = this.buildListeningText(audioItem2);
                            if (shareText.length() == 0) {
                                shareText = this.getString(net.mivorio.dev260045.app795559.R.string.listening_to,
                                        AppInfo.getAppName(this, this.accentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, net.mivorio.dev260045.app795559.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app795559.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != shareIntent) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            // Download-and-play: a play intent for this row is wrapped in a PendingIntent and
            // handed to the cache download, to be delivered once the download finishes. The
            // playlist reload intent gets its own request code, so the two PendingIntents are kept
            // apart.
            case 11:
                if (this.playlist != null) {
                    final AudioItem audioItem6 = this.playlist.getItem(itemId);
                    if (audioItem6 != null && audioItem6.isDownloadable() && !audioItem6.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem6.title;
                        final Intent intent = new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", itemId);
                        intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX", Radio231752_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio231752_PlaylistManager.createLoadIntent(this, "Radio231752_playlist.json");
                        PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                        intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                        PendingIntent onComplete = PendingIntent.getService(this, requestCode, intent, 0);
                        if (onComplete != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true starts the cache service, which carries
                            // the same completion intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadWithOptions(audioItem6.uri, false, true, onComplete);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioItem6.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", onComplete);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, net.mivorio.dev260045.app795559.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Download only: same routing as above, but with AUTOPLAY false and no completion
            // intent. Live streams and items that cannot be downloaded are skipped.
            case 12:
                if (this.playlist != null) {
                    final AudioItem audioItem4 = this.playlist.getItem(itemId);
                    if (audioItem4 != null && audioItem4.isDownloadable() && !audioItem4.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem4.uri);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioItem4.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancelling a download needs the bound cache service; without it the request is
                // dropped.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem5 = this.playlist.getItem(itemId);
                    if (audioItem5 != null) {
                        this.audioCacheService.cancelDownload(audioItem5.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both start playback at the chosen row.
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing, so a menu on another row cannot pause unrelated playback.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setCachingEnabled(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setCachingEnabled(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            // Restart resets the service only for the current row of the shared playlist; for any
            // row, a bound cache service also has its saved progress for that url set to 0. The
            // rows are redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean updated = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setCachingEnabled(false);
                        this.audioService.resetPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUrl(itemId), 0);
                        }
                        updated = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getItemUrl(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Delete goes to the bound cache service directly, or otherwise as a DELETE intent
            // that starts it.
            case 19:
                if (this.playlist != null) {
                    final AudioItem audioItem3 = this.playlist.getItem(itemId);
                    if (audioItem3 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.delete(audioItem3.uri);
                        } else {
                            Intent deleteFromCacheIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteFromCacheIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioItem3.uri);
                            this.startService(deleteFromCacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Adds the entries for one row, using the row index as every entry's id. An invalid index
     * yields an empty menu, and the ringtone entry also needs isPhone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int selectedItem) {
        if (null != this.playlist && this.playlist.isValidIndex(selectedItem)) {
            AudioItem audioItem = this.playlist.getItem(selectedItem);
            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, selectedItem, 0, net.mivorio.dev260045.app795559.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(net.mivorio.dev260045.app795559.R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.isPhone()) {
                menu.add(1, selectedItem, 0, net.mivorio.dev260045.app795559.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, selectedItem, 0, net.mivorio.dev260045.app795559.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, selectedItem, 0, net.mivorio.dev260045.app795559.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, selectedItem, 0, net.mivorio.dev260045.app795559.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Saves the list scroll position and playback cursor each time the screen leaves the
     * foreground, so refreshAdapter can return to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Writes the dialog fields and flags that onCreate reads back; the dialog's scroll offset is
     * captured only while the details dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != this.pendingAudioItem) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && null != this.trackInfoView) {
            View scrollViewView = this.trackInfoView.findViewById(net.mivorio.dev260045.app795559.R.id.scrollview);
            if (null != scrollViewView) {
                this.trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * The share item is forced into the toolbar with SHOW_AS_ACTION_ALWAYS (2). The refresh item
     * is kept only when needRefresh is set, and a progress request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(net.mivorio.dev260045.app795559.R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(net.mivorio.dev260045.app795559.R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(2);
                if (null != shareItem) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(net.mivorio.dev260045.app795559.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.mivorio.dev260045.app795559.R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(net.mivorio.dev260045.app795559.R.id.refresh);
            if (this.progressWhenReady) {
                this.updateRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(net.mivorio.dev260045.app795559.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share prefers the service's now-playing text, skipping the no_track placeholder, and appends
     * a shareable uri. Otherwise it uses the current item of the local playlist, and it falls back
     * to the app name when nothing was found.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shows the no_current_track message whenever it is chosen.
            case net.mivorio.dev260045.app795559.R.id.goto_current_track:
                Toast.makeText(this, net.mivorio.dev260045.app795559.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the manager rebuilds the list, so refreshAdapter
            // can restore it afterwards.
            case net.mivorio.dev260045.app795559.R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case net.mivorio.dev260045.app795559.R.id.stop:
                if (null != this.audioService) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case net.mivorio.dev260045.app795559.R.id.repeat_mode_off:
                if (null != this.playlist) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app795559.R.id.repeat_mode_single:
                if (null != this.playlist) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app795559.R.id.repeat_mode_all:
                if (null != this.playlist) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app795559.R.id.shuffle_mode_off:
                this.setPlaylistOrder(Playlist.OrderMode.SEQUENTIAL, null);
                break;
            case net.mivorio.dev260045.app795559.R.id.shuffle_mode_on:
                this.setPlaylistOrder(Playlist.OrderMode.SHUFFLE, null);
                break;
            case net.mivorio.dev260045.app795559.R.id.share:
                String shareText = "";
                if (null != this.audioService && this.audioService.hasTrack()) {
                    String trackName = this.audioService.getNowPlayingText();
                    if (null != trackName && trackName.length() > 0 && !trackName.equals(this.getString(net.mivorio.dev260045.app795559.R.string.no_track))) {
                        shareText = this.getString(net.mivorio.dev260045.app795559.R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (null != currentItem && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (null != this.playlist) {
                    if (this.playlist.getCurrentIndex() != -1) {
                        shareText = this.buildListeningText(this.playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(net.mivorio.dev260045.app795559.R.string.listening_to,
                            AppInfo.getAppName(this, this.accentColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On return to an expandable playlist, the manager's status decides the action: EXPANDED
     * expands again, and SAVED reloads with the 24-hour age limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio231752_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service unless a binding exists or is in flight, and registers each receiver
     * only if it is not already registered. Every step is guarded, so a repeated onStart does not
     * double-register.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app795559.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
            // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not already
            // running.
            this.bindService(intent, this.audioConnection, 1);
        }
        if (null == this.audioServiceReceiver) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (null != this.audioServiceReceiver) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (null == this.setRingtoneReceiver) {
            IntentFilter filter2 = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != this.setRingtoneReceiver) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter2);
            }
        }
        if (null == this.playlistManagerReceiver) {
            IntentFilter filter3 = new IntentFilter("net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != this.playlistManagerReceiver) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter3);
            }
        }
        // Fills the now-playing views from a service reference kept from earlier; a first binding
        // repeats this in onServiceConnected.
        this.updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache pass,
     * unbinds, and unregisters all three receivers. The title view and seek bar are dropped so
     * they are looked up again, and a null title view also makes updateNowPlayingUi rewrite the
     * title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio231752_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (null != this.cacheTask) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (null != this.audioServiceReceiver) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (null != this.setRingtoneReceiver) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (null != this.playlistManagerReceiver) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A running info fetch is cancelled before the screen goes away, so its callback does not try
     * to show dialogs on a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        if (null != this.currentTask) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingAudioItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(net.mivorio.dev260045.app795559.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(net.mivorio.dev260045.app795559.R.string.Radio231752_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        return Radio231752.sharedHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) this.findViewById(net.mivorio.dev260045.app795559.R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        this.setContentView(net.mivorio.dev260045.app795559.R.layout.audio_main);
    }

    /**
     * -1 means the palette gave no highlight, so the control bar background is left as is; the
     * accent, or -1 for the theme colour, always goes on to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(final int highlightColor, final int accentColor) {
        if (-1 != highlightColor) {
            this.toolbarColor = highlightColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(net.mivorio.dev260045.app795559.R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Works out the foreground colour: the swatch when one is given, otherwise the text colour of
     * the toolbar theme, keeping the previous value if the theme attribute does not resolve. That
     * colour is applied to the play, pause and stop icons with SRC_IN, which recolours their
     * opaque pixels, and to the title and time texts.
     */
    private void applyToolbarColors(final int swatchColor) {
        if (swatchColor == -1) {
            int attr = ThemeUtils.resolveThemeAttr(this, net.mivorio.dev260045.app795559.R.attr.toolbar_theme);
            if (attr != 0) {
                Context theme = ThemeUtils.getThemedContext(this, attr);
                this.currentColor = ThemeUtils.getTextColor(theme);
            }
        } else {
            this.currentColor = swatchColor;
        }
        this.resolvedColor = this.currentColor;
        int attr = ThemeUtils.resolveThemeAttr(this, net.mivorio.dev260045.app795559.R.attr.toolbar_theme);
        if (attr != 0) {
            Context theme = ThemeUtils.getThemedContext(this, attr);
            this.resolvedColor = ThemeUtils.getTintColor(theme, this.currentColor);
        }
        ImageView playView = (ImageView) this.findViewById(net.mivorio.dev260045.app795559.R.id.play);
        if (null != playView) {
            playView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(net.mivorio.dev260045.app795559.R.id.pause);
        if (null != pauseView) {
            pauseView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(net.mivorio.dev260045.app795559.R.id.track_title);
        if (null != titleView) {
            titleView.setTextColor(this.currentColor);
        }
        TextView timeView = (TextView) this.findViewById(net.mivorio.dev260045.app795559.R.id.time_current);
        if (null != timeView) {
            timeView.setTextColor(this.currentColor);
        }
        ImageView stopView = (ImageView) this.findViewById(net.mivorio.dev260045.app795559.R.id.stop);
        if (null != stopView) {
            stopView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to both the local and the service playlist, which may be the same object,
     * then stores it under "PLAYLIST_MODE" with a synchronous commit. A toast appears only for a
     * non-empty message.
     */
    private void setPlaylistOrder(final Playlist.OrderMode orderMode, final String message) {
        if (null != this.playlist) {
            this.playlist.orderMode = orderMode;
        }
        Playlist servicePlaylist = null;

        if (null != this.audioService) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.orderMode = orderMode;
        }
        SharedPreferences prefs = this.getPlaylistPreferences();

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString("PLAYLIST_MODE", orderMode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sends the repeat mode to the service and the local playlist, then stores its name under
     * "REPEAT_MODE" in the same preference file used by setPlaylistOrder.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (null != this.audioService) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (null != this.playlist) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = this.getPlaylistPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The text is stored before the view lookup, so statusText stays current even when the view
     * does not exist yet.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (null == this.trackTitleView) {
            this.trackTitleView = (TextView) this.findViewById(net.mivorio.dev260045.app795559.R.id.track_title);
        }
        if (null != this.trackTitleView) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTimeText(final String time) {
        if (null == this.timeCurrentView) {
            this.timeCurrentView = (TextView) this.findViewById(net.mivorio.dev260045.app795559.R.id.time_current);
        }
        if (null != this.timeCurrentView) {
            this.timeCurrentView.setText(time);
        }
    }

    /**
     * Accepts ringtone codes 1, 2 and 4 only; any other value throws IllegalArgumentException, so
     * callers must convert the menu group 3 into 4 first.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case 1: nameId = net.mivorio.dev260045.app795559.R.string.ringtone; break;
            case 2: nameId = net.mivorio.dev260045.app795559.R.string.notification_sound; break;
            case 4: nameId = net.mivorio.dev260045.app795559.R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(nameId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts a template playlist built from this screen's folder and modes into the manager's static
     * slot before the EXPAND intent starts, passing the four resource array ids and the file name.
     * SAVE_AFTER_EXPANDING asks the manager to store the result, which arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio231752_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio231752/radio_playlist_795559_260045_231752";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.orderMode = this.getPlaylistOrderOrDefault();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio231752_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID",
                net.mivorio.dev260045.app795559.R.array.Radio231752_track_files);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID",
                net.mivorio.dev260045.app795559.R.array.Radio231752_track_titles);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                net.mivorio.dev260045.app795559.R.array.Radio231752_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                net.mivorio.dev260045.app795559.R.array.Radio231752_track_types);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231752_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshMenu();
    }

    /**
     * The same preference file holds the order and repeat mode written by setPlaylistOrder and
     * setRepeatMode.
     */
    private SharedPreferences getPlaylistPreferences() {
        return this.getSharedPreferences("net.mivorio.dev260045.app795559.AudioActivity", 0);
    }

    private Playlist.OrderMode getPlaylistOrderOrDefault() {
        Playlist.OrderMode mode = Playlist.OrderMode.SEQUENTIAL;
        if (null == mode) {
            if (null != this.playlist) {
                return this.playlist.orderMode;
            }
            if (null != this.audioService) {
                return this.audioService.getOrderMode();
            }
            mode = Playlist.OrderMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing maxAgeMillis as the freshness
     * limit. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second triggers
     * an expansion.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.action.LOAD",
                null, this, Radio231752_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231752_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.action.SAVE",
                null, this, Radio231752_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231752_playlist.json");
        Radio231752_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's playback state name and current index, in this screen's private preferences.
     */
    private void savePlaylistState() {
        if (null != this.layoutManager) {
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == firstVisibleIndex) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);

            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();

                if (null != editor) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (null != this.playlist) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks the storage permission before handing the job to setRingtone. The permission request
     * code is the menu's ringtone code 1 to 3, so onRequestPermissionsResult knows which action to
     * finish. With permission already granted, code 3 becomes ringtone type 4, and the pending
     * fields are cleared.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                final String message = this.getString(net.mivorio.dev260045.app795559.R.string.file_save_permission_request);
                this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            // -2 is the negative button: the request is abandoned. -1 is the
                            // positive button: the system permission prompt is shown.
                            case -2:
                                Radio231752.this.pendingRingtoneType = -1;
                                Radio231752.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio231752.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio231752.this.pendingRingtoneType);
                                return;
                            default:
                                Radio231752.this.pendingRingtoneType = -1;
                                Radio231752.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Radio231752.this.pendingRingtoneType = -1;
                        Radio231752.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    this.setRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Needs mounted external storage, a valid row and a non-stream item, and a phone for ringtone
     * type 1. It then starts SetRingtoneService with the item, the playlist folder and the type.
     * Each failed check shows its own error toast.
     */
    private void setRingtone(final int selectedIndex, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (null != this.playlist) {
                AudioItem selectedItem = null;
                if (this.playlist.isValidIndex(selectedIndex)) {
                    selectedItem = this.playlist.getItem(selectedIndex);
                }
                if (null != selectedItem) {
                    if (selectedItem.type.isLiveStream()) {
                        final String typeName = this.getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, this.getString(net.mivorio.dev260045.app795559.R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!this.isPhone() && ringtoneType == 1) {
                        Toast.makeText(this, net.mivorio.dev260045.app795559.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app795559.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, net.mivorio.dev260045.app795559.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String typeName = this.getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, this.getString(net.mivorio.dev260045.app795559.R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True whenever the service holds a playlist equal to this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlaylistPlaying() {
        return null != this.audioService && null != this.playlist && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony service is treated as a phone; only PHONE_TYPE_NONE (0) counts as no
     * phone.
     */
    private boolean isPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return null == telephonyManager || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Opens the system write-settings page for this package. The result comes back with request
     * code 50, and onActivityResult retries the pending request only if access was then granted.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        final String message = this.getString(net.mivorio.dev260045.app795559.R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case -2:
                        Radio231752.this.pendingRingtoneType = -1;
                        Radio231752.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
                        Radio231752.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio231752.this.pendingRingtoneType = -1;
                        Radio231752.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Radio231752.this.pendingRingtoneType = -1;
                Radio231752.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so quick successive messages replace the text instead of queueing
     * several toasts.
     */
    private void showToast(final String message) {
        if (null != message && message.length() > 0) {
            if (null == this.toast) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != this.toast) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code in which.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A retry needs both pending values still set; if access is still missing, the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 become ringtone types 1, 2 and 4. An empty grantResults array,
     * given when the prompt was interrupted, does nothing. The pending values are cleared on every
     * path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    if (grantResults[0] == 0) {
                        this.setRingtone(this.pendingTrackIndex, 1);
                    }
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    if (grantResults[0] == 0) {
                        this.setRingtone(this.pendingTrackIndex, 2);
                    }
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    if (grantResults[0] == 0) {
                        this.setRingtone(this.pendingTrackIndex, 4);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returns true for any non-null uri other than lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(final String html) {
        return null != html && !html.equals(this.lastBadHtml);
    }

    /**
     * Runs on the handler, so a background task callback still opens dialogs on the main thread.
     * The progress dialog is removed and the fields are filled before the flag is set and dialog 2
     * is shown, because onPrepareDialog writes the fields only while showingTrackInfo is true.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.currentTask = null;
        this.pendingAudioItem = null;
        if (null != this.handler) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio231752.this.removeDialog(3);
                    Radio231752.access$2500(Radio231752.this, item, info);
                    Radio231752.this.trackInfoScrollY = 0;
                    Radio231752.this.showingTrackInfo = true;
                    Radio231752.this.showDialog(2);
                    Radio231752.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Before the menu exists, it only
     * sets progressWhenReady so onCreateOptionsMenu can do it later.
     */
    private void updateRefreshMenu() {
        if (null != this.refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and clears the deferred request, so a recreated menu does not
     * show progress again.
     */
    private void stopRefreshProgress() {
        if (null != this.refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when requested and the service is
     * playing this screen's playlist.
     */
    private void updatePlayPauseButtons(final boolean showPauseButton) {
        boolean showPause = showPauseButton && this.isPlaylistPlaying();
        if (null == this.playButton) {
            this.playButton = (ImageButton) this.findViewById(net.mivorio.dev260045.app795559.R.id.play);
        }
        if (null != this.playButton) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (null == this.pauseButton) {
            this.pauseButton = (ImageButton) this.findViewById(net.mivorio.dev260045.app795559.R.id.pause);
        }
        if (null != this.pauseButton) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Moves the local cursor, then, if the adapter has an item at that row and the service is
     * bound, hands the playlist over and sends a play intent for the row. The title view is
     * dropped so updateNowPlayingUi rewrites the title. If the binding was lost, the same intent
     * is used to bind again.
     */
    private void playTrack(final int itemIndex) {
        if (null != this.playlist) {
            this.playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (null != recyclerViewAdapter) {
            audioItem = (AudioItem) recyclerViewAdapter.getItem(itemIndex);
        }
        if (null != audioItem && null != this.audioService) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setCachingEnabled(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", itemIndex);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, 1);
            } else {
                this.updateNowPlayingUi();
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise repoints it, then scrolls to the saved row.
     * With both a playlist and a service, it auto-plays if the service is stopped, or paused on a
     * different playlist (&& binds tighter than ||).
     */
    private void refreshAdapter() {
        if (null == this.recyclerView) {
            return;
        }
        if (null == this.recyclerView.getAdapter()) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    net.mivorio.dev260045.app795559.R.layout.audio_list_row_radio231752));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = this.getPreferences(0);
        if (null != preferences) {
            int itemIndex = preferences.getInt("listIndex", 0);
            if (null != this.layoutManager) {
                this.layoutManager.scrollToPosition(itemIndex);
            }
        }
        if (null == this.playlist || null == this.audioService) {
            return;
        }
        // The requested track is cleared even when the check fails. For example, with
        // autoPlayTrack 2 and the service paused on this same playlist, nothing plays and the
        // request is still dropped.
        if (this.autoPlayTrack >= 0) {
            boolean matchesService = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !matchesService) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            if (!this.autoPlayPending) {
                return;
            }
            boolean matchesService = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !matchesService) {
                this.playTrack(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * Only a service playing this screen's playlist updates the views. The title is set only when
     * the title view is not cached, and the progress timer starts only while playing.
     */
    private void updateNowPlayingUi() {
        if (null != this.audioService && this.isPlaylistPlaying()) {
            if (this.audioService.hasTrack()) {
                if (null == this.trackTitleView) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int progress = this.audioService.getPosition();
                if (-1 != progress) {
                    String timeString = TimeFormat.format(progress);
                    this.setTimeText(timeString);
                } else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && null != this.timeCurrentView) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this screen's playlist, so another
     * screen's playback does not change these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio231752.this.isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the STATE extra must
                // hold an exact PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the title, switches to the pause button, stops the blink and
                    // resets progress. Stopped resets progress and clears the title unless it is
                    // the no_track placeholder. Playing restarts the progress updates, and Paused
                    // starts the blink.
                    case Preparing:
                        if (null != Radio231752.this.audioService) {
                            Radio231752.this.setTrackTitle(Radio231752.this.audioService.getNowPlayingText());
                        }
                        Radio231752.this.updatePlayPauseButtons(true);
                        Radio231752.access$6100(Radio231752.this);
                        if (null != Radio231752.this.seekBar) {
                            Radio231752.this.seekBar.setProgress(0);
                        }
                        Radio231752.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio231752.access$6300(Radio231752.this);
                        Radio231752.this.updatePlayPauseButtons(false);
                        Radio231752.access$6100(Radio231752.this);
                        if (null != Radio231752.this.statusText) {
                            if (!Radio231752.this.statusText.equals(Radio231752.this.getString(net.mivorio.dev260045.app795559.R.string.no_track))) {
                                Radio231752.this.setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        Radio231752.this.updateNowPlayingUi();
                        Radio231752.this.updatePlayPauseButtons(true);
                        Radio231752.access$6100(Radio231752.this);
                        break;
                    case Paused:
                        Radio231752.this.updatePlayPauseButtons(false);
                        Radio231752.access$6600(Radio231752.this);
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change, so the row showing the current
                // track updates with it.
                RecyclerView.Adapter adapter = Radio231752.this.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != Radio231752.this.seekBar) {
                    // A missing seek position counts as 0.
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    Radio231752.this.seekBar.setProgress(position);
                    final String positionText = TimeFormat.format(position);
                    Radio231752.this.setTimeText(positionText);
                } else {
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    final String positionText = TimeFormat.format(position);
                    Radio231752.this.setTimeText(positionText);
                }
            } else if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track placeholder. While the service is
                // stopped, a new text is blanked unless the placeholder is already showing.
                if (null == text || text.length() == 0) {
                    text = Radio231752.this.getString(net.mivorio.dev260045.app795559.R.string.no_track);
                } else if (null != Radio231752.this.audioService && Radio231752.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && null != Radio231752.this.statusText && !Radio231752.this.statusText.equals(Radio231752.this.getString(net.mivorio.dev260045.app795559.R.string.no_track))) {
                    text = "";
                }
                Radio231752.this.setTrackTitle(text);
            } else if (!"net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action)) {
                final String msg = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
                if (null != msg) {
                    Radio231752.this.setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app795559.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the manager's results. A loaded or expanded playlist replaces the local one, with
     * repeat reset to OFF and the default order, and is reconciled with the service. A list that
     * could not be loaded starts an expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old list: true when the service has no playlist or holds one equal to it.
                boolean playingPlaylist = null != Radio231752.this.audioService
                        && (null == Radio231752.this.audioService.getPlaylist() || Radio231752.this.audioService.getPlaylist().isSameAs(Radio231752.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = Radio231752.this.getPlaylistOrderOrDefault();
                Playlist loadedPlaylist = Radio231752_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    Radio231752.this.playlist = loadedPlaylist;
                    Radio231752.this.playlist.repeatMode = repeatMode;
                    Radio231752.this.playlist.orderMode = orderMode;
                    Radio231752.access$3200(Radio231752.this, Radio231752.this.playlist);
                    Radio231752.this.refreshAdapter();
                    // The loaded list is saved again right away, and the service gets it again
                    // when it was playing the old list.
                    Radio231752.this.savePlaylist();
                    if (playingPlaylist) {
                        Radio231752.this.audioService.setPlaylist(Radio231752.this.playlist);
                        Radio231752.this.audioService.playerType = 3;
                    }
                    Radio231752.this.updateNowPlayingUi();
                    if (null != Radio231752.this.audioService && Radio231752.this.isPlaylistPlaying()
                            && Radio231752.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio231752.access$6600(Radio231752.this);
                    }
                }
            } else if ("net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list means the playlist is rebuilt from resources through the
                // manager.
                Radio231752.this.expandPlaylist();
            } else if ("net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = null != Radio231752.this.audioService
                        && (null == Radio231752.this.audioService.getPlaylist() || Radio231752.this.audioService.getPlaylist().isSameAs(Radio231752.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = Radio231752.this.getPlaylistOrderOrDefault();
                Playlist loadedPlaylist = Radio231752_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    Radio231752.this.playlist = loadedPlaylist;
                    Radio231752.this.playlist.repeatMode = repeatMode;
                    Radio231752.this.playlist.orderMode = orderMode;
                    Radio231752.access$3200(Radio231752.this, Radio231752.this.playlist);
                    // No save here: expandPlaylist already asked the manager to save after
                    // expanding.
                    Radio231752.this.refreshAdapter();
                    if (playingPlaylist) {
                        Radio231752.this.audioService.setPlaylist(Radio231752.this.playlist);
                        Radio231752.this.audioService.playerType = 3;
                    }
                }
                Radio231752.this.stopRefreshProgress();
            } else if (!"net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app795559.Radio231752.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs handling, because it leaves the refresh progress
                // running; other error statuses are ignored.
                final String statusStr = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio231752.this.stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings cache records in line with what is on disk and with the service's playback. It
     * reports whether anything changed, so the rows are redrawn only then. The radio field has no
     * constructor and must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio231752 radio;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean modified = false;
            if (null != this.radio.playlist && null != this.radio.audioCacheService) {
                final boolean storageAvailable = FileUtils.isExternalStorageAvailable();
                final boolean storageWriteable = FileUtils.isExternalStorageWritable();
                if (null != this.radio.audioService) {
                    final boolean servicePlayingPlaylist = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    // When the service plays another list, the empty item is compared against
                    // instead, so no row counts as current.
                    final AudioItem currentlyPlaying = servicePlayingPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    for (int count = this.radio.playlist.size(), i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = this.radio.playlist.getItem(i);
                        if (null != item) {
                            final String url = item.uri;
                            final boolean currentItem = item.isSameAs(currentlyPlaying);
                            if (this.radio.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = this.radio.audioCacheService.getItem(url);
                                // For example, an item marked cached whose file was deleted has
                                // its flag cleared and sets modified. A DOWNLOADED item that is
                                // not flagged gets flagged if its file exists, and is otherwise
                                // reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && Radio231752.access$2700(this.radio, cacheItem.fileName))) {
                                        this.radio.audioCacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && Radio231752.access$2700(this.radio, cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only on writable storage, and only
                                // if they are downloadable files rather than streams. PLAYING or
                                // STREAMING records for anything other than the service's current
                                // item are set to STOPPED.
                                if (storageWriteable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!servicePlayingPlaylist || !currentItem)) {
                                    this.radio.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (servicePlayingPlaylist && currentItem) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.radio.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the disk checks run; queue and play
                    // states are left as they are.
                    for (int count2 = this.radio.playlist.size(), i = 0; i < count2 && !isCancelled(); ++i) {
                        final AudioItem item = this.radio.playlist.getItem(i);
                        if (null != item) {
                            final String url = item.uri;
                            if (this.radio.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = this.radio.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && Radio231752.access$2700(this.radio, cacheItem.fileName))) {
                                        this.radio.audioCacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && Radio231752.access$2700(this.radio, cacheItem.fileName)) {
                                        this.radio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean value = (Boolean) result;

            // A cancelled pass, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && value && null != this.radio.recyclerView) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
