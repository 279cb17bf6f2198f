/*
 * Lists a bundled radio playlist in a RecyclerView, binds to AudioService and steers playback
 * through action intents. The list comes either straight from resource arrays or from
 * Radio231759_PlaylistManager, which takes LOAD, EXPAND and SAVE intents, hands lists over through
 * a static slot and replies with local broadcasts. AudioServiceReceiver maps service broadcasts
 * onto the buttons, title and time, but only while the service holds this playlist. Context menus
 * start a track-info flow (dialog 3, a background task, then dialog 2), sharing, cache actions and
 * a permission-gated ringtone flow. onStart binds and registers receivers; onStop saves, unbinds
 * and unregisters them.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. Row taps therefore arrive in onItemClick, and long-press menus are built
 * in onCreateItemContextMenu.
 */
public class Radio231759
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance. isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ParentChecker theParentChecker = new MivorioActivity.ParentChecker();
    /*package*/ int accentColor;
    private int toolbarColor;
    /**
     * Context-menu group of a pending set-as-sound request (1 ringtone, 2 notification, 3 alarm).
     * It is kept across the write-settings screen and the storage-permission prompt; -1 means
     * nothing is pending.
     */
    private int pendingRequestCode;
    /**
     * Playlist index that the pending request applies to. It is reset to -1 together with
     * pendingRequestCode whenever the request finishes, is declined or is cancelled.
     */
    private int pendingRequestArg;
    /**
     * Last text written to the title view. It is saved under "StatusText" and compared with the
     * no_track string when playback stops.
     */
    private String statusText;
    /**
     * Bound playback service, set in audioConnection.onServiceConnected and nulled in onDestroy.
     * Most controls do nothing while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection. The context-menu cache actions call it directly when it is present
     * and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Running cache reconciliation task; onStop cancels it with interruption.
     */
    private PlaybackCacheTask cacheTask;
    private CacheConnectionHolder cacheHelper;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's scroll view. onSaveInstanceState captures it
     * while the dialog shows, and onPrepareDialog reapplies it.
     */
    int trackInfoScrollY;
    /**
     * Title text for dialog 2. This field and the five strings after it hold the dialog's contents
     * and are saved in the bundle, so the dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Stream statistics block built by showTrackInfo, one value per line; an empty value hides
     * that dialog row.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is non-null from the choice of the track-info menu
     * entry until the fetch ends, and it is saved as "GettingTrackInfo" so onCreate can tell that
     * a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Background metadata task running for pendingTrackItem. It is cancelled when the progress
     * dialog is cancelled or when the activity is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri that isNewBadHtml compares against before a live-stream metadata fetch. It is restored
     * from the bundle and saved back to it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager. It chooses the load
     * path in onCreate and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the playlist and the bound service both exist. autoPlayTrack
     * takes precedence over it wherever both are checked.
     */
    private boolean autoPlayPending;
    private boolean retainedForConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, held only while the menu contains one, so that showRefreshAction and
     * hideRefreshAction can expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Colour applied to the control icons and texts. It holds a fixed initial value until
     * applyToolbarTheme assigns one.
     */
    private int contextColor;
    private int toolbarTint;
    /**
     * Records that refresh progress was requested before the menu existed. onCreateOptionsMenu
     * replays the request, and the bundle preserves the flag across recreation.
     */
    private boolean progressWanted;
    /**
     * Whether the refresh menu item stays in the menu; it is true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while track-info dialog 2 is meant to be visible; its OK and cancel handlers clear it.
     * On recreation, a true value makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlayerType playerType;
    private Toast toast;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True from onServiceConnected until onStop unbinds. serviceBinding marks a bind call that is
     * still waiting for its connection, so onStart does not bind twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheConnected;
    /**
     * Feature switches for the context menu and its handlers. The constructor turns only sharing
     * on, and nothing in this class changes them afterwards.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Decides whether the share action is placed in the options menu or removed from it.
     */
    private boolean shareMenuShown;
    /**
     * Phase of the paused-time blink: true means the next tick shows the time view, false means it
     * hides it.
     */
    private boolean timeBlinkVisible;
    /**
     * Created with the activity, so it posts to the thread that constructs the activity.
     * showTrackInfo and onPrepareDialog post their UI work through it.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It goes
     * back to -1 once setupAdapter or the service connection has acted on it.
     */
    private int autoPlayTrack;

    /**
     * Sets the sentinel values the rest of the class tests: -1 for colours and pending requests,
     * STREAM as the player type, nothing bound, and only sharing enabled.
     */
    public Radio231759() {
        accentColor = -1;
        pendingRequestCode = -1;
        pendingRequestArg = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        contextColor = -536870913;
        toolbarTint = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareMenuShown = true;
        timeBlinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
    }

    // Accessor for callers outside this class.
    static void access$3100(Radio231759 radio, AudioItem item, TrackInfo2 trackInfo) {
        // Forwards to showTrackInfo, which clears the fetch state and posts the dialog work to
        // handler.
        radio.showTrackInfo(item, trackInfo);
    }

    static int access$5000(Radio231759 radio) {
        // Resets the remembered dialog scroll offset and returns that zero to the caller.
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem access$5300(Radio231759 radio) {
        // Drops the item whose metadata is being fetched and returns null.
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask access$5500(Radio231759 radio) {
        // Forgets the running metadata task without cancelling it and returns null.
        radio.metadataTask = null;
        return null;
    }

    /**
     * Builds the share sentence for an item: the title followed by a bracketed list of details,
     * plus the uri when hasShareableUri() allows it, all wrapped in the listening_to format. A
     * null item yields the format with an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String t = item.title;
            // Without a title, the uri alone is used, and both the details and the shareable check
            // are skipped. With neither a title nor a uri, the argument stays empty.
            if (t == null || t.length() <= 0) {
                t = item.uri;
                if (t != null && t.length() > 0) {
                    result = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean have_artist = (artist != null && artist.length() > 0);
                boolean have_album = (album != null && album.length() > 0);
                boolean have_year = (year != null && year.length() > 0);
                // Joins only the non-empty parts, in artist, album, year order. For title "Song",
                // no artist, album "Live" and year "1999", the result is "Song (Live, 1999)". With
                // only artist "A", it is "Song (A)".
                if (have_artist || have_album || have_year) {
                    t = t + " (";
                    if (have_artist) {
                        t = t + artist;
                        if (have_album) {
                            t = t + ", " + album;
                        }
                        if (have_year) {
                            t = t + ", " + year;
                        }
                    }
                    else if (have_album) {
                        t = t + album;
                        if (have_year) {
                            t = t + ", " + year;
                        }
                    }
                    else if (have_year) {
                        t = t + year;
                    }
                    t = t + ")";
                }
                result = t;
                // The uri follows the text after one space, e.g. "Song (A)", a space, then the
                // uri. An empty text gets no leading space.
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result = result + " ";
                    }
                    result = result + item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, result);
    }
    
    /**
     * Maps a sound type code to its display label: 1 is ringtone, 2 notification sound, 4 alarm
     * sound. These are the same codes sent to SetRingtoneService. Any other value throws
     * IllegalArgumentException, so menu group 3 must be turned into 4 before it reaches this
     * method.
     */
    private String getSoundTypeName(int n) {
        int n2;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                n2 = R.string.ringtone;
                break;
            }
            case 2: {
                n2 = R.string.notification_sound;
                break;
            }
            case 4: {
                n2 = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(n2);
    }
    
    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing l as the
     * millisecond max-age extra. onCreate passes one day (86400000) or 0. The outcome comes back
     * to PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231759.PlaylistManager.action.LOAD", null, this, Radio231759_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231759_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        this.startService(intent);
    }
    
    /**
     * Storage step of the set-as-sound flow, for menu group n and playlist index n2. The pair is
     * stored first so it survives the asynchronous paths. A non-zero checkSelfPermission result
     * means WRITE_EXTERNAL_STORAGE is not granted. In that case the code either explains the
     * request in a dialog or requests the permission at once with n as the request code, and
     * onRequestPermissionsResult finishes the job. When the permission is granted, the sound is
     * set immediately and the pair is cleared.
     */
    private void requestRingtonePermission(int n, int n2) {
        this.pendingRequestCode = n;
        this.pendingRequestArg = n2;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int n) {
                        // -1 is the positive button and -2 the negative one. Only OK keeps the
                        // pending pair alive for the permission result; every other outcome clears
                        // it.
                        switch (n) {
                            case -1: {
                                ActivityCompat.requestPermissions(Radio231759.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio231759.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Radio231759.this.pendingRequestCode = -1;
                                Radio231759.this.pendingRequestArg = -1;
                                return;
                            }
                            case -2:
                        }
                        Radio231759.this.pendingRequestCode = -1;
                        Radio231759.this.pendingRequestArg = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio231759.this.pendingRequestCode = -1;
                        Radio231759.this.pendingRequestArg = -1;
                    }
                });
                return;
            }
            // The request code equals the menu group, so onRequestPermissionsResult can pick the
            // sound type. The pending pair stays set for that callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, n);
            return;
        }
        // Menu groups map to sound types: 1 to 1, 2 to 2, and 3 (alarm) to 4.
        switch (n) {
            case 2: {
                this.setAsSound(n2, 2);
                break;
            }
            case 1: {
                this.setAsSound(n2, 1);
                break;
            }
            case 3: {
                this.setAsSound(n2, 4);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }
    
    /**
     * One listener serves both buttons, so it must branch on its which value. Dismissing the
     * dialog with back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String string, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Ends a metadata fetch. The task and the pending item are cleared at once, then the dialog
     * work is posted to handler. The posted block closes progress dialog 3, fills the dialog
     * fields, sets showingTrackInfo, resets the scroll to the top and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo2) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio231759.this.removeDialog(3);
                    String string;
                    // A null result, or the TrackInfo2.empty() object (compared by reference),
                    // leaves only the item's title and no statistics row.
                    if (trackInfo2 == null || trackInfo2 == TrackInfo2.empty()) {
                        Radio231759.this.trackInfoTitle = audioItem.title;
                        string = "";
                    }
                    else {
                        // Set our localized stuff.
                        String property = System.getProperty("line.separator");
                        // When there is a song title, the dialog title becomes the item title, a
                        // blank line, then the song, e.g. "Station", two separators, "Song".
                        if (trackInfo2.getSongTitle().length() > 0) {
                            Radio231759.this.trackInfoTitle = audioItem.title + property + property + trackInfo2.getSongTitle();
                        }
                        else {
                            Radio231759.this.trackInfoTitle = audioItem.title;
                        }
                        // Stacks five lines joined by the platform line separator: online or
                        // offline status, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        string = Radio231759.this.getString((trackInfo2.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Radio231759.this.getString(R.string.metadata_current_listeners, new Object[] { trackInfo2.currentListeners, trackInfo2.uniqueListeners }) + property + Radio231759.this.getString(R.string.metadata_peak_listeners, new Object[] { trackInfo2.peakListeners }) + property + Radio231759.this.getString(R.string.metadata_max_listeners, new Object[] { trackInfo2.maxListeners }) + property + Radio231759.this.getString(R.string.metadata_bitrate, new Object[] { trackInfo2.bitrate });
                    }
                    Radio231759.this.trackInfoShoutcast = string;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // every dialog built here.
                    Radio231759.this.trackInfoArtist = "";
                    Radio231759.this.trackInfoAlbum = "";
                    Radio231759.this.trackInfoYear = "";
                    Radio231759.this.trackInfoDescription = audioItem.description;
                    Radio231759.this.trackInfoScrollY = 0;
                    Radio231759.this.showingTrackInfo = true;
                    Radio231759.this.showDialog(2);
                    Radio231759.this.isNewBadHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * Applies the order mode to this playlist and to the service's playlist, which may be a
     * separate object. It then commits the mode as "PLAYLIST_MODE" and toasts the message if one
     * is given; the options menu passes null for a silent change.
     */
    private void setShuffleMode(Playlist.OrderMode orderMode, String string) {
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.orderMode = orderMode;
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.orderMode = orderMode;
        }
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", orderMode.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            this.showToast(string);
        }
    }
    
    /**
     * Same pattern for repeat: the service gets the mode through setRepeatMode, the local list
     * gets it directly, and the name is committed under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String string) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (string != null && string.length() > 0) {
            this.showToast(string);
        }
    }
    
    /**
     * Requests the system Write Settings permission.
     */
    private void requestWriteSettingsPermission(int n, int n2) {
        // First step on devices where canWriteSettings() is false. It keeps the pending pair and,
        // on OK, opens the system write-settings screen for this package with request code 50,
        // which onActivityResult picks up to continue the flow.
        this.pendingRequestCode = n;
        this.pendingRequestArg = n2;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int n) {
                // Only OK (-1) leaves the pending pair set for the return trip; cancel or any
                // other button clears it.
                switch (n) {
                    default: {
                        Radio231759.this.pendingRequestCode = -1;
                        Radio231759.this.pendingRequestArg = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
                        Radio231759.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                }
                Radio231759.this.pendingRequestCode = -1;
                Radio231759.this.pendingRequestArg = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio231759.this.pendingRequestCode = -1;
                Radio231759.this.pendingRequestArg = -1;
            }
        });
    }
    
    /**
     * Reuses one Toast, so a new message replaces the text of the previous one instead of queueing
     * behind it. Duration 0 is the short length. Null or empty text shows nothing.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(string);
                this.toast.show();
            }
        }
    }
    
    /**
     * Chooses the control colour and applies it with SRC_IN to the play, pause and stop icons, and
     * as the text colour of the title and time. n == -1 means derive the colour from the text
     * colour of the toolbar_theme attribute; if that attribute resolves to 0, the previous
     * contextColor is kept. toolbarTint is then recomputed from contextColor through the same
     * theme.
     */
    private void applyToolbarTheme(int n) {
        if (n == -1) {
            n = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (n != 0) {
                n = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, n));
                this.contextColor = n;
            }
        }
        else {
            this.contextColor = n;
        }

        this.toolbarTint = this.contextColor;
        n = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (n != 0) {
            this.toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, n), this.contextColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.contextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.contextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.contextColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.contextColor);
        }

        imageView = (ImageView)this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.contextColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Final step of set-as-sound for index n and type n2 (1, 2 or 4). Checks run in order:
     * external storage mounted, playlist present, index valid, item not a live stream, and for
     * ringtones a phone radio. Each failure shows a long toast and stops. On success,
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int n, int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(n)) {
                    audioItem = this.playlist.getItem(n);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(n2)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only ringtones need telephony; notification and alarm sounds pass this check on
                // devices without a phone.
                if (!this.hasPhoneService() && 1 == n2) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", n2);
                this.startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(n2)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks the time view up once and caches it. Unlike trackTitleView and seekBar, onStop does
     * not clear this cache.
     */
    private void setTimeText(String string) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(string);
        }
    }
    
    /**
     * Starts track n on the service with this playlist. The index is set locally first, and the
     * item is read through the adapter, so nothing plays if the adapter is missing or has no item
     * at n. Before the PLAY intent with TRACK_INDEX is sent, the service gets the playlist, player
     * type 3 and caching off. If the service is not bound yet, it is bound with the same intent
     * and onServiceConnected refreshes the UI; otherwise the UI is refreshed here.
     */
    private void playTrack(int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem)playlistAdapter.getItem(n);
        }
        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setCachingEnabled(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", n);
                this.startService(intent);
                // updatePlaybackUi writes the title only when this cached view is null. Dropping
                // the view here makes the next refresh show the new track's title.
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(intent, this.audioConnection, 1);
                }
                else {
                    this.updatePlaybackUi();
                }
            }
        }
    }
    
    /**
     * Also records the text in statusText, which is saved with the instance state and checked when
     * playback stops.
     */
    private void setTrackTitle(String string) {
        this.statusText = string;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(string);
        }
    }
    
    /**
     * True when the bound service holds a list that isSameAs this one, whatever its play state.
     * Broadcasts and UI refreshes are ignored while this is false.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Phone type 0 means no telephony radio. A missing TelephonyManager is treated as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Preferences holding the playlist and repeat modes.
     */
    private SharedPreferences getPrefs() {
        // Mode 0 is private. This named file holds the order and repeat modes, while
        // getPreferences(0) holds the per-activity list position and playback state.
        return this.getSharedPreferences("net.mivorio.dev260045.app795559.AudioActivity", 0);
    }
    
    private Playlist.OrderMode getPlaylistMode() {
        Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
        if (orderMode == null) {
            if (this.playlist != null) {
                orderMode = this.playlist.orderMode;
            }
            else if (this.audioService != null) {
                orderMode = this.audioService.getOrderMode();
            }
            else {
                orderMode = Playlist.OrderMode.SEQUENTIAL;
            }
        }
        return orderMode;
    }
    
    /**
     * Lowercases the activity type and appends a suffix, giving "radio_event".
     */
    private static String sendAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * Saves the scroll position and the playback state in the activity's own preferences. Nothing
     * is saved before the layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // Try to remember the first fully visible item.
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, e.g. for an empty list, and position 0
            // is saved instead. setupAdapter reads the entry back as "listIndex".
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        // The playback state name and the current index are stored only when a
                        // playlist exists. commit writes synchronously, before onPause returns.
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    private boolean canWriteSettings() {
        // Below API 23 the permission is granted at install time; from 23 on, the user must allow
        // it on the system screen.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    /**
     * Rebuilds the list from resources through the playlist manager. An expander with the folder,
     * automatic expansion, the current order, repeat off and this class as owner is published as
     * the manager's current playlist. An EXPAND intent then names the four resource arrays and the
     * JSON file and asks for a save afterwards. PLAYLIST_EXPANDED later reaches
     * PlaylistManagerReceiver, which installs the list and hides the progress started here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231759.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio231759_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Radio231759/radio_playlist_795559_260045_231759";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.orderMode = this.getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        // The expander passes through this static slot, which must be set before startService is
        // called.
        Radio231759_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231759_track_files);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231759_track_titles);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231759_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231759_track_types);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231759_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }
    
    /**
     * Attaches the playlist to the RecyclerView, creating the adapter the first time and swapping
     * its playlist on later calls, then scrolls to the saved "listIndex". When both a playlist and
     * a bound service exist, it also carries out any requested auto-play.
     */
    private void setupAdapter() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio231759));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // Scroll to the previously saved position.
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                int n = sharedPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(n);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                // autoPlayTrack wins over autoPlayPending. Playback starts only if the service is
                // stopped, or is paused on another playlist, so a running or paused session of
                // this list is left alone. With AutoPlayTrack 2 and a stopped service, track 2
                // plays; the field returns to -1 in either case.
                if (this.autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                }
                else if (this.autoPlayPending) {
                    boolean isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                        this.playTrack(0);
                    }
                }
                // Cleared even when nothing played. If the playlist or the service is still
                // missing, both requests survive for audioConnection to handle.
                this.autoPlayPending = false;
            }
        }
    }
    
    /**
     * Publishes the current list through the manager's static slot and asks the manager to write
     * the JSON file. PlaylistManagerReceiver does not act on the PLAYLIST_SAVED reply.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231759.PlaylistManager.action.SAVE", null, this, Radio231759_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231759_playlist.json");
        Radio231759_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when both lists match.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Does nothing without a bound service or a list. A service with no list simply receives
        // this one, with player type 3.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When servicePlaylist.matches(this.playlist) holds, only the playback state is
                // copied. Otherwise, if the service's list is not isSameAs the new one, the
                // service is left untouched and the method returns early.
                if (!servicePlaylist.matches((Object)this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Keeps the service's index when the item at that index equals the service's
                    // current item. Otherwise it searches the new list by item, then by uri. For
                    // example, service index -1 with the current item's uri at position 2 of the
                    // new list selects index 2; no current item selects -1, which isValidIndex
                    // rejects.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state and replaces the service's list.
                playlist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }
    
    @Override
    public final void onItemClick(final int n) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        sendAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }
    
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        // The group ids added here are the ones onContextItemSelected switches on, and every item
        // id is the playlist index n. Group 6 opens track info and is added only when the item
        // exists.
        final int playlist_CONTEXT_DOWNLOAD_METADATA = 6;
        if (this.playlist == null || !this.playlist.isValidIndex(n)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(n);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(playlist_CONTEXT_DOWNLOAD_METADATA, n, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Groups 1 to 3 set sounds and group 4 shares. With the constructor's flags, only sharing
        // is added; the ringtone entry would also need telephony.
        if (this.ringtoneEnabled && this.hasPhoneService()) {
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title and type identify this screen by its activity title and as "Radio".
        return this.getString(R.string.Radio231759_activity_title);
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
        // Class names of the possible parent screens, read from the activity_000_classes resource
        // array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return theParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        // Handles the return from the write-settings screen (request 50). The result code is not
        // consulted; canWriteSettings() is checked again instead. If writing is allowed and a
        // request is still pending, the flow moves on to the storage-permission step with the
        // stored group and index; if not, the pending pair is dropped.
        int n3 = 0;
        if (n == 50) {
            // Get the result of the system Write Settings activity.
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    n3 = 1;
                }
                if (n3 != 0) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        // Routes the control buttons. Play hands this playlist to the service and starts its
        // current index, or 0 without a playlist. Pause and stop only send actions. Each of these
        // does nothing while the service is unbound.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int currentIndex;
                        if (this.playlist != null) {
                            currentIndex = this.playlist.getCurrentIndex();
                        }
                        else {
                            currentIndex = 0;
                        }
                        intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", currentIndex);
                        intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                        this.startService(intent);
                        sendAnalyticsEvent();
                        this.getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service is on this list, the service moves the track itself.
                    // Otherwise only the local current index moves and the rows redraw, with no
                    // playback.
                    if (this.isPlaylistPlaying()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        break;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                case R.id.next: {
                    if (this.isPlaylistPlaying()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter2 = this.playlistView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        break;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                case R.id.indicator_shuffle: {
                    // Toggles between sequential and shuffle, with a toast naming the new state.
                    if (this.getPlaylistMode() == Playlist.OrderMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.OrderMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.OrderMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                case R.id.indicator_repeat: {
                    switch (Playlist.RepeatMode.OFF) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            return;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // An item id of -1 carries no playlist index and goes to the superclass.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // The outer switch handles groups 1 to 4 and 6. Every other group drops into the inner
        // switch, which handles the cache and playback groups 11 to 19 and passes the rest to the
        // superclass. Handled groups return true even when their checks fail.
        switch (groupId) {
            default: {
                switch (groupId) {
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                    case 11: {
                        // Download-then-play for downloadable, non-live items. A PLAY intent for
                        // AudioService carries the index, player type 3, playlist id, manager
                        // prefix, title, and a nested PendingIntent that reloads the playlist
                        // file. Each PendingIntent gets its own RequestCodes.next() code so the
                        // system keeps them apart. The cache service receives the PendingIntent
                        // directly, or, when it is unbound, a DOWNLOAD intent with AUTOPLAY
                        // carries it.
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                final int requestCode = RequestCodes.next();
                                final Playlist playlist = this.playlist;
                                final String title = item.title;
                                final Intent intent = new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", itemId);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX", Radio231759_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", title);
                                }
                                final Intent loadPlaylistIntent = Radio231759_PlaylistManager.createLoadIntent(this, "Radio231759_playlist.json");
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                                final PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
                                if (service != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadWithOptions(item.uri, false, true, service);
                                    }
                                    else {
                                        final Intent downloadIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", service);
                                        this.startService(downloadIntent);
                                    }
                                    Radio231759.sendAnalyticsEvent();
                                    this.getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case 12: {
                        // Download only: the same item checks, but AUTOPLAY false and no play
                        // intent.
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.uri);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancelling a download needs the bound cache service; there is no intent
                        // path for it.
                        if (this.playlist != null && this.audioCacheService != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.audioCacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        sendAnalyticsEvent();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    case 16: {
                        // Pause and stop apply only when the chosen row is the current track of
                        // the playlist the service holds.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setCachingEnabled(false);
                            final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setCachingEnabled(false);
                            final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                        break;
                    }
                    case 18: {
                        // Resets the saved progress to 0. For the current track on the service's
                        // list, playback is reset too. The rows redraw only when something
                        // changed.
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setCachingEnabled(false);
                                this.audioService.resetPlayback();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getItemUrl(itemId), 0);
                                }
                                changed = true;
                            }
                            else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getItemUrl(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        if (this.playlist != null) {
                            // Deletes the cached file, either directly or through a DELETE intent.
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.delete(item.uri);
                                }
                                else {
                                    final Intent deleteIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", item.uri);
                                    this.startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                // Ringtone, notification and alarm share one flow. It goes straight to the
                // storage-permission step when settings are writable, and through the
                // write-settings screen first otherwise. The row index becomes pendingRequestArg.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                // Shares the describeTrack text as plain text; an empty result is replaced by
                // listening_to with the app name. A missing playlist or item shows an error toast
                // and sends nothing.
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String string = this.describeTrack(item);
                            if (string.length() == 0) {
                                string = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.accentColor) });
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", string);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                // Stores the row as pendingTrackItem and shows progress dialog 3; onPrepareDialog
                // for that id starts the metadata fetch.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingTrackItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
        }
        return true;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        // Set when the bundle holds an item whose metadata was being fetched; it forces a zero max
        // age below.
        boolean restoringTrackInfo = false;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio231759_activity_title);

        // Replace the music controls stub with the radio controls layout.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout. A null
            // inflation hides the stub.
            viewStub.setInflatedId(-1);
            View inflate = viewStub.inflate();
            if (inflate == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up once and cached; its clicks go to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Initialize our playlist view
        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, so it can skip a
        // full relayout when rows change.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // Fills the -1 default from AppInfo.getAppNameResId. The value is later passed to
        // AppInfo.getAppName for share text.
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAppNameResId(this);
        }
        if (bundle != null) {
            // Restores the track-info dialog contents, the status text and the refresh flags. A
            // non-null "GettingTrackInfo" item means a metadata fetch was in progress.
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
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
            this.progressWanted = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = this.getIntent();
        if (intent != null) {
            // Track to play as soon as both the playlist and the service are ready; -1 when the
            // extra is absent.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // Load or build the playlist unless the playlist manager is already loading it.
        if (!Radio231759_PlaylistManager.isLoading(this)) {
            // Expandable resources go through the manager: the refresh item is needed, and the
            // saved list is loaded with a one-day max age, or 0 while a track-info dialog is shown
            // or being fetched. Otherwise the list is built synchronously from the four resource
            // arrays and attached at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio231759_track_types, R.array.Radio231759_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long n = 86400000L;
                if (this.showingTrackInfo) {
                    n = 0L;
                }
                else if (restoringTrackInfo) {
                    n = 0L;
                }
                this.loadPlaylist(n);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Radio231759/radio_playlist_795559_260045_231759";
                final Playlist.PlaylistExpander expander = playlistExpander.withResources(this, R.array.Radio231759_track_files, R.array.Radio231759_track_titles, R.array.Radio231759_track_descriptions, R.array.Radio231759_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.orderMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.setupAdapter();
            }
        }
        else {
            // The manager is already loading, so its broadcast will deliver the list. On a fresh
            // start the expandable flags are computed here; on recreation they came from the
            // bundle. An expansion in progress gets its progress indicator back.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio231759_track_types, R.array.Radio231759_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio231759_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        // The banner is placed into contentAdLayout; onDelayedAdLoad repeats this call.
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }

        // -1 derives the control colour from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int n) {
        // Dialog 2 shows track info from an inflated view kept in trackInfoView, which
        // onPrepareDialog refills before each show. OK or cancel clears showingTrackInfo, which
        // onSaveInstanceState and onPrepareDialog consult. Dialog 3 is an indeterminate progress
        // dialog shown during a fetch.
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Radio231759.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio231759.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling stops the task with interruption and removes the dialog so it
                        // is built fresh next time. With no task running, the dialog simply
                        // closes.
                        if (Radio231759.this.metadataTask != null) {
                            Radio231759.this.metadataTask.cancel(true);
                            Radio231759.this.metadataTask = null;
                            Radio231759.this.pendingTrackItem = null;
                            Radio231759.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Value 2 is SHOW_AS_ACTION_ALWAYS, so the share action always sits in the toolbar with
        // the share icon. When sharing is off, the item is removed.
        if (this.shareMenuShown) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A progress request made before
        // the menu existed is replayed here.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWanted) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Places the banner again once the superclass reports a delayed ad load.
        AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops any metadata fetch with interruption and drops the service reference before the
        // superclass tears down.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // The shuffle items leave b false, so the superclass also sees them. The repeat items are
        // consumed only when a playlist exists.
        boolean b = false;
        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.OrderMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.OrderMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.share: {
                String s = "";
                // Prefers the service's now-playing text, ignoring the no_track placeholder, then
                // appends the current item's uri if it is shareable, e.g. "Listening to X", a
                // space, then the uri. Without a service track, it describes the playlist's
                // current item.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.describeTrack(this.playlist.getCurrentItem());
                }
                String string = s;
                // When there is nothing to describe, the text is listening_to with the app name.
                if (s.length() == 0) {
                    string = this.getString(R.string.listening_to, new Object[] { AppInfo.getAppName(this, this.accentColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, so setupAdapter can restore it after the
                // expanded list arrives.
                this.savePlaylistState();
                this.refreshPlaylist();
                sendAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
        }
        if (b) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position, playback state and current index are saved whenever the activity
        // leaves the foreground.
        this.savePlaylistState();
        this.retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        // Dialog 3 starts a metadata fetch for pendingTrackItem; dialog 2 copies the stored
        // strings into its rows.
        if (n != 2) {
            if (n == 3) {
                final AudioItem pendingTrackItem = this.pendingTrackItem;
                if (pendingTrackItem != null) {
                    // Live streams are queried with ShoutcastInfoTask when the uri differs from
                    // lastBadHtml. A matching uri skips the fetch and shows the dialog at once
                    // with empty info.
                    if (pendingTrackItem.type.isLiveStream()) {
                        if (this.isNewBadHtml(pendingTrackItem.uri)) {
                            this.pendingTrackItem = pendingTrackItem;
                            final Radio231759Closure15 callback = new Radio231759Closure15(this, pendingTrackItem);
                            final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                            this.metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { pendingTrackItem.uri });
                            return;
                        }
                        this.showTrackInfo(pendingTrackItem, TrackInfo2.empty());
                        return;
                    }
                    this.pendingTrackItem = pendingTrackItem;
                    final Radio231759Closure16 callback2 = new Radio231759Closure16(this, pendingTrackItem);
                    // Assets are opened under the playlist folder: folder "f" and uri "a.mp3" give
                    // "f/a.mp3". An IOException clears the fetch state and posts a follow-up to
                    // handler instead of running a task.
                    if (pendingTrackItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback2);
                        this.metadataTask = assetTask;
                        try {
                            String path = pendingTrackItem.uri;
                            if (this.playlist.folder != null && !"".equals(this.playlist.folder)) {
                                path = this.playlist.folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio231759Closure17(this, pendingTrackItem));
                            }
                        }
                        return;
                    }
                    // Any other item is read through StreamInfoTask using its uri.
                    final StreamInfoTask streamTask = new StreamInfoTask(callback2);
                    this.metadataTask = streamTask;
                    streamTask.execute(new String[] { pendingTrackItem.uri });
                    return;
                }
                // With no pending item, a follow-up runnable is posted instead of starting a task.
                if (this.handler != null) {
                    this.handler.post(new Radio231759Closure18(this));
                }
            }
        }
        else if (this.showingTrackInfo && this.trackInfoView != null) {
            // Each row's heading, divider and text are shown (0, VISIBLE) only for a non-empty
            // value and hidden (8, GONE) otherwise. An empty title falls back to
            // track_has_no_title.
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(0);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(0);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(0);
                }
            }
            else {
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(0);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(0);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(0);
                }
            }
            else {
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(0);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(0);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(0);
                }
            }
            else {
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(0);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(0);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(0);
                }
            }
            else {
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(0);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(0);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(0);
                    // The scroll is posted so it runs after layout, once the description text has
                    // been measured.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio231759.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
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
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        // Request codes are the menu groups passed by requestRingtonePermission, and a result of 0
        // is PERMISSION_GRANTED. Group 3 becomes sound type 4. An empty results array, which a
        // cancelled request produces, sets nothing. The pending pair is cleared on every path.
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }
    
    @Override
    protected void onRestart() {
        // Only expandable playlists react. An EXPANDED manager status triggers a new expansion,
        // and a SAVED status a reload with a one-day max age; other statuses do nothing.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Radio231759_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a restart caused by a configuration change; onPause clears the flag again.
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // The live scroll offset is captured only while dialog 2 shows; otherwise the key is
        // absent and onCreate reads 0. The pending item is stored only when it is non-null, which
        // is how onCreate detects an interrupted fetch.
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWanted);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Reads the preferred player type on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while one is pending. Flag 1 is BIND_AUTO_CREATE,
        // and the START intent asks for player type 3.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("net.mivorio.dev260045.app795559.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }
        // Each receiver is registered with the local broadcast manager only while its field is
        // null. onStop unregisters and nulls them, so each start registers every receiver exactly
        // once.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app795559.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("net.mivorio.dev260045.app795559.Radio231759.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app795559.Radio231759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app795559.Radio231759.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("net.mivorio.dev260045.app795559.Radio231759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("net.mivorio.dev260045.app795559.Radio231759.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Does nothing until the service is bound and holds this playlist.
        this.updatePlaybackUi();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back unless the manager is already saving.
        if (this.playlistExpandable && !Radio231759_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding resets both binding flags so that onStart binds again; audioService itself
        // stays set until onDestroy.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next start looks them up again, and any refresh
        // progress is collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int n) {
        // -1 means no swatch colour, and the controls keep their background. n is forwarded as the
        // control colour, where -1 again means derive it from the theme.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        // Supplies audio_main, the layout whose music_controls stub, recycler and contentAdLayout
        // onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }
    
    private void showRefreshAction() {
        // Expands the refresh action view when the menu item exists. Otherwise progressWanted
        // stays true, and onCreateOptionsMenu expands the view once the menu is built, e.g. when
        // onCreate finds an expansion already running.
        boolean progressWanted = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressWanted = false;
        }
        this.progressWanted = progressWanted;
    }
    
    private void hideRefreshAction() {
        // Collapses the progress and forgets any deferred request.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWanted = false;
    }

    private void updatePlaybackUi() {
        // Refreshes only while the bound service holds this playlist. With a track, the title is
        // set if the cached view was dropped, the time shows the formatted position (or "0:00" for
        // -1), and progressRunnable is scheduled one second later while playing. The buttons
        // follow the service's playing state.
        final boolean b = this.isPlaylistPlaying();
        if (this.audioService != null && b) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormat.format(position));
                }
                else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            final boolean playing = this.audioService.isPlaying();
            // Update play button
            this.updatePlayButtons(playing);
        }
    }
    
    /**
     * Change the state of the play/pause buttons -- convenience
     * function to avoid duplicating code.
     */
    private void updatePlayButtons(boolean x) {
        // Pause shows only when playback runs on this playlist; otherwise play shows. When both
        // views exist, exactly one of them is visible.
        x = (x && this.isPlaylistPlaying());
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (x) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (x) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
        
    }
    
    private boolean isNewBadHtml(final String s) {
        // False for a null uri and for the uri stored in lastBadHtml. onPrepareDialog uses it to
        // decide whether a live stream is queried.
        return s != null && !s.equals(this.lastBadHtml);
    }
    
    /**
     * Callbacks that fill audioCacheService and cacheConnected when the cache service connects or
     * drops.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // Takes the service from the binder, marks the connection, merges the shared cache
            // index file, and only then selects this screen's own cache file.
            Radio231759.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Radio231759.this.cacheConnected = true;
            Radio231759.this.audioCacheService.loadAndMerge("audio_cache.dat");
            Radio231759.this.audioCacheService.setCurrentFile("Radio231759_cache.dat");
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Losing the connection clears the flag and cacheHelper; audioCacheService keeps its
            // value.
            Radio231759.this.cacheConnected = false;
            Radio231759.this.cacheHelper = null;
        }
    };
    
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // Stores the service, marks it bound, refreshes the UI, and resumes the time blink if
            // this playlist is paused.
            Radio231759.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Radio231759.this.serviceBound = true;
            Radio231759.this.updatePlaybackUi();
            if (Radio231759.this.audioService != null && Radio231759.this.isPlaylistPlaying()) {
                final AudioService.PlaybackState state = Radio231759.this.audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused && Radio231759.this.timeBlinker != null) {
                    Radio231759.this.timeBlinker.start();
                }
            }
            if (Radio231759.this.playlist != null && Radio231759.this.audioService != null) {
                final Playlist servicePlaylist = Radio231759.this.audioService.getPlaylist();
                // Reconciles the lists. An empty service list takes this playlist. An isSameAs
                // list replaces ours, so the activity, adapter and service share one object.
                // Pending auto-play runs afterwards, with autoPlayTrack checked before
                // autoPlayPending.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio231759.this.audioService.setPlaylist(Radio231759.this.playlist);
                    Radio231759.this.audioService.playerType = 3;
                    Radio231759.this.audioService.setCachingEnabled(false);
                }
                else if (Radio231759.this.playlist.isSameAs(servicePlaylist)) {
                    Radio231759.this.playlist = servicePlaylist;
                    Radio231759.this.audioService.playerType = 3;
                    Radio231759.this.audioService.setCachingEnabled(false);
                    // Show the service's playlist in the adapter
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio231759.this.playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                if (Radio231759.this.autoPlayTrack >= 0) {
                    Radio231759.this.playTrack(Radio231759.this.autoPlayTrack);
                    Radio231759.this.autoPlayTrack = -1;
                    Radio231759.this.autoPlayPending = false;
                }
                else if (Radio231759.this.autoPlayPending) {
                    Radio231759.this.playTrack(0);
                    Radio231759.this.autoPlayPending = false;
                }
            }
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the bound flag is reset; audioService keeps its last value.
            Radio231759.this.serviceBound = false;
        }
    };
    
    private BlinkHelper timeBlinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view between visible (0) and invisible (4). Invisible keeps
            // the view's layout space, so neighbouring views do not shift. Nothing happens before
            // the view has been cached.
            if (Radio231759.this.currentTimeView != null) {
                TextView currentTimeView;
                int visibility;
                if (Radio231759.this.timeBlinkVisible) {
                    currentTimeView = Radio231759.this.currentTimeView;
                    visibility = 0;
                }
                else {
                    currentTimeView = Radio231759.this.currentTimeView;
                    visibility = 4;
                }
                currentTimeView.setVisibility(visibility);
                Radio231759.this.timeBlinkVisible = !Radio231759.this.timeBlinkVisible;
            }
        }
    });
    
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Updates the seek bar and time from the service position, then reschedules itself
            // after 1000 ms while playing; once playback stops, the chain ends. A position of -1
            // sets the bar to -1 and shows "0:00". Without a seek bar, the time view carries the
            // schedule.
            if (Radio231759.this.audioService != null) {
                if (Radio231759.this.seekBar != null) {
                    final int position = Radio231759.this.audioService.getPosition();
                    if (position != -1) {
                        Radio231759.this.seekBar.setProgress(position);
                        Radio231759.this.setTimeText(TimeFormat.format(position));
                    }
                    else {
                        Radio231759.this.seekBar.setProgress(position);
                        Radio231759.this.setTimeText("0:00");
                    }
                    if (Radio231759.this.audioService.isPlaying()) {
                        Radio231759.this.seekBar.postDelayed(Radio231759.this.progressRunnable, 1000L);
                    }
                    return;
                }
                final int position = Radio231759.this.audioService.getPosition();
                if (position != -1) {
                    Radio231759.this.setTimeText(TimeFormat.format(position));
                }
                else {
                    Radio231759.this.setTimeText("0:00");
                }
                if (Radio231759.this.audioService.isPlaying()) {
                    Radio231759.this.currentTimeView.postDelayed(Radio231759.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Reconciles cache records in the background against files on external storage and the
     * service's play state. doInBackground returns true when any record changed, and onPostExecute
     * then redraws the rows. The activity field must be assigned before execute, since nothing
     * here sets it.
     */
    final class PlaybackCacheTask extends AsyncTask<Void, String, Boolean> {
        Radio231759 activity;

        @Override
        protected final Boolean doInBackground(final Void... array) {
            boolean b = false;
            // Runs only with a playlist and a bound cache service. With a playback service it also
            // syncs play states; without one, it only checks files.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                final boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
                final boolean externalStorageWritable = FileUtils.isExternalStorageWritable();
                if (this.activity.audioService != null) {
                    final boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // Items are compared with the service's current item, or with
                    // AudioItem.empty() when the service holds another list.
                    if (isCurrentPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked before each item, so a cancel from onStop ends
                        // the loop between items.
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A cached record counts as present only if storage is available,
                                // its file name is non-empty and the file exists. A missing file
                                // clears the cached flag.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    Label_0197: {
                                        if (externalStorageAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            final File file = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file != null && file.exists()) {
                                                fileExists = true;
                                                break Label_0197;
                                            }
                                        }
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        b = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    Label_0252: {
                                        if (externalStorageAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            final File file2 = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file2 != null && file2.exists()) {
                                                fileExists = true;
                                                break Label_0252;
                                            }
                                        }
                                        fileExists = false;
                                    }
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only on writable storage, and only for
                                // downloadable, non-live items. PLAYING or STREAMING records of
                                // anything other than the service's current item become STOPPED.
                                if (externalStorageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. For example, a current item that
                            // is streaming becomes STREAMING, and the result turns true.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    b = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    b = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int size = this.activity.playlist.size();
                    for (int j = 0; j < size; ++j) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    Label_0733: {
                                        if (externalStorageAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            final File file3 = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file3 != null && file3.exists()) {
                                                fileExists = true;
                                                break Label_0733;
                                            }
                                        }
                                        fileExists = false;
                                    }
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        b = true;
                                    }
                                }
                                else {
                                    // Without a playback service, only DOWNLOADED records are
                                    // rechecked; records in other states are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = false;
                                    Label_0788: {
                                        if (externalStorageAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            final File file4 = new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            if (file4 != null && file4.exists()) {
                                                fileExists = true;
                                                break Label_0788;
                                            }
                                        }
                                        fileExists = false;
                                    }
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return b;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean b) {
            // Redraws only when the task was not cancelled, something changed, and the list view
            // still exists.
            if (!this.isCancelled() && b && this.activity.playlistView != null) {
                final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // For receiving the results from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string = intent.getAction();
            if (!"net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET".equals(string)) {
                "net.mivorio.dev260045.app795559.SetRingtoneService.ERROR".equals(string);
            }
        }
    }
    
    // Receives AudioCacheService broadcasts; nothing is done with them.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    // For receiving the results from our AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string = intent.getAction();
            // Broadcasts are ignored unless the bound service holds this playlist.
            if (!Radio231759.this.isPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(string)) {
                AudioService.PlaybackState playbackState;
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlaybackState constant exactly; any
                // other value, null included, throws.
                playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    default: {
                        break;
                    }
                    // Playing: refresh the UI, show pause, stop the blink and leave the time
                    // visible.
                    case Playing: {
                        Radio231759.this.updatePlaybackUi();
                        Radio231759.this.updatePlayButtons(true);
                        if (Radio231759.this.timeBlinker != null && Radio231759.this.currentTimeView != null) {
                            Radio231759.this.timeBlinker.stop();
                            Radio231759.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        // Blink the time while paused
                        Radio231759.this.updatePlayButtons(false);
                        // Paused: show play and start blinking the time.
                        if (Radio231759.this.timeBlinker != null) {
                            Radio231759.this.timeBlinker.start();
                        }
                        break;
                    }
                    case Preparing: {
                        // Preparing: show the new title and the pause button, stop blinking, and
                        // reset the progress to 0:00.
                        if (Radio231759.this.audioService != null) {
                            Radio231759.this.setTrackTitle(Radio231759.this.audioService.getNowPlayingText());
                        }
                        Radio231759.this.updatePlayButtons(true);
                        if (Radio231759.this.timeBlinker != null && Radio231759.this.currentTimeView != null) {
                            Radio231759.this.timeBlinker.stop();
                            Radio231759.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio231759.this.seekBar != null) {
                            Radio231759.this.seekBar.setProgress(0);
                        }
                        Radio231759.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped: the seek bar is looked up here and reset along with the time,
                        // play shows, and blinking stops.
                        if (Radio231759.this.seekBar == null) {
                            Radio231759.this.seekBar = (SeekBar)Radio231759.this.findViewById(R.id.seekbar);
                        }
                        if (Radio231759.this.seekBar != null) {
                            Radio231759.this.seekBar.setProgress(0);
                        }
                        Radio231759.this.setTimeText("0:00");
                        Radio231759.this.updatePlayButtons(false);

                        // Stopped means not playing
                        if (Radio231759.this.timeBlinker != null && Radio231759.this.currentTimeView != null) {
                            Radio231759.this.timeBlinker.stop();
                            Radio231759.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it holds real text; null or the no_track
                        // placeholder is left as it is.
                        if (Radio231759.this.statusText == null || Radio231759.this.statusText.equals(Radio231759.this.getString(R.string.no_track))) break;
                        Radio231759.this.setTrackTitle("");
                        break;
                    }
                }
                // Every state change redraws the rows so they can reflect the new service state.
                RecyclerView.Adapter adapter = Radio231759.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(string)) {
                // Update the seek bar, if there is one, and the time text.
                if (Radio231759.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0; the seek bar, when present, and the formatted
                    // time both follow it.
                    int n = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    Radio231759.this.seekBar.setProgress(n);
                    Radio231759.this.setTimeText(TimeFormat.format(n));
                } else {
                    int n = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    Radio231759.this.setTimeText(TimeFormat.format(n));
                }
            } else if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(string)) {
                // An empty text becomes the no_track placeholder. A non-empty text is blanked
                // while the service is stopped and the title already holds real text.
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Radio231759.this.getString(R.string.no_track);
                } else if (Radio231759.this.audioService != null && Radio231759.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio231759.this.statusText != null && !Radio231759.this.statusText.equals(Radio231759.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Radio231759.this.setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(string)) {
            } else if ("net.mivorio.dev260045.app795559.broadcast.ERROR".equals(string)) {
                // An error message replaces the title; a missing message changes nothing.
                String errorMsg = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    Radio231759.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    // For receiving intents from our PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // Tracks whether the service should receive the incoming list: true when the service
            // has no list, or has one that isSameAs the current list. It is computed before
            // this.playlist is replaced, so the comparison is against the previous list.
            boolean playerNeedsNewList = false;
            if ("net.mivorio.dev260045.app795559.Radio231759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio231759.this.audioService != null && (Radio231759.this.audioService.getPlaylist() == null || Radio231759.this.audioService.getPlaylist().isSameAs(Radio231759.this.playlist))) {
                    playerNeedsNewList = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = Radio231759.this.getPlaylistMode();
                // The manager delivers the list through its static slot. Repeat is forced off and
                // the order mode reapplied before the service sync and the adapter update.
                Playlist playlist = Radio231759_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio231759.this.playlist = playlist;
                    Radio231759.this.playlist.repeatMode = repeatMode;
                    Radio231759.this.playlist.orderMode = orderMode;
                    Radio231759.this.syncServicePlaylist(Radio231759.this.playlist);
                    Radio231759.this.setupAdapter();
                    // The loaded list is written straight back through savePlaylist.
                    Radio231759.this.savePlaylist();
                    if (playerNeedsNewList) {
                        Radio231759.this.audioService.setPlaylist(Radio231759.this.playlist);
                        Radio231759.this.audioService.playerType = 3;
                    }
                    Radio231759.this.updatePlaybackUi();
                    // A paused session of this list resumes blinking the time.
                    if (Radio231759.this.audioService != null && Radio231759.this.isPlaylistPlaying() && Radio231759.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio231759.this.timeBlinker != null) {
                            Radio231759.this.timeBlinker.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app795559.Radio231759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the resources are expanded instead.
                Radio231759.this.refreshPlaylist();
            }
            else if ("net.mivorio.dev260045.app795559.Radio231759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the load path but skips the save, since the EXPAND intent
                // carried SAVE_AFTER_EXPANDING. It always collapses the refresh progress, even
                // when no list arrived.
                if (Radio231759.this.audioService != null && (Radio231759.this.audioService.getPlaylist() == null || Radio231759.this.audioService.getPlaylist().isSameAs(Radio231759.this.playlist))) {
                    playerNeedsNewList = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode orderMode = Radio231759.this.getPlaylistMode();
                Playlist playlist = Radio231759_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio231759.this.playlist = playlist;
                    Radio231759.this.playlist.repeatMode = repeatMode;
                    Radio231759.this.playlist.orderMode = orderMode;
                    Radio231759.this.syncServicePlaylist(Radio231759.this.playlist);
                    Radio231759.this.setupAdapter();
                    if (playerNeedsNewList) {
                        Radio231759.this.audioService.setPlaylist(Radio231759.this.playlist);
                        Radio231759.this.audioService.playerType = 3;
                    }
                }
                Radio231759.this.hideRefreshAction();
            }
            else if (!"net.mivorio.dev260045.app795559.Radio231759.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("net.mivorio.dev260045.app795559.Radio231759.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // STATUS must name a PlaylistStatus constant, or valueOf throws. Only
                    // ERROR_EXPANDING has an effect, collapsing the refresh progress; a missing
                    // STATUS is ignored.
                    String status = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Radio231759.this.hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

}
