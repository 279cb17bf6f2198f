/*
 * Shows a list of radio stations and controls their playback. The playlist is either built
 * directly from resource arrays or loaded and expanded by a playlist manager service. Playback
 * itself is handed to a bound AudioService through start-service intents. onStart binds the player
 * service and registers local receivers for playback state, ringtone results and playlist-manager
 * results; onStop saves the playlist, unbinds and unregisters them, so anything that depends on
 * the service only takes effect while the activity is started. The playlist field is the shared
 * state: it is replaced whenever the manager broadcasts a loaded or expanded list, and it is
 * merged with the service's own playlist so the current track survives. Context menu entries lead
 * to track info dialogs, sharing, cache downloads, and setting a track as a ringtone, notification
 * or alarm sound after permission checks.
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
 * Implements the click, item-click and context-menu callbacks itself, so the control buttons and
 * the PlaylistAdapter can route every user action back to this activity.
 */
public class Radio231998 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean showMusicControls = true;
  /**
   * Static, so it is shared by all instances of this screen; isParentReachable asks it whether the
   * parent screen can be reached for the "material" key.
   */
  private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  // UI
  int colorScheme = -1;
  private Playlist playlist;
  /**
   * Together with pendingTrackIndex, records which sound type (1 ringtone, 2 notification, 3
   * alarm) and which track a permission request belongs to, so the dialog, settings and permission
   * callbacks can finish the job later. -1 means nothing is pending, and both fields are always
   * reset together.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Last text written to the track title, kept even when the view is missing; it is saved across
   * recreation and compared with the no_track string to decide whether stopping should blank the
   * title.
   */
  private String statusText;
  /**
   * True when a refresh spinner was requested before the refresh menu item existed;
   * onCreateOptionsMenu replays the request once the item is available.
   */
  private boolean refreshProgress;
  /**
   * Decides whether the options menu keeps its refresh item; it is only set true when the playlist
   * is expandable, and it is saved with the instance state.
   */
  private boolean needRefresh;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * serviceBinding marks a bind call in flight so onStart does not bind twice; serviceBound is set
   * once onServiceConnected runs and cleared by onStop or a disconnect.
   */
  private boolean serviceBinding = false;
  private boolean cacheBound;
  private boolean serviceBound = false;
  /**
   * Rotation of the default display as read in onCreate; -1 until then.
   */
  private int displayRotation = -1;
  /**
   * True when the resource arrays describe a playlist that the manager service must expand rather
   * than one built in place. It drives loading in onCreate, reloading in onRestart and saving in
   * onStop.
   */
  private boolean playlistExpandable;
  /**
   * One Toast is kept and reused by showToast, so a new message replaces the text of the previous
   * one instead of queueing another toast.
   */
  private Toast toast = null;
  private int toolbarColor;
  /**
   * ARGB default of mostly opaque white; applyThemeColors overwrites it with the toolbar theme's
   * text color or the color supplied by onToolbarSwatchReady.
   */
  private int textColor = 0xdfffffff;
  private MenuItem refreshItem;
  private int tintColor = 0xdfffffff;
  // Actions
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Background cache reconciliation; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheTask;
  // Service
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  // Blink
  private boolean blinkVisible = false;
  /**
   * Track index taken from the launching intent's AutoPlayTrack extra. It is played once both the
   * playlist and the service are ready, either in onServiceConnected or in updateTrackList. -1
   * means none, and it is reset to -1 after use.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayFirst;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean ringtoneAllowed = false;
  // Receivers
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Set when the activity hands over a non-configuration instance during a configuration change,
   * and cleared again in onPause.
   */
  private boolean retainingInstance;
  private CacheConnectionHolder playlistHelper;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Cache service instance received through cacheConnection. Whenever it is null, the cache
   * actions fall back to sending equivalent intents to AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  // Track info
  View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched. Non-null means the progress dialog (id 3) is active, and a
   * value restored in onCreate also counts as track info being on screen.
   */
  AudioItem trackInfoItem;
  int trackInfoScrollY;
  /**
   * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live stream's URI by isNewTrackInfo; marked volatile so that a write made on
   * one thread is visible to readers on another.
   */
  volatile String lastBadHtml;
  /**
   * True while the info dialog is open; its OK and cancel handlers clear it, and it is saved so
   * the dialog state survives recreation.
   */
  boolean showingTrackInfo;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  private TextView trackTitleView;
  /**
   * Drives the pause indicator: it is started when playback pauses and stopped on Preparing,
   * Playing and Stopped, where the label is also forced back to visible so it never stays hidden.
   */
  private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
    @Override
    public void run() {
      // The toggle does nothing until setTimeText or another lookup has cached the time label.
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Created on the activity's thread, the main thread, so runnables posted from callbacks can
   * safely update views.
   */
  private final Handler handler = new Handler();
  /**
   * Connection to the player service. On connect it reconciles the activity's playlist with the
   * service's and then performs any pending auto-play.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Takes the service instance out of the binder's reference; the null checks that follow
      // cover the case where no instance is obtained.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      isStreamingRadio();
      syncPlayerUi();
      // A paused session of this playlist restarts the blinking time label, because the state
      // broadcast that normally starts it may have arrived while the activity was not listening.
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkHelper != null)
          blinkHelper.start();
      }
      // If the service already holds a non-empty playlist that isSameAs this one, the activity
      // adopts the service's object so both share one current index and state. If the service has
      // no playlist, or an empty one, it is given the activity's list. A non-empty service
      // playlist that differs is left untouched.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            // Player type 3 is the value this screen uses in every start intent and every
            // assignment to the service.
            audioService.playerType = 3;
            audioService.setCachingEnabled(isCacheEnabled());
            isCacheEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setCachingEnabled(isCacheEnabled());
        }
        isCacheEnabled();
        // A pending auto-play index wins over autoPlayFirst; both flags are cleared so that a
        // later reconnect does not restart playback.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
          return;
        }
        if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared here; audioService keeps its last reference until onDestroy
      // clears it.
      serviceBound = false;
    }
  };
  /**
   * Connection to the cache service. On connect it loads and merges the cache records from
   * audio_cache.dat, then switches the service to this screen's own cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Cast the IBinder and get the AudioCacheService instance
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.loadAndMerge("audio_cache.dat");
      audioCacheService.setCurrentFile("Radio231998_cache.dat");
      isCacheEnabled();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Clears the bound flag and playlistHelper; audioCacheService keeps its last reference.
      cacheBound = false;
      playlistHelper = null;
      isCacheEnabled();
    }
  };
  /**
   * Refreshes the time display once a second while the service reports playing. It reschedules
   * itself only while isPlaying() is true, so a pause or stop ends the loop on its own. When a
   * seek bar exists it also moves the bar and posts through it; otherwise it posts through the
   * time label.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // -1 means the service has no position, shown as 0:00; otherwise formatTime turns the
          // position into display text.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(formatTime(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          isStreamingRadio();
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(formatTime(position));
          }
          else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  // Fixed settings of this activity
  private static boolean isPodcast() {
    return false;
  }

  private static boolean isStreamingRadio() {
    return true;
  }

  private static boolean isNowPlayingTextEnabled() {
    return true;
  }

  private static boolean isCacheEnabled() {
    return false;
  }

  private static Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  private static String formatTime(int position) {
    return TimeFormat.format(position);
  }

  /**
   * Builds the share sentence for an item. Empty album, artist or year are treated as absent. Any
   * present ones go in parentheses after the title, ordered album, artist, year, and separated by
   * commas. Example: title "Station A", album "", artist "Ann", year "1999" gives "Station A (Ann,
   * 1999)". A shareable URI follows after a space. With no title the URI alone is used, and with
   * neither the listening_to string receives empty text.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        if (album != null && album.length() == 0)
          album = null;
        if (artist != null && artist.length() == 0)
          artist = null;
        if (year != null && year.length() == 0)
          year = null;
        if (album != null || artist != null || year != null) {
          title += " (";
          if (album != null) {
            title += album;
            if (artist != null)
              title += ", " + artist;
            if (year != null)
              title += ", " + year;
          }
          else if (artist != null) {
            title += artist;
            if (year != null)
              title += ", " + year;
          }
          else if (year != null)
            title += year;
          title += ")";
        }
        // The shareable URI is only appended when the item has a title; the title-less branch uses
        // the raw URI whether or not it is shareable.
        if (item.hasShareableUri()) {
          if (title.length() > 0)
            title += " ";
          text = title + item.uri;
        }
        else
          text = title;
      }
      else if (item.uri != null && item.uri.length() > 0)
        text = item.uri;
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Records the request so the later callbacks can finish it, then checks external storage write
   * permission. When it is granted, the code maps directly to a sound type (1 ringtone, 2
   * notification, 3 alarm; any other code does nothing) and the pending state is cleared.
   * Otherwise a rationale dialog or a direct request follows, using the same code so that
   * onRequestPermissionsResult can map it back.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // The negative button shares this listener, so any button other than the positive one
            // drops the pending request.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio231998.this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showPermissionDialog(message, positiveListener, cancelListener);
      }
      else
        // File save permission has not been granted yet. Request it directly.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
    else {
      switch (requestCode) {
        case 1:
          setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Sends LOAD for the saved playlist file to the manager service, with maxAge passed as the
   * maximum age in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, both of which PlaylistManagerReceiver handles.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.action.LOAD", null, this,
                               Radio231998_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231998_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons, so it must switch on the button id. Dismissing through
    // back or an outside touch calls cancelListener instead.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Receives fetched info and posts the dialog work to the main-thread handler. It clears the task
   * and item first, removes the progress dialog (id 3), and fills the info fields. With no info,
   * only title and description are kept. Otherwise the stream's song title goes below the item
   * title after a blank line, and a status block lists online state, current and unique listeners,
   * peak, max and bitrate. Then it shows dialog 2.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          // == compares by reference with the object returned by TrackInfo2.empty().
          if (info == null || info == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
          }
          else {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            String shoutcastInfo =
                    getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = shoutcastInfo;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
          }
          // New info always opens scrolled to the top; only a restored dialog keeps an earlier
          // scroll position.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewTrackInfo(item.uri);
        }
      });
    }
  }

  /**
   * Static entry that forwards fetched info to showTrackInfo on the given activity.
   */
  static void access$3100(Radio231998 radio, AudioItem item, TrackInfo2 info) {
    radio.showTrackInfo(item, info);
  }

  /**
   * Static helper that resets the activity's trackInfoScrollY and returns 0.
   */
  static int access$5000(Radio231998 radio) {
    radio.trackInfoScrollY = 0;
    return 0;
  }

  /**
   * Static helper that clears the activity's trackInfoItem and returns null.
   */
  static AudioItem access$5300(Radio231998 radio) {
    radio.trackInfoItem = null;
    return null;
  }

  /**
   * Static helper that clears the activity's trackInfoTask and returns null.
   */
  static TrackInfoTask access$5500(Radio231998 radio) {
    radio.trackInfoTask = null;
    return null;
  }

  /**
   * True when the URI is non-null and differs from lastBadHtml. For example, with lastBadHtml null
   * any non-null URI counts as new. onPrepareDialog treats false as a reason to show empty info at
   * once instead of fetching.
   */
  private boolean isNewTrackInfo(String fullHtml) {
    return fullHtml != null && !fullHtml.equals(lastBadHtml);
  }

  /**
   * Play and pause swap visibility. The flag only counts when the service holds this playlist, so
   * playback of another playlist shows the play button here. The buttons are looked up lazily and
   * then cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    isPlaying = isPlaying && isPlayingThisPlaylist();
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (isPlaying)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (isPlaying)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Explains the need, then opens the system write-settings screen for this package with request
   * code 50. onActivityResult checks canWriteSettings again and resumes the pending sound request
   * from there.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showPermissionDialog(message, positiveListener, cancelListener);
  }

  /**
   * Ignores null or empty messages and updates the single reused Toast with the new text.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Prepares newPlaylist to replace the service's playlist while keeping the service's current
   * position. If the service's list matches the activity's old list, the index logic is skipped.
   * If it matches neither the old nor the new list, the method returns and the service is left
   * alone. Otherwise the index carries over: the service's own index is kept while its item is
   * still the one playing, else the playing item is looked up in the new list by identity and then
   * by URI.
   */
  private void mergeServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches((Object) playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          int which = servicePlaylist.getCurrentIndex();
          // Example: the service's index is 2 but its current item is the station now at index 4
          // of the new list, so indexOf finds 4 and the new list becomes current at 4. If the item
          // cannot be found, which stays -1, fails isValidIndex, and the new list keeps its own
          // index.
          if (which == -1 || !AudioItem.areSame(servicePlaylist.getItem(which), audioService.getCurrentItem())) {
            AudioItem nowPlayingItem = audioService.getCurrentItem();
            if (nowPlayingItem != null) {
              which = newPlaylist.indexOf(nowPlayingItem);
              if (which == -1)
                which = newPlaylist.indexOfUri(nowPlayingItem.uri);
            }
            else
              which = -1;
          }
          if (newPlaylist.isValidIndex(which))
            newPlaylist.setCurrentIndex(which);
        }
        // The playback state is copied whenever the service had a playlist, so the new list
        // reports the same Playing or Paused state as the old one.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * -1 asks for the toolbar theme's text color; if that theme attribute cannot be resolved,
   * textColor keeps its previous value. The tint is derived from the text color through the
   * toolbar theme when it is available and otherwise equals it. The play, pause and stop icons and
   * the title and time labels are then recolored with the text color.
   */
  private void applyThemeColors(int activityTextColor) {
    if (activityTextColor == -1) {
      // Use the toolbar theme's text color for the media controls bar
      int overlayStyleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (overlayStyleId != 0) {
        activityTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, overlayStyleId));
        this.textColor = activityTextColor;
      }
    }
    else
      this.textColor = activityTextColor;
    tintColor = textColor;
    int overlayStyleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (overlayStyleId != 0) {
      tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, overlayStyleId), textColor);
    }
    ImageView imageView;
    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(textColor);
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(textColor);
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null)
      imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio231998_activity_title);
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
   * Class names of possible parent screens, read from a resource array.
   */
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
    // Delegates to the shared static checker, keyed by "material".
    return parentReachability.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
   * writing is now allowed and a request is pending, the flow continues to the storage permission
   * step; otherwise the pending request is dropped. Every result also reaches the base class.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
      }
      else {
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
   * Routes control-bar buttons to the service as start-service intents, using the action names the
   * service itself provides, so nothing happens before the service is bound.
   */
  @Override
  public void onClick(View view) {
    if (view == null)
      return;
    int id = view.getId();
    switch (id) {
      case R.id.play:
        if (audioService != null) {
          // Playback starts at the playlist's current index, or 0 without a playlist. The service
          // receives this playlist first so that the index refers to this list.
          int trackIndex = 0;
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          String playAction = audioService.getPlayAction();
          Intent intent = new Intent(playAction, null, this, audioService.getClass());
          if (playlist != null) trackIndex = playlist.getCurrentIndex();
          intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          String pauseAction = audioService.getPauseAction();
          Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          String stopAction = audioService.getStopAction();
          Intent intent = new Intent(stopAction, null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.prev:
        // When the service holds this playlist, the service moves to the previous track. Otherwise
        // only the local current index moves, and the list redraws to show the new selection.
        if (isPlayingThisPlaylist()) {
          String prevAction = audioService.getPreviousAction();
          Intent intent = new Intent(prevAction, null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        break;
      case R.id.next:
        // Mirrors the previous-track case: the service advances when it holds this playlist,
        // otherwise the local playlist advances as a manual step.
        if (isPlayingThisPlaylist()) {
          String nextAction = audioService.getNextAction();
          Intent intent = new Intent(nextAction, null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        break;
      case R.id.indicator_shuffle:
        // Picks shuffle when getPlaylistMode reports sequential and sequential otherwise;
        // setShuffleMode stores the choice and shows the matching toast.
        if (getPlaylistMode() == Playlist.OrderMode.SEQUENTIAL)
          setShuffleMode(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        break;
      case R.id.indicator_repeat:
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
        break;
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored; any other position plays that station.
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    final String source = "Radio231998/radio_playlist_795559_260045_231998";
    setToolbarTitle(R.string.Radio231998_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      View inflatedView = stub.inflate();
      if (inflatedView == null)
        stub.setVisibility(View.GONE);
    }
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    if (stopButton == null)
      stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);
    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (colorScheme == -1)
      colorScheme = AppInfo.getAppNameResId(this);
    boolean isTrackInfoShown = false;
    // Keys here must match those written in onSaveInstanceState. A restored trackInfoItem means a
    // lookup was in progress, which also counts as track info being shown for the load decision
    // below.
    if (savedInstanceState != null) {
      isTrackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = isTrackInfoShown;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
        isTrackInfoShown = true;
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
      refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // Read once here; onServiceConnected or updateTrackList plays it when both the playlist and
      // the service are ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;
    if (Radio231998_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Only a fresh start computes expandability here; after recreation the restored flags are
      // kept.
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio231998_track_types, R.array.Radio231998_track_files);
      }
      // An expansion in progress shows the refresh spinner, or queues the request until the menu
      // exists.
      if (Radio231998_PlaylistManager.isExpanding(this))
        updateRefreshProgress();
    }
    else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio231998_track_types, R.array.Radio231998_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // While track info is on screen, max age 0 is passed. Otherwise a saved file up to
        // 86400000 ms old is accepted, which is 24 × 60 × 60 × 1000, one day.
        if (showingTrackInfo || isTrackInfoShown)
          loadPlaylist(0);
        else
          loadPlaylist(86400000L);
      }
      else {
        // Non-expandable lists are built synchronously from four parallel resource arrays (files,
        // titles, descriptions and types), under the folder given by source, with automatic
        // expansion and repeat off.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = source;
        Playlist.PlaylistExpander builder =
                expander.withResources(this,
                                    R.array.Radio231998_track_files,
                                    R.array.Radio231998_track_titles,
                                    R.array.Radio231998_track_descriptions,
                                    R.array.Radio231998_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.orderMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        updateTrackList();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (d != null)
      displayRotation = d.getRotation();
    // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies real
    // colors.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.audio_track_info, null);
        trackInfoView = layout;
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface arg0, int arg1) {
                            showingTrackInfo = false;
                          }
                        }
                )
                .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface arg0) {
                            showingTrackInfo = false;
                          }
                        }
                )
                .create();
        break;
      case 3:
        ProgressDialog progDlg = new ProgressDialog(this);
        progDlg.setMessage(getString(R.string.getting_track_info));
        progDlg.setIndeterminate(true);
        progDlg.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                      trackInfoTask.cancel(true);
                      trackInfoTask = null;
                      trackInfoItem = null;
                      removeDialog(3);
                    }
                  }
                }
        );
        dialog = progDlg;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshProgress)
        updateRefreshProgress();
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    boolean handled = true;
    switch (id) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        // The list position is saved first; the manager then re-expands the playlist, and a
        // spinner shows until PLAYLIST_EXPANDED or an expansion error arrives.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        }
        else
          handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        }
        else
          handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        }
        else
          handled = false;
        break;
      case R.id.share:
        // With a service track, the share text is the now-playing text wrapped in listening_to
        // (unless it is the no_track string), plus a shareable URI. Without one, the playlist's
        // current item is described. If nothing results, the app name is shared instead.
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
            text = getString(R.string.listening_to, trackName);
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.hasShareableUri()) {
            if (text.length() > 0)
              text += " ";
            text += item2.uri;
          }
        }
        else if (playlist != null) {
          int position = playlist.getCurrentIndex();
          if (position != -1)
            text = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (text.length() == 0)
          text = getString(R.string.listening_to, AppInfo.getAppName(this, colorScheme));
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.OrderMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.OrderMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          String stopAction = audioService.getStopAction();
          Intent intent = new Intent(stopAction, null, this, audioService.getClass());
          startService(intent);
        }
        break;
      default:
        handled = false;
        break;
    }
    if (handled)
      return true;
    if (super.onOptionsItemSelected(item))
      return true;
    return false;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);
    boolean handled = false;
    int menuId = item.getGroupId();
    switch (menuId) {
      case 1:
        handled = true;
        if (ringtoneAllowed) {
          // Write-settings access is checked first; when it is missing, the user is sent to grant
          // it, and onActivityResult resumes with the storage step.
          if (canWriteSettings())
            setSoundWithPermission(1, position);
          else
            requestWriteSettingsPermission(1, position);
        }
        break;
      case 2:
        handled = true;
        if (notificationAllowed) {
          if (canWriteSettings())
            setSoundWithPermission(2, position);
          else
            requestWriteSettingsPermission(2, position);
        }
        break;
      case 3:
        handled = true;
        if (alarmAllowed) {
          if (canWriteSettings())
            setSoundWithPermission(3, position);
          else
            requestWriteSettingsPermission(3, position);
        }
        break;
      case 4:
        handled = true;
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String text = buildNowPlayingText(audioItem);
              if (text.length() == 0)
                text = getString(R.string.listening_to, AppInfo.getAppName(this, colorScheme));
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;
      case 6:
        handled = true;
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null) {
            item2.type.isLiveStream();
            // Storing the item before showDialog(3) is what lets onPrepareDialog find the item and
            // start the lookup.
            trackInfoItem = item2;
            showDialog(3);
          }
        }
        break;
      case 11:
        handled = true;
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
            // Download then play: a PendingIntent wraps a PLAY intent for this position and
            // playlist. It carries a nested PendingIntent that reloads the saved playlist file and
            // is handed to the cache service as the autoplay action. Separate RequestCodes.next()
            // values keep the two PendingIntents from replacing each other.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = item2.title;
            Intent playIntent = new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY", null, this,
                                           AudioService.class);
            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", position);
            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null)
              playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID", currentPlaylist.id);
            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio231998_PlaylistManager.getActionPrefix());
            if (title != null && title.isEmpty() == false)
              playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", title);
            Intent loadIntent = Radio231998_PlaylistManager.createLoadIntent(this, "Radio231998_playlist.json");
            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service is called directly; otherwise the same request goes out as a
              // DOWNLOAD intent with AUTOPLAY true.
              if (audioCacheService != null)
                audioCacheService.downloadWithOptions(item2.uri, false, true, playPendingIntent);
              else {
                String cacheAction = "net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD";
                Intent intent =
                        new Intent(cacheAction, null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", item2.uri);
                intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
                intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case 12:
        handled = true;
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
            // Plain download with no autoplay; live streams and non-downloadable items are
            // skipped.
            if (audioCacheService != null)
              audioCacheService.download(item2.uri);
            else {
              String cacheAction = "net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD";
              Intent intent =
                      new Intent(cacheAction, null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", item2.uri);
              intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13:
        handled = true;
        // Cancelling needs a bound cache service; there is no intent fallback for this action.
        if (playlist != null && audioCacheService != null) {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null) {
            audioCacheService.cancelDownload(item2.uri);
          }
        }
        break;
      case 14:
      case 15:
        handled = true;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        handled = true;
        // Pausing only acts when this playlist is the service's and the chosen position is its
        // current track.
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setCachingEnabled(false);
          String pauseAction = audioService.getPauseAction();
          Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case 17:
        handled = true;
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setCachingEnabled(false);
          String stopAction = audioService.getStopAction();
          Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case 18:
        handled = true;
        // Resets stored playback progress to 0. For the playing track the service also resets
        // playback. For any other track only the cache progress changes, and only while the cache
        // service is bound. The list redraws when either path ran.
        if (audioService != null && playlist != null) {
          boolean playingThis =
                  playlist.isSameAs(audioService.getPlaylist());
          playingThis = playingThis && playlist.isCurrentIndex(position);
          if (playingThis) {
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);
            audioService.resetPlayback();
            if (audioCacheService != null)
              audioCacheService.setProgress(playlist.getItemUrl(position), 0);
            playingThis = true;
          }
          else
          if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getItemUrl(position), 0);
            playingThis = true;
          }
          if (playingThis) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case 19:
        handled = true;
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(position);
          if (item2 != null) {
            if (audioCacheService != null)
              audioCacheService.delete(item2.uri);
            else {
              String cacheAction = "net.mivorio.dev260045.app795559.AudioCache.action.DELETE";
              Intent intent =
                      new Intent(cacheAction, null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", item2.uri);
              startService(intent);
            }
          }
        }
        break;
    }
    if (!handled)
      return super.onContextItemSelected(item);
    return true;
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || playlist.isValidIndex(position) == false)
      return;
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    if (ringtoneAllowed && hasPhoneRadio())
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    if (notificationAllowed)
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    if (alarmAllowed)
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    if (shareAllowed)
      menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView;
          View firstView;
          View lastView;
          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null)
            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          firstView = trackInfoView.findViewById(R.id.artist_heading);
          lastView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (firstView != null)
              firstView.setVisibility(View.VISIBLE);
            if (lastView != null)
              lastView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (firstView != null)
              firstView.setVisibility(View.GONE);
            if (lastView != null)
              lastView.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
          firstView = trackInfoView.findViewById(R.id.album_heading);
          lastView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (firstView != null)
              firstView.setVisibility(View.VISIBLE);
            if (lastView != null)
              lastView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (firstView != null)
              firstView.setVisibility(View.GONE);
            if (lastView != null)
              lastView.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
          firstView = trackInfoView.findViewById(R.id.year_heading);
          lastView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (firstView != null)
              firstView.setVisibility(View.VISIBLE);
            if (lastView != null)
              lastView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (firstView != null)
              firstView.setVisibility(View.GONE);
            if (lastView != null)
              lastView.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
          firstView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lastView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (firstView != null)
              firstView.setVisibility(View.VISIBLE);
            if (lastView != null)
              lastView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (firstView != null)
              firstView.setVisibility(View.GONE);
            if (lastView != null)
              lastView.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
          firstView = trackInfoView.findViewById(R.id.description_heading);
          lastView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (firstView != null)
              firstView.setVisibility(View.VISIBLE);
            if (lastView != null)
              lastView.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so that it runs after layout has measured the new
                // description text.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (firstView != null)
              firstView.setVisibility(View.GONE);
            if (lastView != null)
              lastView.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
        }
        break;
      case 3:
        // Starts the lookup that suits the item. A live stream queries stream status, unless its
        // URI equals lastBadHtml, in which case empty info is shown at once. A bundled asset is
        // read through an asset file descriptor, and any other item is read as a stream. Each
        // result comes back through a callback object holding this activity and the item.
        final AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewTrackInfo(item.uri) == false) {
              showTrackInfo(item, TrackInfo2.empty());
              return;
            }
            trackInfoItem = item;
            Radio231998Closure15 callback = new Radio231998Closure15(this, item);
            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[]{item.uri});
          }
          else {
            trackInfoItem = item;
            Radio231998Closure16 callback = new Radio231998Closure16(this, item);
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              trackInfoTask = assetTask;
              try {
                String fromUri = item.uri;
                String folder = playlist.folder;
                // Example: folder "a/b" and URI "x.mp3" open "a/b/x.mp3"; a null or empty folder
                // uses the URI alone.
                if (folder != null && "".equals(folder) == false)
                  fromUri = folder + "/" + fromUri;
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fromUri)});
              }
              catch (IOException ex) {
                // When the asset cannot be opened, the lookup is dropped and a callback is posted
                // to the handler.
                ex.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Radio231998Closure17(this, item));
                }
              }
            }
            else {
              StreamInfoTask streamTask = new StreamInfoTask(callback);
              trackInfoTask = streamTask;
              streamTask.execute(new String[]{item.uri});
            }
          }
        }
        else {
          // No item to fetch, so only a callback is posted.
          if (handler != null) {
            handler.post(new Radio231998Closure18(this));
          }
        }
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean result = super.onPrepareOptionsMenu(menu);
    return result;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Activity being restarted from stopped state
    if (playlistExpandable) {
      AdManager.resume();
      final PlaylistStatus expandState = Radio231998_PlaylistManager.readStatus(this);
      if (expandState == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (expandState == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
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
    // onPause clears this flag again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
    outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerType(this);
    // Start AudioService if needed and bind
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("net.mivorio.dev260045.app795559.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Declare and register playback broadcast receivers:
    if (audioServiceReceiver == null) {
      IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("net.mivorio.dev260045.app795559.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    syncPlayerUi();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && Radio231998_PlaylistManager.isSavingOrExpanding(this) == false)
      savePlaylist();
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // Unregister playback broadcast receivers:
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int activityTextColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
      if (view != null)
        view.setBackgroundColor(toolbarColor);
    }
    applyThemeColors((activityTextColor));
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Reacts to local playback broadcasts, but only while the service holds this playlist.
   * STATE_CHANGED updates title, buttons, blinking and time for each state and then redraws the
   * list. POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED updates the
   * title, and ERROR shows its message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
      if (isPlayingThisPlaylist == false)
        return;
      if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action)) {
        String status = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
        // Enum valueOf throws when the state extra is null or names no PlaybackState.
        switch (AudioService.PlaybackState.valueOf(status)) {
          case Preparing:
            if (audioService != null) {
              String trackName = audioService.getNowPlayingText();
              setTrackTitle(trackName);
            }
            updatePlayPauseButtons(true);
            if (blinkHelper != null) {
              if (timeCurrentView != null) {
                blinkHelper.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          case Playing:
            isPodcast();
            isStreamingRadio();
            syncPlayerUi();
            updatePlayPauseButtons(true);
            if (blinkHelper != null) {
              if (timeCurrentView != null) {
                blinkHelper.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkHelper != null)
              blinkHelper.start();
            break;
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkHelper != null) {
              if (timeCurrentView != null) {
                blinkHelper.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            // Stopping blanks the title unless it already shows the no_track string.
            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
              setTrackTitle("");
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(formatTime(position));
        }
        else {
          isStreamingRadio();
          int position = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
          setTimeText(formatTime(position));
        }
      }
      else if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isNowPlayingTextEnabled();
        String text = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. While stopped, other text is blanked unless the title
        // already shows no_track.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else {
          boolean isStopped =
              audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped;
          if (isStopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
            text = "";
        }
        setTrackTitle(text);
      }
      else if ("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
        if (message != null)
          setTrackTitle(message);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      isCacheEnabled();
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Background pass that reconciles cache records with files and playback. For each playlist item
   * the cache tracks, a set cached flag is cleared when the file is gone or external storage is
   * unreadable, and a DOWNLOADED record is confirmed or reset to NONE by the same check. With the
   * player present, stale PLAYING or STREAMING states become STOPPED and queued downloads restart
   * when storage is writable. The playing item becomes STREAMING, PLAYING or PAUSED.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Activity whose playlist and services are inspected; it must be assigned before execute.
     */
    Radio231998 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean isUpdated = false;
      if (playlist != null && activity.audioCacheService != null) {
        boolean externalRead = FileUtils.isExternalStorageAvailable();
        boolean externalWrite = FileUtils.isExternalStorageWritable();
        if (activity.audioService != null) {
          boolean isThisPlaylistPlaying = playlist.isSameAs(activity.audioService.getPlaylist());
          // When another playlist is playing, items are compared with AudioItem.empty(), so no
          // item of this list matches.
          AudioItem nowPlayingItem =
                  isThisPlaylistPlaying ? activity.audioService.getCurrentItem() :
                          AudioItem.empty();
          int size = playlist.size();
          isUpdated = false;
          // The loop checks isCancelled on every item so a cancel from onStop ends the pass early.
          for (int i = 0; i < size && isCancelled() == false; ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;
              boolean isPlayingThisItem = item.isSameAs(nowPlayingItem);
              boolean isCached = activity.audioCacheService.isTracked(fromUri);
              if (isCached) {
                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                if (cacheItem.cached) {
                  boolean isCacheFileValid =
                          externalRead && (activity.audioCacheService != null &&
                                           cacheItem.fileName != null &&
                                           cacheItem.fileName.length() > 0 &&
                                           new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                  if (isCacheFileValid == false) {
                    activity.audioCacheService.setItemFlag(fromUri, false);
                    isUpdated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isCacheFileValid =
                          externalRead && (activity.audioCacheService != null &&
                                           cacheItem.fileName != null &&
                                           cacheItem.fileName.length() > 0 &&
                                           new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                  if (isCacheFileValid)
                    // Cache file is valid, but was not verified
                    activity.audioCacheService.setItemFlag(fromUri, true);
                  else
                    // Cache file is invalid
                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                  isUpdated = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // The else branch runs only when storage is writable and the record is QUEUED,
                // restarting downloadable non-live items.
                if (!externalWrite || cacheState != CacheItem.CacheState.QUEUED) {
                  if (cacheState == CacheItem.CacheState.PLAYING ||
                      cacheState == CacheItem.CacheState.STREAMING) {
                    if (!isThisPlaylistPlaying || !isPlayingThisItem) {
                      activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                      isUpdated = true;
                    }
                  }
                }
                else if (item.isDownloadable() && !item.type.isLiveStream())
                  activity.audioCacheService.download(item.uri);
              }
              if (isThisPlaylistPlaying && isPlayingThisItem) {
                CacheItem.CacheState cacheState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming())
                    cacheState = CacheItem.CacheState.STREAMING;
                  else
                    cacheState = CacheItem.CacheState.PLAYING;
                  activity.audioCacheService.setItemState(fromUri, cacheState);
                  isUpdated = true;
                }
                else if (activity.audioService.isPaused()) {
                  cacheState = CacheItem.CacheState.PAUSED;
                  activity.audioCacheService.setItemState(fromUri, cacheState);
                  isUpdated = true;
                }
              }
            }
          }
        }
        else {
          int size = playlist.size();
          isUpdated = false;
          for (int i = 0; i < size && isCancelled() == false; ++i) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String fromUri = item.uri;
              boolean isCached = activity.audioCacheService.isTracked(fromUri);
              if (isCached) {
                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                if (cacheItem.cached) {
                  boolean isCacheFileValid =
                          externalRead && (activity.audioCacheService != null &&
                                           cacheItem.fileName != null &&
                                           cacheItem.fileName.length() > 0 &&
                                           new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                  if (isCacheFileValid == false) {
                    activity.audioCacheService.setItemFlag(fromUri, false);
                    isUpdated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isCacheFileValid =
                          externalRead && (activity.audioCacheService != null &&
                                           cacheItem.fileName != null &&
                                           cacheItem.fileName.length() > 0 &&
                                           new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                  if (isCacheFileValid)
                    // Cache file is valid, but was not verified
                    activity.audioCacheService.setItemFlag(fromUri, true);
                  else
                    // Cache file is invalid
                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                  isUpdated = true;
                }
              }
            }
          }
        }
      }
      return new Boolean(isUpdated);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean isUpdated = (Boolean) result;
      // Redraws the list only when the task was not cancelled and something changed.
      if (!isCancelled() && isUpdated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * statusText is updated even when no view is found, so state saving and stop handling still see
   * the latest text.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Accepts only the three RingtoneManager types; any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /**
   * Requires mounted external storage, a playlist and a valid index, showing a toast for each
   * failure. Live streams cannot become sounds, and a ringtone needs a phone radio. Otherwise the
   * item, its folder and the type are sent to SetRingtoneService.
   */
  private void setSoundFromTrack(int trackIndex, int type) {
    String extStorageState = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_live_stream, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
          }
          else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            // Device has no phone radio, so a ringtone can't be set
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return;
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
    }
    else {
      String typeName = getSoundTypeName(type);
      String message = getString(R.string.unable_to_set_no_external_storage, typeName);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }
  }

  private void setTimeText(String timeText) {
    if (timeCurrentView == null)
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setText(timeText);
    }
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Sets the current index locally and reads the item from the adapter. If both the item and the
   * service exist, it gives the service this playlist and starts playback at the position.
   * trackTitleView is cleared so the next sync rewrites the title. If the service is not bound,
   * the same intent is used to bind; otherwise the UI syncs at once.
   */
  private void playTrack(int position) {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(position);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setCachingEnabled(false);
        String playAction = audioService.getPlayAction();
        Intent intent;
        intent = new Intent(playAction, null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", position);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          syncPlayerUi();
        }
      }
    }
  }

  /**
   * Publishes an unexpanded template playlist to the manager through setCurrentPlaylist, then
   * sends EXPAND with the four resource array ids and asks it to save afterwards. The result
   * returns as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner shows meanwhile.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(), Radio231998_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.folder = "Radio231998/radio_playlist_795559_260045_231998";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.orderMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    Radio231998_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231998_track_files);
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231998_track_titles);
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231998_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231998_track_types);
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231998_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshProgress();
  }

  /**
   * Creates the adapter on first use and reuses it afterwards, then restores the saved scroll row
   * (0 by default). Pending auto-play only plays when the service is stopped, or paused on a
   * different playlist, so a paused session of this playlist is not interrupted. The flags are
   * cleared either way.
   */
  private void updateTrackList() {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
              new PlaylistAdapter(this, this, this, playlist,
                                  R.layout.audio_list_row_radio231998));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            audioService.isPaused() && isPlayingThisPlaylist == false) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayFirst = false;
      }
      else if (autoPlayFirst) {
        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            audioService.isPaused() && isPlayingThisPlaylist == false) {
          playTrack((0));
        }
        autoPlayFirst = false;
      }
    }
  }

  /**
   * Named preferences that hold the shuffle and repeat modes, separate from the activity-private
   * preferences that hold scroll and track state.
   */
  private SharedPreferences getAppPreferences() {
    String prefsName = "net.mivorio.dev260045.app795559.AudioActivity";
    return getSharedPreferences(prefsName, Context.MODE_PRIVATE);
  }

  /**
   * The returned mode seeds new playlists' order mode and drives the shuffle toggle.
   */
  private Playlist.OrderMode getPlaylistMode() {
    Playlist.OrderMode shuffleMode = Playlist.OrderMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null)
        shuffleMode = playlist.orderMode;
      else if (audioService != null)
        shuffleMode = audioService.getOrderMode();
      else
        shuffleMode = Playlist.OrderMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row (0 when no row is fully visible) in activity-private
   * preferences. With a playlist, its playback state name and current index are stored too. commit
   * writes synchronously.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
        index = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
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
   * True when the service holds a playlist that isSameAs this one, whatever its playback state.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null &&
           playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Hands the current playlist to the manager through a static setter, then sends SAVE for the
   * playlist file.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.action.SAVE", null, this,
                               Radio231998_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231998_playlist.json");
    Radio231998_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Before API 23 writing system settings needs no runtime grant, so the answer is true; from 23
   * on, Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return android.provider.Settings.System.canWrite(this);
    }
    else
      return true;
  }

  /**
   * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE means the device has
   * none.
   */
  private boolean hasPhoneRadio() {
    TelephonyManager telMgr =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh item's action view when the menu exists; otherwise it records the request
   * in refreshProgress for onCreateOptionsMenu to replay.
   */
  private void updateRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshProgress = false;
    }
    else
      refreshProgress = true;
  }

  private void hideRefreshProgress() {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    refreshProgress = false;
  }

  /**
   * Acts only when the service holds this playlist. It sets the title when no view is cached,
   * shows the position or 0:00, starts the one-second progress loop while playing, and updates the
   * buttons.
   */
  private void syncPlayerUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        String timeText = "0:00";
        if (position != -1)
          timeText = TimeFormat.format(position);
        setTimeText(timeText);
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Applies the order mode to both the local and the service playlist, persists its name under
   * PLAYLIST_MODE, and shows a non-empty message as a toast.
   */
  private void setShuffleMode(Playlist.OrderMode shuffleMode, String msg) {
    if (playlist != null)
      playlist.orderMode = shuffleMode;
    Playlist audioServicePlaylist = null;
    if (audioService != null)
      audioServicePlaylist = audioService.getPlaylist();
    if (audioServicePlaylist != null)
      audioServicePlaylist.orderMode = shuffleMode;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  /**
   * Sends the repeat mode to the service and the local playlist, persists its name under
   * REPEAT_MODE, and shows a non-empty message as a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  /**
   * Handles the manager's results. LOADED and EXPANDED both replace the playlist with the
   * manager's, reapply the default repeat and order modes, merge with the service and refresh the
   * list. LOADED also saves again and restarts blinking for a paused session. NOT_LOADED falls
   * back to expanding, and EXPANDED and ERROR_EXPANDING end the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true when the service has no playlist or holds
        // the old one.
        boolean isPlayingThisPlaylist =
                audioService != null && (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode newRepeatMode = getDefaultRepeatMode();
        final Playlist.OrderMode newShuffleMode = getPlaylistMode();
        final Playlist newPlaylist = Radio231998_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = newRepeatMode;
          playlist.orderMode = newShuffleMode;
          mergeServicePlaylist(playlist);
          updateTrackList();
          savePlaylist();
          if (isPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isPodcast();
          isStreamingRadio();
          syncPlayerUi();
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkHelper != null)
                blinkHelper.start();
            }
          }
          isCacheEnabled();
        }
      }
      else if ("net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      }
      else if ("net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlayingThisPlaylist =
                audioService != null && (audioService.getPlaylist() == null ||
                                         audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode newRepeatMode = getDefaultRepeatMode();
        final Playlist.OrderMode newShuffleMode = getPlaylistMode();
        final Playlist newPlaylist = Radio231998_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = newRepeatMode;
          playlist.orderMode = newShuffleMode;
          mergeServicePlaylist(playlist);
          updateTrackList();
          if (isPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isCacheEnabled();
        }
        hideRefreshProgress();
      }
      else if ("net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // Enum valueOf throws when the status extra names no PlaylistStatus.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }
}
