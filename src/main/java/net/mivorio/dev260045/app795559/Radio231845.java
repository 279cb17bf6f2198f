/*
 * Runs the radio playlist screen: it shows a playlist in a RecyclerView and forwards play, pause,
 * stop, next and previous requests to a bound AudioService through start intents. The playlist is
 * built straight from resource arrays, or loaded and expanded by the Radio231845_PlaylistManager
 * service, which answers with local broadcasts. Playback broadcasts from the audio service update
 * the title, elapsed time, play/pause buttons and list rows, but only while the service is playing
 * this activity's playlist. onStart binds the player and registers the receivers, and onStop
 * unbinds and unregisters them. Context menu actions cover setting a track as a system sound (a
 * permission flow kept in pendingRequestCode and pendingRingtoneType), sharing, cache downloads
 * and a track info dialog filled by background tasks.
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

public class Radio231845 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and both share paths
     * later pass it to AppInfo.getAppName when they have no other text to send.
     */
    int accentColor = -1;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted as the background of the
     * music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, recorded even when the title view is missing, so that it
     * can be saved in instance state and compared with the no_track string when playback stops.
     */
    private String statusText;

    // The audio service
    private AudioService audioService;

    // Broadcasts
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Receiver fields are non-null only between onStart and onStop; the null checks in onStart
     * keep a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, expand, save and error results from the playlist manager service.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; it registers and unregisters the receivers for broadcasts inside this
     * app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by cacheConnection when the cache service binds; several context menu actions fall back
     * to service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected of the cache connection until its onServiceDisconnected.
     */
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    // The playlist
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionHolder playlistLoader;

    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved and restored so that the dialog reopens at the
     * same place after recreation.
     */
    int trackInfoScrollY;
    /**
     * trackInfoTitle through trackInfoDescription hold the dialog's text; onPrepareDialog reads
     * them, and onSaveInstanceState writes them out so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener status text built by loadTrackInfo; an empty string hides the section in
     * the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; it is non-null from the context menu choice until
     * loadTrackInfo or a cancel clears it, and it is saved so a fetch can restart after
     * recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Compared against a stream URI by isNewBadHtml to decide whether a Shoutcast query is run;
     * volatile because it is read from task callbacks as well as the main thread.
     */
    volatile String lastBadHtml;

    // Request codes used by audio context menu
    private static final int REQUEST_CODE_RINGTONE = 1;
    /**
     * These three codes select the sound type in applyAudioAs and are also the permission request
     * codes that onRequestPermissionsResult maps back to the same type.
     */
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Distinct from the three sound codes so onActivityResult recognises a return from the system
     * write-settings screen.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu item groups
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Context menu entries use these values as group ids while the item id carries the track
     * index, so onContextItemSelected switches on the group and reads the track from getItemId.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_PLAY_AFTER_DOWNLOADING = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TO_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_SET_PLAYER_POS = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_SET_CACHE_POS = 18;
    private static final int CONTEXT_MENU_REMOVE_CACHE = 19;

    /**
     * Group for the track info entry, which onCreateItemContextMenu adds first whenever the
     * selected item exists.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog and
     * onPrepareDialog fills it before it is shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Assigned to audioService.playerType, and sent as the PLAYER_TYPE extra, each time the
     * activity hands its playlist to the service.
     */
    private static final int USE_CENTRALIZED_PLAYBACK = 3;

    /**
     * Second step of the set-as-sound flow, after the write-settings check. It stores both
     * arguments in the pending fields so a permission callback can resume, then either asks for
     * storage permission or, if that is already granted, calls setAsRingtone. setAsRingtone takes
     * the second argument as the track index. For example, REQUEST_CODE_NOTIFICATION with 4
     * becomes setAsRingtone(4, TYPE_NOTIFICATION).
     */
    private void applyAudioAs(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int ret = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        if (ret != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits behind an
            // OK/Cancel dialog instead of going straight to the permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code sent is the pending one, so
                                // onRequestPermissionsResult maps the answer back to the same
                                // sound type.
                                ActivityCompat.requestPermissions(Radio231845.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending pair, so a later onActivityResult
                                // or permission result cannot replay this request.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Dismissing the dialog with back or a tap outside counts as declining.
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                String prompt = getString(R.string.file_save_permission_request);
                showChoiceDialog(prompt, listener, cancelListener);
            }
            else {
                // No rationale needed: ask directly; the answer arrives in
                // onRequestPermissionsResult under requestCode.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        }
        else {
            // Permission is already held, so the request code is translated to the matching
            // RingtoneManager type; a code outside the three does nothing here.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setAsRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION:
                    setAsRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM:
                    setAsRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the work is done so a stale pair is not acted on later.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing an age limit in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * PlaylistManagerReceiver expands from resources in the second case.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231845.PlaylistManager.action.LOAD",
                null, this, Radio231845_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME",
                "Radio231845_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back-key and outside-tap dismissal, which neither button reports.
     */
    private void showChoiceDialog(final String message, final DialogInterface.OnClickListener listener,
                                  final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Final step of a track info fetch. It clears the task and pending item at once, then posts
     * the rest to the handler so that the dialog work runs on the handler's thread. The posted
     * code fills the trackInfo fields and calls showDialog(DIALOG_TRACK_INFO), which leads
     * onPrepareDialog to copy those fields into the views.
     */
    private void loadTrackInfo(final AudioItem item, final TrackInfo2 result) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // With no result, or with the TrackInfo2.empty() instance, only the item title
                    // is shown and the Shoutcast text stays empty, so its section is hidden.
                    if (result == null || result == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                    }
                    else {
                        // The song title goes under the item title after a blank line; for
                        // example, item "Jazz FM" and song "Blue" give "Jazz FM", an empty line,
                        // then "Blue".
                        String sep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The status line reads online for any non-zero online value and offline
                        // for zero.
                        int resId = R.string.metadata_status_offline;
                        if (result.online != 0) {
                            resId = R.string.metadata_status_online;
                        }
                        shoutcast = getString(resId) + sep;

                        // Each figure becomes one line ending in the separator, except bitrate,
                        // which closes the text without one.
                        int currentListeners = result.currentListeners;
                        int uniqueListeners = result.uniqueListeners;
                        shoutcast += getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + sep;

                        int peakListeners = result.peakListeners;
                        shoutcast += getString(R.string.metadata_peak_listeners, peakListeners) + sep;

                        int maxListeners = result.maxListeners;
                        shoutcast += getString(R.string.metadata_max_listeners, maxListeners) + sep;

                        int bitrate = result.bitrate;
                        shoutcast += getString(R.string.metadata_bitrate, bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked because this result does not supply them,
                    // so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts at the top of the dialog instead of an offset saved
                    // earlier.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Static forwarder that lets code outside this class body reach the private loadTrackInfo.
     */
    static void access$3100(Radio231845 radio, AudioItem item, TrackInfo2 result) {
        radio.loadTrackInfo(item, result);
    }

    /**
     * Resets the dialog scroll offset and returns the new value, 0.
     */
    static int access$5000(Radio231845 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the pending track and returns the new value, null.
     */
    static AudioItem access$5300(Radio231845 radio) {
        radio.pendingTrack = null;
        return null;
    }

    /**
     * Clears the current task reference and returns the new value, null.
     */
    static TrackInfoTask access$5500(Radio231845 radio) {
        radio.currentTask = null;
        return null;
    }

    /**
     * Applies the order mode to the activity's playlist and to the service's playlist, which may
     * be a different object, then stores the mode name under PLAYLIST_MODE in the shared
     * preference file. commit writes synchronously. A null or empty toastText shows nothing.
     */
    private void setShuffleMode(final Playlist.OrderMode shuffleMode, final String toastText) {
        if (playlist != null) {
            playlist.orderMode = shuffleMode;
        }
        Playlist sp = null;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        }
        if (sp != null) {
            sp.orderMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String name = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Like setShuffleMode, but the service is told through setRepeatMode before the local playlist
     * changes, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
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
                String name = repeatMode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Builds the share text for one item: the title with whichever of artist, album and year exist
     * in parentheses, then the URI if it is shareable. For example, title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)". An item without a title uses its URI alone, and
     * a null item gives an empty string. The result is wrapped in the listening_to resource.
     */
    private String getNowPlayingText(final AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The separator ", " is written only between present parts, so no leading or
                // trailing comma can appear inside the parentheses.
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
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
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
                nowPlaying = title;
            }
            else {
                // Without a title the URI is used even when hasShareableUri would reject it.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        String listeningTo = getString(R.string.listening_to, nowPlaying);
        return listeningTo;
    }

    /**
     * Maps one of the three RingtoneManager types to its display label; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(final int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = getString(resId);
        return name;
    }

    /**
     * Checks the preconditions for setting a track as a system sound and reports each failure with
     * a long toast: mounted external storage, a loaded playlist, and a valid index. It then hands
     * the item, playlist folder and type to SetRingtoneService; SetRingtoneReceiver is registered
     * for that service's RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsRingtone(final int trackIndex, final int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                boolean validIndex = playlist.isValidIndex(trackIndex);
                if (validIndex) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    String albumFolder = playlist.folder;

                    // Live streams have no file to copy, so they are rejected before any service
                    // is started.
                    if (item.type.isLiveStream()) {
                        String typeString = getRingtoneTypeName(type);
                        String error = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    else if (isCellularDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", albumFolder);
                        intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        int resId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    int resId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                }
            }
            else {
                int resId = R.string.error_no_playlist;
                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeString = getRingtoneTypeName(type);
            String error = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Toggled by each blink step so that successive runs alternate between hiding and showing the
     * time text.
     */
    private boolean blinkVisible = false;
    /**
     * Blinks the elapsed-time text while playback is paused. The receiver and the connection
     * callbacks start it on Paused and stop it on Preparing, Playing and Stopped, forcing the view
     * visible afterwards so it is not left hidden.
     */
    private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once per second while it plays. Each run shows the position and reposts
     * itself on the seek bar if one exists, otherwise on the time view. Once isPlaying turns false
     * it stops rescheduling, and updatePlaybackUi posts it again later. A position of -1 means the
     * service has none, so "0:00" is shown.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;

            if (seekBar == null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeCurrentText(TimeFormat.format(currentPosition));
                } else {
                    setTimeCurrentText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setTimeCurrentText(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setTimeCurrentText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * From API 23 an app needs the user's grant in a system screen to write system settings, which
     * setting a sound requires. On OK this opens that screen for this package. onActivityResult
     * then rechecks the grant and, if it was given, resumes through applyAudioAs using the pending
     * pair stored here.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:net.mivorio.dev260045.app795559");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        String prompt = getString(R.string.write_settings_permission_request);
        showChoiceDialog(prompt, listener, cancelListener);
    }

    /**
     * Reuses one Toast, so quick repeated messages replace the text of the visible toast instead
     * of queueing new ones.
     */
    private void showToast(final String text) {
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
     * Hands a freshly loaded or expanded playlist to the service while keeping its current track.
     * If the service holds a different playlist that also differs from the incoming one, it
     * returns without touching the service. Otherwise the current index is carried over and the
     * service's playback state is copied. If the service has no playlist, the incoming one is set
     * directly.
     */
    private void syncServicePlaylist(final Playlist incomingPlaylist) {
        if (audioService == null || incomingPlaylist == null) return;

        Playlist sp = audioService.getPlaylist();
        if (sp != null) {
            Playlist.prepare();
            if (!sp.matches(playlist)) {
                if (!sp.isSameAs(incomingPlaylist)) return;

                // The service's index is kept while the item at that index is still the playing
                // item; otherwise the playing item is searched for in the incoming list, by item
                // first and then by URI. For example, with the service index at -1 and the playing
                // item at incoming index 5, index 5 is chosen.
                int savedCurrentIndex = sp.getCurrentIndex();
                if (savedCurrentIndex == -1 || !AudioItem.areSame(sp.getItem(savedCurrentIndex),
                        audioService.getCurrentItem())) {
                    savedCurrentIndex = -1;
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        savedCurrentIndex = incomingPlaylist.indexOf(currentItem);
                        if (savedCurrentIndex == -1) {
                            savedCurrentIndex = incomingPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                }
                // If no match was found (-1), the incoming playlist keeps its own current index.
                if (incomingPlaylist.isValidIndex(savedCurrentIndex)) {
                    incomingPlaylist.setCurrentIndex(savedCurrentIndex);
                }
            }
            incomingPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(incomingPlaylist);
        audioService.playerType = USE_CENTRALIZED_PLAYBACK;
    }

    /**
     * Looks up the time view once and caches it; onStop clears the cache so a recreated layout is
     * looked up again.
     */
    private void setTimeCurrentText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The text is recorded in statusText before the view check, so a title set while the view is
     * missing is still saved and restored.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The pause button is shown only while the service plays this activity's playlist; playback of
     * another playlist leaves the play button visible.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; with lastBadHtml still null, any
     * non-null URI counts as new. onPrepareDialog uses this to choose between a Shoutcast query
     * and empty info.
     */
    private boolean isNewBadHtml(final String uri) {
        boolean isNewBadHtml = uri != null && !uri.equals(lastBadHtml);
        return isNewBadHtml;
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks the path the service resolves
     * for that name; CacheSyncTask calls it from its background thread.
     */
    private boolean cacheFileExists(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Produces "radio_event".
     */
    private static String getAnalyticsEventName() {
        String name = "Radio".toLowerCase() + "_event";
        return name;
    }

    @Override // MivorioActivity
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio231845_activity_title);
        return title;
    }

    @Override // MivorioActivity
    protected String getActivityTypeForAnalytics() {
        String type = "Radio";
        return type;
    }

    @Override // MivorioActivity
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Starting colors that stay in place until applyThemeColor assigns new ones.
     */
    private int themeColor = -536870913;
    private int themeTextColor = -536870913;

    /**
     * A textSwatch of -1 means no palette color is available, so the color comes from the text
     * color of the theme style named by the toolbar_theme attribute. Any other value is used as it
     * is. The color then tints the play, pause and stop icons with SRC_IN, which keeps each icon's
     * shape and replaces its color, and colors the title and time text.
     */
    private void applyThemeColor(final int textSwatch) {
        if (textSwatch == -1) {
            int styleResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // A styleResId of 0 means the attribute did not resolve, and themeColor then keeps its
            // previous value.
            if (styleResId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleResId));
            }
        }
        else {
            themeColor = textSwatch;
        }

        themeTextColor = themeColor;
        int styleResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            themeTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, styleResId), themeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Called with the toolbar colors; a swatch of -1 leaves the control bar background unchanged,
     * while the text swatch is always passed on, where -1 selects the theme's text color.
     */
    @Override // MivorioActivity
    protected void onToolbarSwatchReady(final int swatch, final int textSwatch) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout sb = (LinearLayout) findViewById(R.id.music_controls);
            if (sb != null) {
                sb.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textSwatch);
    }

    /**
     * On connect it takes the service from the binder's reference and refreshes the UI, then
     * restarts the blinker if our playlist is paused. Next it reconciles the playlists and plays
     * any track the launching intent asked for. The service reference may come back null, and the
     * later null checks cover that case.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName serviceName, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistActive()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist asp = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist.
                if (asp == null || asp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = USE_CENTRALIZED_PLAYBACK;
                    audioService.setCachingEnabled(false);
                }
                else if (playlist.isSameAs(asp)) {
                    // Use the service's copy of this playlist
                    playlist = asp;
                    audioService.playerType = USE_CENTRALIZED_PLAYBACK;
                    audioService.setCachingEnabled(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(asp);
                    }
                }

                // Start playing any track requested by the launching intent
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName container) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds, it merges the shared cache index file and switches to this
     * activity's state file, CACHE_STATE_FILE.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName serviceName, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.setCurrentFile(CACHE_STATE_FILE);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName container) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each entry is added with the track index as its item id and the action as its group id,
     * which onContextItemSelected decodes. An invalid index adds nothing. The header falls back to
     * a generic title when the item is null, and the ringtone entry needs both the enabled flag
     * and a telephony device.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

        AudioItem selectedItem = playlist.getItem(trackIndex);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isCellularDevice()) {
            menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns true if the audio service is playing this activity's playlist.
     */
    private boolean isPlaylistActive() {
        // AudioServiceReceiver returns early when this is false, so broadcasts about another
        // playlist do not change this screen.
        boolean isActive = audioService != null && (playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
        return isActive;
    }

    /**
     * Before API 23 there is no runtime grant for writing settings, so the check is treated as
     * passed.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Selects the track in the playlist, fetches it through the adapter, and returns if there is
     * none, which also covers a missing adapter. The playlist and TRACK_INDEX go to the service as
     * a play action. trackTitleView is cleared so updatePlaybackUi refetches the now-playing text.
     * When not yet bound, the same intent is bound, and onServiceConnected updates the UI. Nothing
     * is played while audioService is null.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (trackItem == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = USE_CENTRALIZED_PLAYBACK;
            audioService.setCachingEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Publishes an empty template playlist (folder, modes and class-name id) through the manager's
     * static holder. It then asks the manager to expand it from the four resource arrays and save
     * the result to the JSON file. The refresh spinner shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231845.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio231845_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Radio231845/radio_playlist_795559_260045_231845";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.orderMode = getCurrentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Uses the same id as the playlist onCreate builds from resources.
        builder.id = getClass().getName();
        Radio231845_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio231845_track_files);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio231845_track_titles);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio231845_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                      R.array.Radio231845_track_types);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME",
                "Radio231845_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The manager reads the playlist from its static holder, so setCurrentPlaylist must run before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231845.PlaylistManager.action.SAVE",
                null, this, Radio231845_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME",
                "Radio231845_playlist.json");
        Radio231845_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist. It then
     * scrolls to the row stored under LIST_INDEX by savePlaybackState. A pending autoplay request
     * runs only if the service is stopped, or paused on another playlist, so current playback is
     * not interrupted. The request flags are cleared either way.
     */
    private void updateList() {
        if (recycler == null) return;

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(Radio231845.this, this,
                    Radio231845.this, playlist, R.layout.audio_list_row_radio231845);
            recycler.setAdapter(adapter);
        }
        else {
            adapter = recycler.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        // The scroll index lives in this activity's private preferences, a different store from
        // the getPrefs file that holds the playlist modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            // For example, with autoPlayTrack 2 while the service plays this playlist, nothing is
            // started and the request is dropped.
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                      (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                      (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and
     * setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app795559.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private static final String LIST_INDEX = "listIndex";

    /**
     * -1 means no request is waiting; applyAudioAs and requestWriteSettingsPermission set these,
     * and the permission, activity-result and dialog callbacks read or clear them.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private Playlist.OrderMode getCurrentShuffleMode() {
        Playlist.OrderMode mode = Playlist.OrderMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.orderMode;
            }
            else if (audioService != null) {
                mode = audioService.getOrderMode();
            }
            else {
                mode = Playlist.OrderMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Created with the activity, so work posted from task callbacks runs on the thread that
     * created it.
     */
    private final Handler handler = new Handler();
    /**
     * serviceBound is true from onServiceConnected until onStop; serviceBinding marks a bind in
     * flight so onStart and playTrack do not bind twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private static final String CACHE_STATE_FILE = "Radio231845_cache.dat";
    /**
     * Created in onCreate; many methods reach the adapter through it without a null check, so they
     * need onCreate to have run.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the menu keeps the refresh item, which requires refreshNeeded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu applies
     * it, and it survives recreation through instance state.
     */
    private boolean progressPending;
    /**
     * Whether the resource playlist must be expanded by the manager service; it controls saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Expanding the refresh item's action view shows the progress indicator; with no menu item yet
     * the request is remembered in progressPending.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending too, so a pending spinner is not shown once the operation has ended.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Refreshes the controls only while the service plays this activity's playlist. The title is
     * fetched only when trackTitleView is null, which playTrack and onStop arrange. A playing
     * service restarts the once-per-second position polling, and without a track the time shows
     * "0:00".
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlaylistActive()) return;

        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                String statusText = audioService.getNowPlayingText();
                setTrackTitle(statusText);
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                setTimeCurrentText(TimeFormat.format(currentPosition));
            }
            else {
                setTimeCurrentText("0:00");
            }
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
        else {
            setTimeCurrentText("0:00");
        }
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Negative indices are ignored before anything is played.
     */
    @Override
    public final void onItemClick(final int trackIndex) {
        if (trackIndex < 0) return;

        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override // MivorioActivity
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" argument.
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override // MivorioActivity
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        return names;
    }

    @Override // MivorioActivity
    protected boolean isToolbarEnabled() {
        boolean enabled = true;
        return enabled;
    }

    @Override // MivorioActivity
    protected boolean isDetailActivity() {
        boolean isDetail = false;
        return isDetail;
    }

    @Override // MivorioActivity
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and list, restores saved dialog and status state, and reads an autoplay
     * index from the intent. It then chooses how the playlist arrives. An idle manager means
     * either a load of saved JSON, answered by broadcast, when the playlist is expandable, or a
     * playlist built straight from resources. A busy manager means waiting for its broadcasts and
     * showing the spinner while it expands.
     */
    @Override // MivorioActivity
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio231845_activity_title);

        // The controls stub is replaced by the radio_controls layout; if inflation returns nothing
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View progressView = stub.inflate();
            if (progressView == null) {
                stub.setVisibility(View.GONE);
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

        // Becomes true when a track info dialog was showing or a fetch was pending before
        // recreation; it changes the load age below.
        boolean trackInfoPending = false;
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }
        if (savedInstanceState != null) {
            // Restores the dialog fields, status text and refresh flags written by
            // onSaveInstanceState, then shows the restored title at once.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WAITING);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the intent asked for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        boolean isLoading = Radio231845_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio231845_track_types, R.array.Radio231845_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                long maxAge = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || trackInfoPending) {
                    // An age of 0 is passed instead when a track info dialog was showing or
                    // pending.
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built in place from the four resource arrays and
                // shown at once, with no service round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio231845/radio_playlist_795559_260045_231845";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio231845_track_files,
                        R.array.Radio231845_track_titles,
                        R.array.Radio231845_track_descriptions,
                        R.array.Radio231845_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.orderMode = getCurrentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                updateList();
            }
        }
        else {
            // With saved state, playlistExpandable and refreshNeeded were already restored above;
            // otherwise they are recomputed here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio231845_track_types, R.array.Radio231845_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean isExpanding = Radio231845_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                showRefreshProgress();
            }
        }

        // Set the volume for radio music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Stores the current rotation, which starts at -1 as the invalid marker.
            lastRotation = display.getRotation();
        }
        // Initial coloring from the theme, before any toolbar swatch arrives.
        applyThemeColor(-1);
    }

    /**
     * -1 means no track requested; onCreate reads it from the intent, and onServiceConnected or
     * updateList consumes it.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    private boolean refreshNeeded;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private int lastRotation = -1; // Invalid rotation
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    boolean showingTrackInfo;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;
    /**
     * Feature switches for the context menu entries: only share starts enabled, and
     * onContextItemSelected checks each flag again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareButton = true;

    /**
     * When showShareButton is set, the share item is forced into the action bar with its icon;
     * otherwise it is removed. The refresh item stays only when refreshNeeded is set, and it is
     * kept in refreshMenuItem so the spinner can be driven, including a request that came before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareButton) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument variant, passing the inflater and
        // false.
        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Repeat items count as handled only when a playlist exists, and the shuffle items leave
     * handled false, so those cases also reach super.onOptionsItemSelected. Anything handled here
     * returns true.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(Radio231845.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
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

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.OrderMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.OrderMode.SHUFFLE, null);
                break;

            // The scroll position and playback state are saved before expanding, so updateList can
            // restore the scroll when the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text prefers the service's now-playing text, unless it equals the no_track
            // string, followed by the current item's shareable URI. Without a track in the service
            // it uses the playlist's current item, and if the text is still empty it falls back to
            // the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!trackTitle.equals(noTrack)) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String appName = AppInfo.getAppName(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) return true;

            return false;
        }
        return true;
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String LAST_BAD_7_HTML = "LastBad7Html";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String START_PROGRESS_WAITING = "StartProgressWhenActionReady";

    private static final String REFRESH_ACTION_NEEDED = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATUS_TEXT = "StatusText";

    /**
     * The request code selects the sound type, and pendingRingtoneType holds the track index to
     * use. An empty grantResults array, as from an interrupted request, does nothing. The pending
     * pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Back from the write-settings screen: resultCode is not used, and the grant is rechecked
     * directly. When granted with a pending pair, applyAudioAs resumes and moves on to the storage
     * permission; otherwise the pair is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    applyAudioAs(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onStart for the five playback actions and ignored entirely unless our playlist
     * is active. STATE_CHANGED drives the buttons, blinker, time and title. POSITION_CHANGED
     * updates the time, and NOW_PLAYING_TEXT_CHANGED and ERROR set the title. The STATE extra must
     * be a PlaybackState constant name, since Enum.valueOf throws for any other value.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive()) return;

            if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button before audio starts and resets the progress
                    // to zero.
                    case Preparing:
                        if (audioService != null) {
                            String statusText = audioService.getNowPlayingText();
                            setTrackTitle(statusText);
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null) {
                            if (timeCurrentView != null) {
                                titleBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi restarts the once-per-second position polling for the
                        // new playback.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null) {
                            if (timeCurrentView != null) {
                                titleBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up lazily here, since onStop clears the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            if (timeCurrentView != null) {
                                titleBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                             }
                        }
                        String noTrack = getString(R.string.no_track);
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so the rows can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the seek bar when there is one; the time text is updated
                // either way.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormat.format(seekPosition);
                    setTimeCurrentText(timeText);
                }
                else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormat.format(seekPosition);
                    setTimeCurrentText(timeText);
                }
            }
            else if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // service is stopped becomes "", unless the title currently shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED adopt the manager's playlist, reset
     * repeat to OFF, apply the order mode, sync it into the service and refresh the list.
     * NOT_LOADED falls back to expanding from resources. An ERROR with ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app795559.Radio231845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist directly only if it has none or holds one that
                // isSameAs the playlist being replaced. For example, a service playing another
                // screen's playlist leaves resetPlayer false, and syncServicePlaylist also returns
                // early for it.
                boolean resetPlayer = audioService != null;
                if (audioService != null) {
                    Playlist sp = audioService.getPlaylist();
                    if (sp != null) {
                        if (!sp.isSameAs(playlist)) {
                            resetPlayer = false;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode shuffleMode = getCurrentShuffleMode();
                Playlist pl = Radio231845_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    // After loading, the adopted playlist, with its modes, is written back through
                    // the manager.
                    savePlaylist();
                    if (resetPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = USE_CENTRALIZED_PLAYBACK;
                    }
                    updatePlaybackUi();
                    // Checked after the swap, so a restored paused state restarts the blinker.
                    if (audioService != null && isPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app795559.Radio231845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app795559.Radio231845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED but without savePlaylist, since expandPlaylist
                // already asked the manager to save after expanding; the spinner is hidden at the
                // end.
                boolean resetPlayer = audioService != null;
                if (audioService != null) {
                    Playlist sp = audioService.getPlaylist();
                    if (sp != null) {
                        if (!sp.isSameAs(playlist)) {
                            resetPlayer = false;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.OrderMode shuffleMode = getCurrentShuffleMode();
                Playlist pl = Radio231845_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.orderMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    if (resetPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = USE_CENTRALIZED_PLAYBACK;
                    }
                }
                hideRefreshProgress();
            }
            else if ("net.mivorio.dev260045.app795559.Radio231845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app795559.Radio231845.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI, and load and save errors are absorbed.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binds the audio service with its START action and player type unless already bound or
     * binding, then registers the three receivers with the local broadcast manager.
     * updatePlaybackUi does nothing until the service connects and our playlist is active.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            String action = "net.mivorio.dev260045.app795559.audio.action.START";
            Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", USE_CENTRALIZED_PLAYBACK);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("net.mivorio.dev260045.app795559.Radio231845.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231845.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app795559.Radio231845.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds the player and unregisters the receivers. The cached title and seek bar
     * views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio231845_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible and the layout manager
     * reports -1), plus the playlist's playback state name and current index, in the activity's
     * private preferences. For example, a list scrolled to row 7 while paused on track 3 stores
     * listIndex 7, playerState Paused and currentTrack 3.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollIndex == -1) {
                scrollIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, scrollIndex);

                    if (playlist != null) {
                        String stateStr = playlist.playbackState.name();
                        editor.putString("playerState", stateStr);
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retained = false;
    }

    /**
     * The pending track is written only when present, so restoring reads null otherwise. The
     * dialog scroll offset is taken from the live scroll view and saved only while the dialog
     * shows.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WAITING, progressPending);
        outState.putBoolean(REFRESH_ACTION_NEEDED, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable playlist, the manager's saved status decides the next step: EXPANDED
     * expands again, SAVED reloads with a one-day limit (86,400,000 ms), and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio231845_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running info fetch so it does not report into a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retained = true;
        Object retainObj = super.onRetainCustomNonConfigurationInstance();
        return retainObj;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the fetch behind the
     * progress dialog. For each of artist, album, year, Shoutcast and description, an empty value
     * hides the heading, divider and text together, and a non-empty value shows them with the text
     * set. The title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                String text = trackInfoArtist;
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (text == null || text.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                text = trackInfoAlbum;
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (text == null || text.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                text = trackInfoYear;
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (text == null || text.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                text = trackInfoShoutcast;
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (text == null || text.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                text = trackInfoDescription;
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (text == null || text.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; scrolling earlier would have nothing to move. The saved offset
                        // is reapplied only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        Runnable update = new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        };
                        if (scrollView != null) {
                            scrollView.post(update);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem pt = pendingTrack;
            if (pt != null) {
                boolean isStream = pt.type.isLiveStream();
                if (isStream) {
                    String uri = pt.uri;
                    if (isNewBadHtml(uri)) {
                        pendingTrack = pt;
                        Radio231845Closure15 callback = new Radio231845Closure15(this, pt);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        currentTask = task;
                        task.execute(new String[] {pt.uri});
                    }
                    else {
                        loadTrackInfo(pt, TrackInfo2.empty());
                    }
                }
                else {
                    pendingTrack = pt;
                    Radio231845Closure16 callback = new Radio231845Closure16(this, pt);
                    boolean isAsset = pt.isAsset();
                    String trackUri;
                    if (isAsset) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;
                        try {
                            trackUri = pt.uri;
                            // Assets sit under the playlist folder; for example, folder "music"
                            // and URI "a.mp3" open "music/a.mp3".
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && audioFolder.equals("") == false) {
                                trackUri = audioFolder + "/" + trackUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackUri);
                            task.execute(new AssetFileDescriptor[] {afd});
                        }
                        catch (IOException e) {
                            // A failed open clears the fetch state before posting
                            // Radio231845Closure17 with the item, so no stale task or item
                            // remains.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Radio231845Closure17(this, pt));
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        currentTask = task;
                        task.execute(new String[] {pt.uri});
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Radio231845Closure18(this));
                }
            }
        }
    }

    /**
     * Any phone type other than PHONE_TYPE_NONE counts as cellular; without a TelephonyManager the
     * device is treated as cellular.
     */
    private boolean isCellularDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * The track info dialog's view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its fields; OK and cancel both clear showingTrackInfo. The
     * progress dialog's cancel stops the running task and removes the dialog, so the next
     * showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dlg = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                int resId = R.layout.audio_track_info;
                trackInfoView = factory.inflate(resId, null);
                dlg = new AlertDialog.Builder(Radio231845.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                pd.setMessage(message);
                pd.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
                pd.setOnCancelListener(onCancel);
                dlg = pd;
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * Play hands the playlist to the service and starts playback at the playlist's current index,
     * or 0 without a playlist. Pause and stop send the matching actions. Previous and next go
     * through the service while our playlist is active; otherwise they move the local cursor and
     * redraw the list.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) return;

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = USE_CENTRALIZED_PLAYBACK;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", USE_CENTRALIZED_PLAYBACK);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isPlaylistActive()) {
                String action = audioService.getPreviousAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                String error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                String action = audioService.getNextAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                String error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Flips between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
            Playlist.OrderMode shuffleMode = getCurrentShuffleMode();
            String toastText = null;
            if (shuffleMode == Playlist.OrderMode.SEQUENTIAL) {
                shuffleMode = Playlist.OrderMode.SHUFFLE;
                toastText = getString(R.string.audio_shuffle_is_on);
            }
            else {
                shuffleMode = Playlist.OrderMode.SEQUENTIAL;
                toastText = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(shuffleMode, toastText);
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

                default:
                    break;
            }
        }
    }

    /**
     * Item id -1 goes to the base class; otherwise the group id picks the action and the item id
     * is the track index. Sound entries check the write-settings grant first, then applyAudioAs
     * handles storage permission. Stop, pause and cache reset act only on the service's current
     * track of this playlist. Recognised groups return true even when their feature flag is off.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) return super.onContextItemSelected(item);

        Intent intent = null;
        AudioItem selectedItem = null;
        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        applyAudioAs(REQUEST_CODE_RINGTONE, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        applyAudioAs(REQUEST_CODE_NOTIFICATION, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        applyAudioAs(REQUEST_CODE_ALARM, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM, itemId);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String text = getNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                String appName = AppInfo.getAppName(this, accentColor);
                                text = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        boolean isStream = selectedItem.type.isLiveStream();
                        // Only the pending item is set here; showDialog leads to onPrepareDialog,
                        // which starts the fetch task.
                        pendingTrack = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_SET_PLAYER_POS:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = USE_CENTRALIZED_PLAYBACK;
                        audioService.setCachingEnabled(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_SET_CACHE_POS:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = USE_CENTRALIZED_PLAYBACK;
                        audioService.setCachingEnabled(false);
                        // For the playing track, playback is reset as well as the cached progress;
                        // for any other track only the cache progress is zeroed.
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            String trackUri = playlist.getItemUrl(itemId);
                            audioCacheService.setProgress(trackUri, 0);
                        }
                        needUpdate = true;
                    }
                    else if (audioCacheService != null) {
                        String trackUri = playlist.getItemUrl(itemId);
                        audioCacheService.setProgress(trackUri, 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = USE_CENTRALIZED_PLAYBACK;
                        audioService.setCachingEnabled(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_REMOVE_CACHE:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        String uri = selectedItem.uri;
                        if (audioCacheService != null) {
                            // Without a bound cache service the delete is sent as a DELETE intent
                            // that starts the service.
                            audioCacheService.delete(uri);
                        }
                        else {
                            String action = "net.mivorio.dev260045.app795559.AudioCache.action.DELETE";
                            intent = new Intent(action, null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", uri);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_PLAY_AFTER_DOWNLOADING:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        boolean isDownloadable = selectedItem.isDownloadable();
                        boolean isStream = selectedItem.type.isLiveStream();
                        if (isDownloadable && !isStream) {
                            // Each PendingIntent gets its own RequestCodes.next() code, because
                            // PendingIntents whose intents differ only in extras are matched as
                            // the same one unless their request codes differ.
                            int requestCode = RequestCodes.next();
                            Playlist relevantPlaylist = playlist;
                            String title = selectedItem.title;
                            intent = new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", itemId);
                            intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", USE_CENTRALIZED_PLAYBACK);
                            if (relevantPlaylist != null) {
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID",
                                        relevantPlaylist.id);
                            }
                            String prefix = Radio231845_PlaylistManager.getActionPrefix();
                            intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (title != null && title.isEmpty() == false) {
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", title);
                            }
                            // The PLAY intent carries a second PendingIntent that reloads the
                            // playlist JSON, along with the playlist id and manager prefix.
                            Intent loadIntent = Radio231845_PlaylistManager.createLoadIntent(this,
                                    "Radio231845_playlist.json");
                            intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent operation = PendingIntent.getService(this, requestCode, intent, 0);
                            if (operation != null) {
                                if (audioCacheService != null) {
                                    // The bound cache service downloads and then fires the PLAY
                                    // PendingIntent; when unbound, the same request goes out as a
                                    // DOWNLOAD intent with AUTOPLAY set.
                                    audioCacheService.downloadWithOptions(selectedItem.uri, false, true, operation);
                                }
                                else {
                                    // Service isn't bound, so start it with a download request
                                    Intent downloadIntent = new Intent(
                                            "net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI",
                                            selectedItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT",
                                            operation);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_TO_CACHE:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        boolean isDownloadable = selectedItem.isDownloadable();
                        boolean isStream = selectedItem.type.isLiveStream();
                        if (isDownloadable && !isStream) {
                            String uri = selectedItem.uri;
                            if (audioCacheService != null) {
                                audioCacheService.download(uri);
                            }
                            else {
                                intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", uri);
                                intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service; when it is unbound nothing is sent.
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        String uri = selectedItem.uri;
                        audioCacheService.cancelDownload(uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reconciles cache records with the files on disk and with the player off the main thread;
     * activity must be set before execute. For each track it clears the cached flag of a record
     * whose file is gone, and it marks a DOWNLOADED record as cached or resets it to NONE. It
     * returns whether any record changed, and onPostExecute then redraws the list on the main
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio231845 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = FileUtils.isExternalStorageAvailable();
                boolean canDownload = FileUtils.isExternalStorageWritable();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is compared
                    // against AudioItem.empty().
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only on writable storage and only for
                                // downloadable items that are not live streams.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing and PAUSED while paused. A stopped player leaves it
                            // unchanged through continue.
                            if (isActive && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the file-versus-flag reconciliation runs, and changed
                    // is set only when a record was updated.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Cancellation or an unchanged cache skips the redraw.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
