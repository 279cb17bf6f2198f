/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService by sending it
 * start-service intents for play, pause, stop, previous and next. The playlist is either built at
 * once from resource arrays or, when it is expandable, obtained through
 * Radio231929_PlaylistManager load, expand and save requests, whose results come back as local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the player service and registers
 * three local receivers, and onStop unbinds and unregisters them, so service updates reach the
 * screen only between those two calls. The row context menu offers track info, which is fetched by
 * async tasks behind progress dialog 3 and then shown in dialog 2. It also offers setting a
 * ringtone through a permission chain, sharing, and cache actions. Track-info fields and playlist
 * flags go into the saved instance state so a recreated activity can reopen the dialog and resume
 * its playlist work.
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
 * Acts as its own click handler for the playback buttons, and refreshPlaylistView passes it to
 * PlaylistAdapter as both the row click listener and the row context-menu listener.
 */
public class Radio231929
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * A single static checker shared by all instances; isParentReachable asks it with the key
     * "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Holds -1 until onCreate resolves it from AppInfo.getAppNameResId; it is later passed to
     * AppInfo.getAppName to build the fallback share text when nothing more specific is available.
     */
    int defaultArtId = -1;
    /**
     * Holds the last text given to setTrackTitle. It is saved and restored with the instance
     * state, and it is compared with the no_track string to decide whether a stopped player should
     * blank the title.
     */
    private String statusText;
    // Toolbar color.
    private int toolColor;

    /**
     * Must be assigned in onCreate before any click, broadcast or playTrack call, because those
     * paths call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager linearLayoutManager;

    // Color for the main playback buttons.
    private int mainColor = 0xDFFFFFFF;
    // Color derived from the main color and the toolbar theme.
    private int contrastColor = 0xDFFFFFFF;
    /**
     * Holds 1, 2 or 3 (the ringtone, notification and alarm groups of the row menu), or -1 when no
     * ringtone request is waiting for a permission; the same value is reused as the runtime
     * permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name, this carries the playlist row index chosen in the menu, and
     * onRequestPermissionsResult passes it to setRingtone as the position; -1 means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * Set when the binding connects and kept after a disconnect. Every use checks it for null
     * because clicks and broadcasts can arrive before the connection is made.
     */
    private AudioService playerService;
    /**
     * Together with serviceBinding, this stops onStart from issuing a second bindService while an
     * earlier bind is connected or still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver playerServiceReceiver;
    /**
     * These flags are checked both when the row menu is built and again when one of its items is
     * chosen, so a change between the two steps is honoured.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists, and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set when startRefreshProgress runs before the menu exists; onCreateOptionsMenu starts the
     * spinner once refreshMenuItem is available and then clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the manager
     * service; it also decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service are present; onCreate
     * clears it, and both onServiceConnected and refreshPlaylistView consume it.
     */
    private boolean startPlayPending;
    /**
     * Null whenever the refresh item has been removed from the menu or the menu has not been
     * created yet, which is what startRefreshProgress tests.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;

    private TextView currentView;
    private TextView trackTitleView;

    /**
     * Created together with the activity on the main thread, so runnables posted from
     * showTrackInfo and from the metadata error paths run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * True while dialog 2 is showing; both of its dismiss paths clear it, and onCreate uses it to
     * choose the playlist load age and to restore the dialog.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info ScrollView, read in onSaveInstanceState and applied again in
     * onPrepareDialog after the view has laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by applyTrackInfo, read by onPrepareDialog to populate
     * dialog 2, and saved with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while metadata for this item is being fetched; onSaveInstanceState stores it only
     * when present, so onCreate can read its presence as a pending fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so the cancel path of the progress dialog and onDestroy can
     * stop it.
     */
    TrackInfoTask metadataTask;

    private int rotation = -1;
    /**
     * Track requested by the launching intent's "AutoPlayTrack" extra, with -1 meaning none;
     * whichever of onServiceConnected and refreshPlaylistView first has both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrackNumber = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 matches the startActivityForResult call in
        // requestWriteSettingsPermission, so this branch runs after the system write-settings
        // screen returns.
        if (requestCode == 50) {
            // Recheck the permission after returning from the system settings screen.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                    // Resumes the ringtone request at its next step, the storage permission check,
                    // using the stored group and row index.
                    setRingtoneWhenPermitted(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                // The user came back without granting write-settings access, so the waiting
                // request is dropped.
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
    public void onClick(View v) {
        // Takes one snapshot of the service reference; the play, pause and stop buttons do nothing
        // until the service has been bound.
        AudioService s = playerService;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (s != null) {
                    // Hands the activity's playlist to the service before playing, so the service
                    // plays this list; the TRACK_INDEX extra is the playlist's current index, or 0
                    // when there is no playlist.
                    s.setPlaylist(playlist);
                    s.playerType = 3;
                    Intent intent = new Intent(s.getPlayAction(), null, this, s.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getTrackingEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (s != null) {
                    // Pause and stop only send the action to the service; the screen updates when
                    // the STATE_CHANGED broadcast comes back.
                    Intent intent = new Intent(s.getPauseAction(), null, this, s.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (s != null) {
                    Intent intent = new Intent(s.getStopAction(), null, this, s.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, the service moves the track itself.
                // Otherwise only the local cursor moves, and the list is redrawn so the
                // highlighted row follows it.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(s.getPreviousAction(), null, this, s.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances while it plays this list, otherwise
                // the local playlist advances with reason MANUAL and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(s.getNextAction(), null, this, s.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.OrderMode newMode;

                // Switches between the two order modes, and setOrderMode applies the new one to
                // both playlists, stores it in the settings preferences and shows the given toast.
                if (getOrderModeOrDefault() == Playlist.OrderMode.SEQUENTIAL) {
                    newMode = Playlist.OrderMode.SHUFFLE;
                    setOrderMode(newMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    newMode = Playlist.OrderMode.SEQUENTIAL;
                    setOrderMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;

                switch (Playlist.RepeatMode.OFF) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored instead of
        // being passed to playTrack.
        if (position < 0)
            return;

        playTrack(position);

        getTrackingEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu item uses the row position as its item id and the action as its group id (6
        // track info, 1 ringtone, 2 notification, 3 alarm, 4 share), and onContextItemSelected
        // reads both back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // The track-info entry and the title header appear only when the row has an item; a
            // row without one still gets the other entries under a generic header.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on hardware with a phone radio, as judged by
            // isCellularAvailable.
            if (ringtoneAllowed && isCellularAvailable()) {
                menu.add(
                        1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(
                        2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(
                        3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(
                        4,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio231929_activity_title);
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
    protected void onUserLeaveHint() {
        // Do not call the super method.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On API 23 and newer, writing system settings needs a special grant that
     * Settings.System.canWrite reports; on earlier versions the manifest permission is enough, so
     * the method returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23)
            canWrite = Settings.System.canWrite(this);
        else
            canWrite = true;
        return canWrite;
    }

    private boolean isCellularAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; when the
        // service is missing, the device counts as cellular.
        boolean result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    private void requestWriteSettingsPermission(int permissionRequest, int ringtoneType) {
        // Stores the request first, so that onActivityResult can resume it after the user comes
        // back from the system settings screen.
        pendingPermissionRequest = permissionRequest;
        pendingRingtoneType = ringtoneType;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button opens the write-settings screen for this package with
                // request code 50; every other button drops the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
                        startActivityForResult(
                                intent,
                                50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        // Dismissing with back or a touch outside also drops the pending request, so no stale pair
        // is left for a later return from settings.
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        };
        showPermissionDialog(message, onClick, onCancel);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        // Both buttons share one click listener, which tells them apart by its which argument;
        // cancelling goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Builds a "title (album, artist, year)" line that leaves out empty parts, appends the uri
     * when the item can share it, and wraps the result in the listening_to string. For title
     * "Song", empty album, artist "Band" and year "1999", s becomes "Song (Band, 1999)".
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Adds parentheses only when at least one of album, artist or year is non-empty;
                // with all three empty, s is just the title.
                if (haveAlbum || haveArtist || haveYear) {
                    s = title + " (";
                    if (haveAlbum) {
                        s += album;
                        if (haveArtist) {
                            s += ", " + artist;
                        }
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else if (haveArtist) {
                        s += artist;
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else if (haveYear) {
                        s += year;
                    }
                    s += ")";
                } else {
                    s = title;
                }
                // Shareable uris follow the text after a single space, so a title "Song" with uri
                // u gives "Song u".
                if (item.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                // Without a title, the uri alone is used, provided it is non-empty; with neither,
                // s stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    s = item.uri;
            }
        }

        // Always passes the text through the listening_to format, even when s is empty.
        String description = getString(R.string.listening_to, s);
        return description;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 means the item did not come from the row menu, where the id is always a
        // row position, so it goes to the superclass.
        if (id == -1)
            return super.onContextItemSelected(item);

        Intent intent;

        switch (item.getGroupId()) {
            // Remembers the item and shows progress dialog 3; onPrepareDialog for that dialog
            // starts the actual metadata fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Show the progress dialog while getting the metadata.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Ringtone, notification and alarm share one chain: write-settings access first,
                // then storage permission in setRingtoneWhenPermitted. The group number is carried
                // along and mapped to a RingtoneManager type at the end.
                if (ringtoneAllowed)
                    if (canWriteSettings()) {
                        setRingtoneWhenPermitted(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                break;
            case 2:
                if (notificationAllowed)
                    if (canWriteSettings()) {
                        setRingtoneWhenPermitted(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                break;
            case 3:
                if (alarmAllowed)
                    if (canWriteSettings()) {
                        setRingtoneWhenPermitted(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                break;
            case 4:
                // Sharing sends a plain-text ACTION_SEND built from describeItem, and shows a
                // toast instead when the playlist or the item is missing.
                Intent shareIntent = null;
                if (shareAllowed) {
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String s = describeItem(audioItem);
                            if (s.length() == 0)
                                s = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, defaultArtId));
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 19:
                // Deletes the cached copy of the row's uri, calling the bound cache service
                // directly or, when it is not bound, starting it with a DELETE action.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling a download needs the bound cache service; without it the menu choice
                // has no effect.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 11:
                // Downloads the item and then plays it. The play intent is wrapped in a
                // PendingIntent and given to the cache service, which can fire it when the
                // download is done; only downloadable, non-live items qualify.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The play intent and the playlist-load intent get separate
                        // RequestCodes.next() values, because PendingIntents that differ only in
                        // extras but share a request code would match and reuse one another.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", id);
                        playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX", Radio231929_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", title);

                        // A nested PendingIntent lets the player reload this activity's saved
                        // playlist file before it plays the track by index.
                        Intent playlistLoadIntent = Radio231929_PlaylistManager.createLoadIntent(this, "Radio231929_playlist.json");
                        PendingIntent pi = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                        playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT", pi);

                        pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithOptions(audioItem.uri, false, true, pi);
                            } else {
                                intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getTrackingEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download without autoplay: the same eligibility check as above, but no play
                // intent is attached and AUTOPLAY is false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 16:
                // Pauses only when this row is the current track of the playlist the service
                // holds; caching is turned off on the service before the pause action is sent.
                if (playerService != null && playlist != null
                        && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    playerService.playerType = 3;
                    playerService.setCachingEnabled(false);
                    intent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // Stop uses the same guard as pause: the row must be the current track of the
                // service's own playlist.
                if (playerService != null && playlist != null
                        && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    playerService.playerType = 3;
                    playerService.setCachingEnabled(false);
                    intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // Resets progress. For the current track, the player's position is reset and any
                // stored cache progress goes to 0; for other rows, only the stored progress is
                // cleared, and only when the cache service is bound. The list is redrawn only when
                // something changed.
                if (playerService != null && playlist != null) {
                    boolean refreshNeeded = false;
                    if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        playerService.playerType = 3;
                        playerService.setCachingEnabled(false);
                        playerService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(id), 0);
                        }
                        refreshNeeded = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(id), 0);
                            refreshNeeded = true;
                        }
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Both groups simply play the row, the same as tapping it.
            case 14:
            case 15:
                playTrack(id);
                getTrackingEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart registers the three local receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio231929_activity_title);

        // Replaces the controls stub with the radio_controls layout; setInflatedId(NO_ID) leaves
        // the inflated root with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the layout just inflated, so they are looked up now unless already
        // assigned, and this activity handles their clicks in onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        if (defaultArtId == -1)
            defaultArtId = AppInfo.getAppNameResId(this);

        boolean trackInfoPending = false;

        // Restores the track-info and playlist flags. trackInfoPending becomes true when the
        // dialog was showing or a fetch was in progress, and it later lowers the allowed age of
        // the saved playlist.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back into the title view at once, before the service
            // connects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackNumber = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayPending = false;

        // Starts a new playlist job only when the manager is neither loading nor expanding, which
        // avoids a second request after a configuration change.
        if (!Radio231929_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio231929_track_types,
                    R.array.Radio231929_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads the saved JSON if it is at most one day old (24*60*60*1000 = 86,400,000
                // ms); when a track-info dialog is showing or pending, the age passed is 0
                // instead.
                long maximumAgeMillis = !showingTrackInfo && !trackInfoPending ?
                        24 * 60 * 60 * 1000 :
                        0;
                loadPlaylist(maximumAgeMillis);
            } else {
                // A non-expandable playlist is built right away from the four resource arrays,
                // with automatic expansion, the current order mode and repeat OFF, and shown
                // without any service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Radio231929/radio_playlist_795559_260045_231929";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(
                        this,
                        R.array.Radio231929_track_files,
                        R.array.Radio231929_track_titles,
                        R.array.Radio231929_track_descriptions,
                        R.array.Radio231929_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.orderMode = getOrderModeOrDefault();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is used as the playlist id, which is what isSameAs comparisons
                // with the service's playlist rely on when deciding whether both hold the same
                // list.
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes the flags; a recreated
            // activity keeps its restored ones. The spinner shows while an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio231929_track_types,
                        R.array.Radio231929_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio231929_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation time.
            rotation = display.getRotation();
        }

        // Initialize the control colors from the toolbar theme.
        applyControlColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the task and clears trackInfoItem,
                        // so onSaveInstanceState will not store a fetch that should resume. The
                        // dialog is removed only when a task existed.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its
                // child views; it is replaced whenever dialog 2 is created again.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and the cancel path clear the flag, so a
                                // later save of the instance state does not reopen the dialog.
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
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Pins share to the action bar with its own icon, or removes it when sharing is hidden.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh item only for expandable playlists, and starts a spinner that was
        // requested before the menu existed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class overload that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows the banner again once the delayed ad load arrives.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running metadata fetch and drops the references to the fetched item and to
        // the service before the activity is torn down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        playerService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Stores the list scroll position before expanding, so refreshPlaylistView can
                // scroll back to it when the expanded list arrives.
                savePlaybackPosition();

                expandPlaylist();
                handled = true;

                getTrackingEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setOrderMode(Playlist.OrderMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setOrderMode(Playlist.OrderMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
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
            case R.id.share:
                String message = "";
                // When the service has a track, the text comes from its now-playing string (unless
                // that string is the no_track placeholder), followed by the item's uri when the
                // item can share it.
                if (playerService != null && playerService.hasTrack()) {
                    String s = playerService.getNowPlayingText();
                    if (s != null && s.length() > 0) {
                        if (!s.equals(getString(R.string.no_track)))
                            message = getString(R.string.listening_to, s);
                    }
                    AudioItem audioItem = playerService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }
                } else {
                    // Without a service track, the playlist's current row is described instead; an
                    // index of -1 leaves the message empty.
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            message = describeItem(audioItem);
                        }
                    }
                }
                // Falls back to "listening to" plus the app name, so the share intent never
                // carries an empty text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultArtId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // Returns true for items handled here; all others report whatever the superclass returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
        } else
            return true;
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the list position and playback state each time the activity leaves the
        // foreground.
        savePlaybackPosition();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem item;
        switch (id) {
            case 2:
                // Fills dialog 2 from the trackInfo fields. The title falls back to
                // track_has_no_title, and each other section shows its heading, divider and text
                // only when its value is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String s = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            s = trackInfoTitle;
                        } else {
                            s = getString(R.string.track_has_no_title);
                        }
                        tv.setText(s);
                    }
                    View headingView;
                    View lineView;
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out its
                                // content; before layout the ScrollView has no height to scroll
                                // through.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Starts the fetch chosen by item type. Each branch returns once its task is
                // running, so the fallback post at the end runs only when no item is set.
                item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams get a ShoutcastInfoTask unless their uri equals
                        // lastBadHtml; in that case the dialog opens at once with empty info.
                        if (differsFromLastBadHtml(item.uri)) {
                            trackInfoItem = item;
                            Radio231929Closure15 shoutcastListener = new Radio231929Closure15(this, item);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    trackInfoItem = item;
                    Radio231929Closure16 trackInfoListener = new Radio231929Closure16(this, item);
                    // Asset items are read through an AssetFileDescriptor; every other item is
                    // read from its uri by a StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        metadataTask = assetTask;
                        try {
                            String filename = item.uri;
                            String audioFolder = playlist.folder;
                            // Prefixes the playlist folder when it is non-empty: folder "f" and
                            // uri "a.mp3" give "f/a.mp3", while a null or empty folder gives
                            // "a.mp3".
                            String path = audioFolder != null && !"".equals(audioFolder) ?
                                    audioFolder + "/" + filename :
                                    filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and
                            // Radio231929Closure17 is posted with the item.
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(new Radio231929Closure17(this, item));
                            return;
                        }
                    }
                    StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                    metadataTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                // Reached when no item is waiting, for example after the fetch was cancelled;
                // Radio231929Closure18 is posted.
                if (handler != null)
                    handler.post(new Radio231929Closure18(this));
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 come from setRingtoneWhenPermitted and map to the ringtone,
        // notification and alarm types; the stored row index is passed as the position.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handed on to the superclass.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, the work depends on the manager's status when the activity
        // returns: EXPANDED triggers a new expansion, SAVED a load with the one-day age limit, and
        // any other status nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio231929_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                long maximumAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(maximumAgeMillis);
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
        // Tells onPause, which clears it again, that the activity is being kept across a
        // configuration change.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is written only when present, so on restore its presence alone marks a fetch
        // that still has to run.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog, because the field is updated only here
        // and by the code that shows a new dialog.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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

    @Override
    protected void onStart() {
        super.onStart();
        // Overwrites the default player type with the stored preference each time the activity
        // starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START action and player type 3 unless a bind is already done or pending;
        // serviceBinding is set first so a second onStart does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app795559.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // the field back to null, so registrations stay paired.
        if (playerServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playerServiceReceiver = new AudioServiceReceiver();
            if (playerServiceReceiver != null) {
                localBroadcastManager.registerReceiver(playerServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.Radio231929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231929.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Has no effect until playerService is set, because refreshPlaybackUi first checks the
        // service.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, so two
        // jobs never write the same file at the same time.
        if (playlistExpandable) {
            if (!Radio231929_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // The cache sync task is cancelled so it stops its loop, and onPostExecute skips the
        // redraw once it sees the cancel.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (playerServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(playerServiceReceiver);
            playerServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing trackTitleView also makes the next refreshPlaybackUi set the title from the
        // service, because that method does so only while the field is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolColor, int titleColor) {
        // A toolbar color of -1 means none was found, so the controls keep their previous
        // background.
        if (toolColor != -1) {
            this.toolColor = toolColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolColor);
        }

        applyControlColor(titleColor);
    }

    private void applyControlColor(int titleColor) {
        // -1 means no title color was given, so the text color of the toolbar theme becomes the
        // main color; when the theme attribute does not resolve, mainColor keeps its earlier
        // value.
        if (titleColor == -1) {
            // Use the theme-based icon color.
            int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                // For playback buttons, use the theme-based primary color.
                int primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
                this.mainColor = primary;
            }
        } else {
            // Use the color based on the toolbar title color.
            this.mainColor = titleColor;
        }

        // contrastColor starts as the main color and becomes the theme's tint for it when the
        // toolbar theme resolves; only mainColor is applied to the controls below.
        this.contrastColor = this.mainColor;
        int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.contrastColor = ThemeUtils.getTintColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeRes),
                    mainColor);
        }

        // Apply the colors.
        ImageView playView = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and paints it with the color, so with the default
        // 0xDFFFFFFF the icons turn white at an alpha of 0xDF.
        if (playView != null)
            playView.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null)
            trackView.setTextColor(this.mainColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(this.mainColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
    }

    private static String getTrackingEventName() {
        // Lowercases the literal and appends the suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // Fixed feature flags of this activity.
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Every place where the service's playlist is adopted passes this false value to
     * setCachingEnabled.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    static void access$3100(Radio231929 radio, AudioItem item, TrackInfo2 info) {
        // Forwards to showTrackInfo.
        radio.showTrackInfo(item, info);
    }

    static int access$5000(Radio231929 radio) {
        // Resets the stored scroll offset of the track-info view to 0 and returns that value.
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem access$5300(Radio231929 radio) {
        // Clears the item whose metadata is being fetched and returns null.
        radio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask access$5500(Radio231929 radio) {
        // Clears the running metadata task reference and returns null.
        radio.metadataTask = null;
        return null;
    }

    private void expandPlaylist() {
        Intent pmi = new Intent("net.mivorio.dev260045.app795559.Radio231929.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio231929_PlaylistManager.class);
        // Builds a playlist from the expander without calling withResources and puts it in the
        // manager's current slot. The resource array ids travel in the EXPAND intent instead, and
        // the result comes back as a PLAYLIST_EXPANDED broadcast.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio231929/radio_playlist_795559_260045_231929";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.orderMode = getOrderModeOrDefault();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist playlistExpanded = expander.build();
        Radio231929_PlaylistManager.setCurrentPlaylist(playlistExpanded);

        pmi.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231929_track_files);
        pmi.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231929_track_titles);
        pmi.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231929_track_descriptions);
        pmi.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231929_track_types);
        pmi.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231929_playlist.json");
        // Asks the manager to save once the expansion is done, which is why the EXPANDED handler
        // does not save again.
        pmi.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmi);

        startRefreshProgress();
    }

    private void loadPlaylist(long maximumAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver call expandPlaylist.
        Intent pmi = new Intent("net.mivorio.dev260045.app795559.Radio231929.PlaylistManager.action.LOAD", null, this, Radio231929_PlaylistManager.class);
        pmi.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231929_playlist.json");
        pmi.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMillis);
        startService(pmi);
    }

    private void savePlaylist() {
        Intent pmi = new Intent("net.mivorio.dev260045.app795559.Radio231929.PlaylistManager.action.SAVE", null, this, Radio231929_PlaylistManager.class);
        pmi.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231929_playlist.json");
        // The intent carries only the file name, so the playlist to save is handed over through
        // the manager's current-playlist slot before the service starts.
        Radio231929_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmi);
    }

    private SharedPreferences getSettingsPrefs() {
        // Preference file holding the PLAYLIST_MODE and REPEAT_MODE values written by setOrderMode
        // and setRepeatMode.
        return getSharedPreferences("net.mivorio.dev260045.app795559.AudioActivity", MODE_PRIVATE);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service and a playlist are both present and the service's playlist
        // isSameAs this one; the receivers and the button logic all use this test.
        boolean result = playerService != null && playlist != null &&
                playlist.isSameAs(playerService.getPlaylist());
        return result;
    }

    private boolean hasCachedFile(String path) {
        // Maps the cache path to a file path through the cache service and checks that the file
        // exists; it is false when the service is unbound or the path is null or empty.
        // CacheSyncTask calls it from its background thread.
        boolean result = audioCacheService != null && path != null &&
                path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
        return result;
    }

    /**
     * Returns the order mode used for playlists of this activity.
     */
    private Playlist.OrderMode getOrderModeOrDefault() {
        Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
        if (orderMode == null) {
            if (playlist != null)
                return playlist.orderMode;
            if (playerService != null)
                return playerService.getOrderMode();
            orderMode = Playlist.OrderMode.SEQUENTIAL;
        }
        return orderMode;
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it is still saved with the
        // instance state and shown again after recreation.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String text) {
        // The time view is looked up once and cached; the blinker and progressUpdater use the same
        // field.
        if (currentView == null)
            currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setText(text);
    }

    private void savePlaybackPosition() {
        if (linearLayoutManager != null) {
            // Stores the first fully visible row, with -1 (no row fully visible) stored as 0;
            // refreshPlaylistView scrolls back to this listIndex.
            int position = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences activityState = getPreferences(MODE_PRIVATE);
            if (activityState != null) {
                SharedPreferences.Editor editor = activityState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void setOrderMode(Playlist.OrderMode orderMode, String orderModeMessage) {
        // Set the order mode on screen, in the service's playlist, and persisted.
        if (playlist != null)
            playlist.orderMode = orderMode;
        // The service may hold a different Playlist object, so both its copy and the activity's
        // copy get the new mode.
        Playlist listPlaylist = playerService != null ? playerService.getPlaylist() : null;
        if (listPlaylist != null)
            listPlaylist.orderMode = orderMode;
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", orderMode.name());
                editor.commit();
            }
        }

        // A null or empty message shows no toast, which is how the options-menu path changes the
        // mode without one.
        if (orderModeMessage != null && orderModeMessage.length() > 0)
            showToast(orderModeMessage);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatModeMessage) {
        // The service's repeat mode is set through its own method, while the local playlist field
        // is set directly, and both are persisted.
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences settings = getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (repeatModeMessage != null && repeatModeMessage.length() > 0)
            showToast(repeatModeMessage);
    }

    private void setRingtone(int pos, int ringtoneType) {
        // Checks in order: external storage is mounted, a playlist exists, the index is valid, the
        // item is not a live stream, and, for TYPE_RINGTONE only, the device is cellular. Each
        // failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ?
                        playlist.getItem(pos) :
                        null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist folder and the type; it
                    // reports back through the RINGTONE_SET or ERROR broadcasts that
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        // Only the three RingtoneManager types used in this class are accepted; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private void showToast(String text) {
        // Show the toast if there is any message text.
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick repeated mode changes replace its text instead of
            // queueing several toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void startRefreshProgress() {
        // Expands the refresh item's action view as a progress sign; if the menu does not exist
        // yet, it only records the wish for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Clears the deferred flag as well, so an expansion that has already finished does not
        // start a spinner when the menu is created later.
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Updates the controls only when the service is playing this playlist; the title is taken
        // from the service only while trackTitleView is null.
        if (playerService != null && isPlayingCurrentPlaylist()) {
            if (playerService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(playerService.getNowPlayingText());
                }

                int position = playerService.getPosition();
                // A position of -1 is shown as "0:00"; while the player runs, progressUpdater is
                // scheduled one second later and keeps rescheduling itself from then on.
                setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (playerService.isPlaying() && currentView != null)
                    currentView.postDelayed(progressUpdater, 1000);
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(playerService.isPlaying());
        }
    }

    private void syncPlaylist(Playlist newPlaylist) {
        // Hands a new playlist object to the service while keeping its place. If the service holds
        // a different list that is not the same playlist, nothing is handed over and the method
        // returns early.
        if (playerService != null && newPlaylist != null) {
            Playlist oldPlaylist = playerService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Carry the current track over when the new playlist matches the service's playlist.
                if (!oldPlaylist.matches(playlist)) {
                    if (oldPlaylist.isSameAs(newPlaylist)) {
                        // Keeps the old current index when the item at that index is the service's
                        // current item. Otherwise it looks the service's item up in the new list
                        // by equality, then by uri, and applies the index only when it is valid
                        // there; for example, an index of -1 combined with a playing uri found at
                        // row 4 sets row 4.
                        int currentIndex = oldPlaylist.getCurrentIndex();
                        if (currentIndex == -1 ||
                                !AudioItem.areSame(
                                        oldPlaylist.getItem(currentIndex),
                                        playerService.getCurrentItem())) {
                            AudioItem currentItem = playerService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = newPlaylist.indexOf(currentItem);
                                if (currentIndex == -1)
                                    currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            } else {
                                currentIndex = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(currentIndex))
                            newPlaylist.setCurrentIndex(currentIndex);
                    } else {
                        return;
                    }
                }
                // Copies the service's playback state onto the new list before the swap, so the
                // rows show the right state straight away.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.playerType = 3;
        }
    }

    private void setRingtoneWhenPermitted(int permissionRequestCode, int itemIndex) {
        // Records the pending pair so that onRequestPermissionsResult, or a dialog answer, can
        // finish the request later.
        pendingPermissionRequest = permissionRequestCode;
        pendingRingtoneType = itemIndex;

        // Request storage permission first if it has not been granted.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {

            // When Android wants a rationale shown, the dialog explains first and its OK button
            // asks for the permission; otherwise the permission is requested at once. The request
            // code is the group number 1, 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio231929.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
            }
        } else {
            int ringtoneType;
            // With storage permission already granted, the group is mapped to its RingtoneManager
            // type and the ringtone is set at once; an unknown group sets nothing, and the pending
            // pair is cleared in both cases.
            switch (pendingPermissionRequest) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    break;
                default:
                    ringtoneType = -1;
                    break;
            }
            if (ringtoneType != -1) {
                setRingtone(pendingRingtoneType, ringtoneType);
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Takes the service from the binder's serviceRef; serviceBound is set even when get
            // returns null, and later steps check playerService for null.
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            isTimeDisplayEnabled();
            refreshPlaybackUi();

            // When the service is paused on this list, the time text starts blinking at once.
            if (playerService != null && isPlayingCurrentPlaylist() &&
                    playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                // When the service already holds this same non-empty list, the activity adopts the
                // service's object so both share one cursor and state; when the service's list is
                // missing or empty, the activity's list is handed to it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.playerType = 3;
                        playerService.setCachingEnabled(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.playerType = 3;
                    playerService.setCachingEnabled(isCachingEnabled());
                }
                isCachingEnabled();
                // An explicit autoplay track wins over startPlayPending, and both are cleared so
                // refreshPlaylistView does not start playback a second time.
                if (autoPlayTrackNumber >= 0) {
                    playTrack(autoPlayTrackNumber);
                    autoPlayTrackNumber = -1;
                    startPlayPending = false;
                    return;
                }
                if (startPlayPending) {
                    playTrack(0);
                    startPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; playerService keeps its reference.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Merges the shared cache index file first, then switches the service to this
            // activity's own index file.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentFile("Radio231929_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistRef = null;
            isCachingEnabled();
        }

    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar when one exists, otherwise only the time text, and reposts
            // itself every 1000 ms while playing; the chain ends on the first run in which the
            // player is not playing.
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();

                    // A position of -1 is shown as "0:00", but it is still passed to the seek bar
                    // as -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isTimeDisplayEnabled();
                    int position = playerService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        currentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looked up lazily by resetProgress and cleared in onStop, so it is found again after a
     * restart.
     */
    private SeekBar seekBar;
    private boolean retainingInstance;
    /**
     * volatile makes a write from any thread visible to the UI thread, which compares this value
     * with stream uris before starting a Shoutcast fetch.
     */
    volatile String lastBadHtml;
    private Toast toast = null;

    // Play, pause and stop buttons in the player controls.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheConnectionHolder playlistRef;
    private CacheSyncTask cacheTask;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Updates the screen from player broadcasts; every action is ignored unless the service is
     * playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown name, so the STATE extra must hold an exact
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Playing refreshes the controls and stops blinking, Paused shows play and blinks,
                // Stopped zeroes progress and blanks the title unless it already shows no_track,
                // and Preparing shows the service's text and zero progress.
                switch (state) {
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (playerService != null)
                            setTrackTitle(playerService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                }
                // Every state change redraws the list so each row's playback indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the SEEK_POSITION extra (0 when absent) and goes to the
                // seek bar when there is one; the time text is updated in both cases.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormat.format(progress));
                } else {
                    isTimeDisplayEnabled();
                    int progress = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(progress));
                }
            } else if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String s = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A stopped player blanks the title
                // unless the title already shows no_track, which matches the Stopped case above.
                if (s == null || s.length() == 0)
                    s = getString(R.string.no_track);
                else if (playerService != null) {
                    if (playerService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        s = "";
                }
                setTrackTitle(s);
            } else if ("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a missing message leaves the title as
                // it was.
                String s = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
                if (s != null)
                    setTrackTitle(s);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On load, playIt is worked out before the field changes: it is true when the service
            // has no playlist or holds the same list as the old one.
            if ("net.mivorio.dev260045.app795559.Radio231929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playIt = playerService != null &&
                        (playerService.getPlaylist() == null ||
                        playerService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.OrderMode orderMode = getOrderModeOrDefault();

                Playlist currentPlaylist = Radio231929_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The loaded list gets the default repeat mode and the current order mode, is
                    // synced into the service, is shown, and is saved back to file.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playIt) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 3;
                    }
                    // After the swap, the playback controls are refreshed, and blinking starts
                    // when the service is paused on this list.
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();
                    if (playerService != null && isPlayingCurrentPlaylist() &&
                            playerService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlink();
                    isCachingEnabled();
                }
            } else if ("net.mivorio.dev260045.app795559.Radio231929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved file leads to a full expansion, which saves its own
                // result afterwards.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app795559.Radio231929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playIt = playerService != null &&
                        (playerService.getPlaylist() == null ||
                        playerService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.OrderMode orderMode = getOrderModeOrDefault();

                Playlist currentPlaylist = Radio231929_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // Same steps as the loaded case except the save, because the EXPAND request
                    // already asked the manager to save.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = orderMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (playIt) {
                        playerService.setPlaylist(playlist);
                        playerService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // The spinner stops even when no playlist came back.
                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app795559.Radio231929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app795559.Radio231929.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown STATUS name; only ERROR_EXPANDING has a visible
                    // effect here, stopping the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles, on a background thread, the cache service's records with the files on storage
     * and with the player's state, and returns whether the list needs a redraw; radio must be set
     * before execute.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Radio231929 radio;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean storageAvailable;
            boolean writeAvailable;
            boolean recyclerRefreshNeeded = false;

            Playlist playlist = radio.playlist;
            if (playlist != null && radio.audioCacheService != null) {
                storageAvailable = FileUtils.isExternalStorageAvailable();
                writeAvailable = FileUtils.isExternalStorageWritable();

                if (radio.playerService != null) {
                    boolean isSameList = radio.playlist.isSameAs(radio.playerService.getPlaylist());
                    // AudioItem.empty() stands in for the current item when the service plays
                    // another list, so the isCurrentItem checks below are made against that
                    // placeholder.
                    AudioItem currentItem = isSameList ? radio.playerService.getCurrentItem() : AudioItem.empty();
                    int sz = radio.playlist.size();
                    for (int i = 0; i < sz && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (radio.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(path);
                                // A record flagged as cached whose file is gone loses its flag; an
                                // unflagged DOWNLOADED record gains the flag when its file exists
                                // and is otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    boolean hasCachedFile = storageAvailable && radio.hasCachedFile(cacheItem.fileName);
                                    if (!hasCachedFile) {
                                        radio.audioCacheService.setItemFlag(path, false);
                                        recyclerRefreshNeeded = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasCachedFile = storageAvailable && radio.hasCachedFile(cacheItem.fileName);
                                        if (hasCachedFile) {
                                            radio.audioCacheService.setItemFlag(path, true);
                                        } else {
                                            radio.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                        }
                                        recyclerRefreshNeeded = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading again when storage is writable;
                                // PLAYING or STREAMING records that are not the service's current
                                // item become STOPPED.
                                if (writeAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isSameList || !isCurrentItem) {
                                        radio.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                        recyclerRefreshNeeded = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while the
                            // player runs, and PAUSED while it is paused.
                            if (isSameList && isCurrentItem) {
                                if (radio.playerService.isPlaying()) {
                                    if (radio.playerService.isStreaming()) {
                                        radio.audioCacheService.setItemState(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemState(path, CacheItem.CacheState.PLAYING);
                                    }
                                    recyclerRefreshNeeded = true;
                                } else if (radio.playerService.isPaused()) {
                                    radio.audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                    recyclerRefreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the cached flags and the files on storage are
                    // reconciled.
                    int sz = radio.playlist.size();
                    for (int i = 0; i < sz && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            boolean hasCachedFile;
                            if (radio.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    hasCachedFile = storageAvailable && radio.hasCachedFile(cacheItem.fileName);
                                    if (!hasCachedFile) {
                                        radio.audioCacheService.setItemFlag(path, false);
                                        recyclerRefreshNeeded = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        hasCachedFile = storageAvailable && radio.hasCachedFile(cacheItem.fileName);
                                        if (hasCachedFile) {
                                            radio.audioCacheService.setItemFlag(path, true);
                                        } else {
                                            radio.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                        }
                                        recyclerRefreshNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return new Boolean(recyclerRefreshNeeded);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread and redraws only when the background pass changed something
            // and the task was not cancelled.
            Boolean refreshRecycler = (Boolean) result;
            if (!isCancelled()) {
                if (refreshRecycler && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        // The first call creates the adapter with this activity as context and as both listeners;
        // later calls only swap the playlist inside it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio231929));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences activityState = getPreferences(MODE_PRIVATE);
        if (activityState != null) {
            // Scrolls back to the row stored by savePlaybackPosition, or to row 0 when nothing was
            // stored.
            int index = activityState.getInt("listIndex", 0);
            if (linearLayoutManager != null) {
                linearLayoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && playerService != null) {
            // Autoplay starts only when the service is stopped, or paused on another list, so a
            // running track is never interrupted; the requests are cleared either way.
            if (autoPlayTrackNumber >= 0) {
                boolean isSameList = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !isSameList))
                    playTrack(autoPlayTrackNumber);
                autoPlayTrackNumber = -1;
                startPlayPending = false;
            } else if (startPlayPending) {
                boolean isSameList = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !isSameList))
                    playTrack(0);
                startPlayPending = false;
            }
        }
    }

    private void playTrack(int index) {
        // Moves the local cursor first; the item is then read through the adapter, and nothing is
        // sent when it is null or the service is missing.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.playerType = 3;
            playerService.setCachingEnabled(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            // TRACK_INDEX tells the service which row to play from the playlist it has just been
            // given.
            intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so that refreshPlaybackUi takes the new now-playing text from the service.
            trackTitleView = null;

            // If the service is not bound, it is bound with the same play intent; otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily, and the time text is reset even when the layout has no
        // seek bar.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean play) {
        // The pause button shows only when play is requested and the service is playing this list;
        // for example, play=true while another list is playing still shows the play button.
        boolean show = play && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean differsFromLastBadHtml(String html) {
        // False for a null uri or for one equal to lastBadHtml, so only a new uri triggers a
        // Shoutcast fetch.
        boolean result = html != null;
        if (result)
            result = !html.equals(lastBadHtml);
        return result;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The fetch state is cleared at once, and the UI work is posted to the main-thread
        // handler, because the caller may not be on the UI thread.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed before dialog 2 is shown, and the fields are
                // filled first because onPrepareDialog for dialog 2 reads them.
                removeDialog(3);
                applyTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                differsFromLastBadHtml(item.uri);
            }
        });
    }

    private void applyTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // Real info means neither null nor the value returned by TrackInfo2.empty(), which is
        // compared by reference.
        if (info != null && info != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            // Adds two line separators and the song title when one is present: "Station" with song
            // "Song" gives "Station", a blank line, then "Song".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak, maximum,
            // and bitrate.
            shoutcast = "" +
                    getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections
        // for every item shown this way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void startBlink() {
        // Start flashing the time text to indicate that the track is paused.
        if (blinker != null)
            blinker.start();
    }

    private void stopBlink() {
        // Stop flashing the time text and return it to regular visibility.
        if (blinker != null && currentView != null) {
            blinker.stop();
            currentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts false, so the first blinker tick hides the time text and the next one shows it again.
     */
    private boolean blinkState = false;

    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            // Set the visibility of the time view according to the blink state,
            // then negate its value to be ready for the next iteration.
            if (currentView != null) {
                // Applies the current state and then flips it, giving alternating invisible and
                // visible ticks.
                currentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
}
