/*
 * Runs a radio playlist screen that shows the tracks in a list, drives playback through a bound
 * audio service, and keeps the play and pause buttons, the elapsed time and the title line in step
 * with that service. onCreate builds the playlist from resource arrays or asks a playlist manager
 * service to load or expand it. onStart binds the playback connection and registers three local
 * broadcast receivers, and onStop undoes both. When the service connects it receives this playlist
 * and starts any track requested at launch. Broadcasts then refresh the UI, and context menu
 * groups route to ringtone setting behind a permission chain, sharing, a track info dialog, cache
 * downloads and per-track playback control.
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

public class Radio231724 extends MivorioActivity
  implements View.OnClickListener,
             PlaylistAdapter.ItemClickListener,
             PlaylistAdapter.ContextMenuListener {

  private static boolean defaultFlag = true;
  /**
   * Shared by every instance of this screen; isParentReachable delegates to it.
   */
  private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

  /**
   * Lower-casing "Radio" and appending the suffix gives "radio_event".
   */
  private static String getEventName() { return "Radio".toLowerCase() + "_event"; }


  /**
   * Resource id resolved in onCreate through AppInfo.getAppNameResId; -1 means it has not been
   * resolved yet. Sharing passes it to AppInfo.getAppName to build the fallback text.
   */
  int defaultArtId = -1;
  private int                         toolbarColor;
  /**
   * Request code of a ringtone flow that is waiting on a dialog, the system settings screen or a
   * permission result: 1 for ringtone, 2 for notification, 3 for alarm. -1 means nothing is
   * pending.
   */
  private int                         pendingPermissionRequest = -1;
  /**
   * Despite its name, this holds the playlist position chosen from the context menu, because
   * callers pass posn here. setSound later reads it as the item index. -1 means nothing is
   * pending.
   */
  private int                         pendingRingtoneType      = -1;
  /**
   * Last text given to setTrackTitle. It is kept even when the title view is missing so
   * onSaveInstanceState can store it and onCreate can restore it.
   */
  private String                      statusText;
  private AudioService                audioService;
  private AudioServiceReceiver        audioServiceReceiver;
  private PlayerType                  playerType         = PlayerType.STREAM;
  private Toast                       toast              = null;
  /**
   * baseColor colours the control icons and texts. currentColor is the theme tint derived from it.
   * applyToolbarColor recomputes both.
   */
  private int                         baseColor          = -536870913;
  private int                         currentColor       = -536870913;
  /**
   * serviceBound is set in onServiceConnected, and serviceBinding from the moment bindService is
   * called. onStart binds only when both are false, so a start that comes before the connection
   * does not bind twice. onStop clears both.
   */
  private boolean                     serviceBound       = false;
  private boolean                     serviceBinding     = false;
  private boolean                     cacheBound;
  private AudioCacheService           audioCacheService;
  private SetRingtoneReceiver         setRingtoneReceiver;
  private PlaylistManagerReceiver     playlistManagerReceiver;
  private LocalBroadcastManager       localBroadcastManager;
  private CacheSyncTask               cacheTask;
  private View                        trackInfoView;
  /**
   * These flags decide which context menu entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them. Only sharing starts enabled.
   */
  private boolean                     ringtoneAllowed     = false;
  private boolean                     notificationAllowed = false;
  private boolean                     alarmAllowed        = false;
  private boolean                     shareAllowed        = true;
  private boolean                     shareMenuVisible    = true;
  /**
   * Snapshot of the track info dialog (dialog 2). Every field is written to the saved-instance
   * bundle and read back in onCreate, so the dialog can be rebuilt with the same text and scroll
   * offset after recreation.
   */
  int       trackInfoScrollY;
  String    trackInfoTitle;
  String    trackInfoAlbum;
  String    trackInfoArtist;
  String    trackInfoYear;
  String    trackInfoShoutcast;
  String    trackInfoDescription;
  /**
   * Item whose info is being fetched. It is non-null only while a lookup is pending, and onCreate
   * treats a restored non-null value as a track info restore.
   */
  AudioItem trackInfoItem;
  /**
   * Background lookup started from onPrepareDialog. It is cancelled when the progress dialog is
   * cancelled or the activity is destroyed, and cleared once showTrackInfo runs.
   */
  TrackInfoTask metadataTask;
  /**
   * Compared against an item's uri by isNewHtml. A live stream whose uri equals this value skips
   * the network lookup and shows empty info. It is restored from the bundle key "LastBad7Html".
   */
  volatile String  lastBadHtml;
  boolean          showingTrackInfo;
  private boolean  playlistExpandable;
  private boolean  startPlayPending;
  private boolean  retainingInstance;

  protected RecyclerView    playlistView;
  private   MenuItem        refreshMenuItem;
  /**
   * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
   * expands the refresh item as soon as it is built.
   */
  private   boolean         startProgressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
   * playlists.
   */
  private   boolean         needRefreshAction;
  protected LinearLayoutManager layoutManager;

  private Playlist                playlist;
  private CacheConnectionHolder   playlistRef;
  private SeekBar                 seekBar;
  private TextView                timeCurrentView;
  private TextView                trackTitleView;
  private ImageButton             playButton;
  private ImageButton             pauseButton;
  private ImageButton             stopButton;
  /**
   * Visibility that the blinker applies to the time text on its next tick, then flips.
   */
  private boolean                 blinkState = false;
  /**
   * Created when the activity is constructed, so posted runnables run on that thread's looper.
   * Dialog work from background lookups is routed through it.
   */
  private final Handler           handler    = new Handler();
  private       int               displayRotation = -1;
  /**
   * Track index taken from the launch intent's "AutoPlayTrack" extra; -1 means none. Whichever of
   * onServiceConnected or refreshPlaylistView sees it first with both a playlist and a service
   * consumes it, so the track starts at most once.
   */
  private int autoPlayTrack = -1;

  private       ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through serviceRef; the cast assumes AudioService's binder
      // type.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;

      // The service may already be playing this playlist from an earlier visit, so the controls
      // are brought up to date straight away.
      refreshPlaybackUi();

      if(audioService != null && isPlayingThisPlaylist()) {
        if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          // A paused track of this playlist is shown by blinking the elapsed time, the same as the
          // Paused broadcast does.
          startBlinking();
        }
      }

      if(playlist != null && audioService != null) {
        Playlist currentPlaylist = audioService.getPlaylist();
        if(currentPlaylist != null && currentPlaylist.size() != 0) {
          // When the service already holds an equivalent non-empty playlist, the activity adopts
          // the service's instance and hands it to the adapter, so both sides share one current
          // index. When the service holds a different non-empty playlist, neither branch runs and
          // the service keeps it.
          if(playlist.isSameAs(currentPlaylist)) {
            playlist         = currentPlaylist;
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if(adapter != null) {
              adapter.setPlaylist(currentPlaylist);
            }
          }
        }
        else {
          // An empty or missing service playlist is replaced by this activity's playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setCachingEnabled(false);
        }
        //  If user already selected a track to play, do that

        if(autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack   = -1;
          startPlayPending = false;
        }
        else if(startPlayPending) {
          playTrack(0);
          startPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      // Once connected, the cache service merges the shared cache file and then switches its
      // current file to this screen's own cache file.
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound        = true;
      audioCacheService.loadAndMerge("audio_cache.dat");
      audioCacheService.setCurrentFile("Radio231724_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // The held playlist reference depends on the cache connection, so it is dropped with it.
      playlistRef = null;
    }
  };

  /**
   * Each tick shows or hides the elapsed time according to blinkState and then flips it.
   * stopBlinking forces the text visible afterwards so it cannot stay hidden.
   */
  private BlinkHelper blinker = new BlinkHelper(new Runnable() {
    @Override
    public void run() {
      if(timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });

  /**
   * Polls the service position once a second. It re-posts itself only while the service reports
   * playing, so pausing or stopping ends the loop without explicit removal. A position of -1 shows
   * "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if(audioService != null) {
        if(seekBar != null) {
          final int progress = audioService.getPosition();
          if(progress != -1) {
            seekBar.setProgress(progress);
            setTimeText(TimeFormat.format(progress));
          }
          else {
            seekBar.setProgress(progress);
            setTimeText("0:00");
          }
          if(audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          final int progress = audioService.getPosition();
          if(progress != -1) {
            setTimeText(TimeFormat.format(progress));
          }
          else {
            setTimeText("0:00");
          }
          if(audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for one item. With a title it appends whichever of artist, album and
   * year exist in brackets, for example title "Song", artist "A", year "1999" gives "Song (A,
   * 1999)", and title "Song" with only album "LP" gives "Song (LP)". Without a title it uses the
   * uri. A shareable uri is appended after a space. The result always goes through the
   * listening_to format, even for a null item.
   */
  private String buildNowPlayingText(AudioItem item) {
    String s = "";
    if(item != null) {
      String title  = item.title;
      String artist = item.artist;
      String album  = item.album;
      String year   = item.year;

      if(title == null || title.length() <= 0) {
        if(item.uri != null && item.uri.length() > 0) {
          s = item.uri;
        }
      }
      else {
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum  = album != null && album.length() > 0;
        boolean hasYear   = year != null && year.length() > 0;
        if(hasArtist || hasAlbum || hasYear) {
          s = title + " (";
          if(hasArtist) {
            s += artist;
            if(hasAlbum) {
              s += ", " + album;
            }
            if(hasYear) {
              s += ", " + year;
            }
          }
          else if(hasAlbum) {
            s += album;
            if(hasYear) {
              s += ", " + year;
            }
          }
          else if(hasYear) {
            s += year;
          }
          s += ")";
        }
        else {
          s = title;
        }
        if(item.hasShareableUri()) {
          if(s.length() > 0) {
            s += " ";
          }
          s += item.uri;
        }
      }
    }
    return getString(R.string.listening_to, s);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Last step of the ringtone chain. The request code and position are stored first so the result
   * callbacks can finish the job. Without storage write permission, it either explains and then
   * asks, or asks directly; the answer arrives in onRequestPermissionsResult with the same code.
   * With permission it applies the sound immediately.
   */
  private void requestRingtone(int requestCode, int ringtoneType) {
    pendingPermissionRequest = requestCode;
    pendingRingtoneType      = ringtoneType;
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
      PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionRationale(getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                    switch(which) {
                                      case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType      = -1;
                                        break;

                                      case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionRequest still holds the requestCode
                                        // stored above, so the permission result comes back under
                                        // the same code 1, 2 or 3.
                                        ActivityCompat.requestPermissions(
                                          Radio231724.this,
                                          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                          pendingPermissionRequest
                                        );
                                        break;

                                      default:
                                        // Any other button value, or cancelling the dialog,
                                        // abandons the pending request.
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType      = -1;
                                        break;
                                    }
                                  }
                                },
                                new DialogInterface.OnCancelListener() {
                                  @Override
                                  public void onCancel(DialogInterface dialog) {
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType      = -1;
                                  }
                                }
        );
      }
      else {
        ActivityCompat.requestPermissions(this,
                                          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                          requestCode
        );
      }
    }
    else {
      // Request codes map onto RingtoneManager types: 1 is ringtone, 2 is notification, 3 is
      // alarm. Any other code sets nothing but still clears the pending state.
      switch(requestCode) {
        case 1:
          setSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setSound(ringtoneType, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionRequest = -1;
      pendingRingtoneType      = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist if it is younger than
   * maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * PlaylistManagerReceiver answers the latter by expanding the playlist from resources.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231724.PlaylistManager.action.LOAD",
                               null,
                               this,
                               Radio231724_PlaylistManager.class
    );
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME",
                    "Radio231724_playlist.json"
    );
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void showPermissionRationale(String message,
                                       DialogInterface.OnClickListener okListener,
                                       DialogInterface.OnCancelListener cancelListener
  ) {

    // Both buttons share okListener, which tells them apart by the `which` argument. Back or an
    // outside touch reaches cancelListener instead.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                                        .setPositiveButton(android.R.string.ok, okListener)
                                        .setNegativeButton(android.R.string.cancel, okListener)
                                        .setOnCancelListener(cancelListener)
                                        .create()
                                        .show();
  }

  /**
   * Delivery point for finished metadata lookups. The task and pending item are cleared at once.
   * Dialog work is posted to the handler, where the progress dialog (3) is removed, the fields are
   * filled, the scroll resets to the top and the info dialog (2) opens.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    metadataTask  = null;
    trackInfoItem = null;
    if(handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Static entry points that take the activity explicitly, so code outside the instance can show
   * track info or reset a field. Each reset helper returns the value it stored.
   */
  static void access$3100(Radio231724 radio, AudioItem item, TrackInfo2 info) {
    radio.showTrackInfo(item, info);
  }

  static int access$5000(Radio231724 radio) {
    radio.trackInfoScrollY = 0;
    return 0;
  }

  static AudioItem access$5300(Radio231724 radio) {
    radio.trackInfoItem = null;
    return null;
  }

  static TrackInfoTask access$5500(Radio231724 radio) {
    radio.metadataTask = null;
    return null;
  }

  /**
   * Applies the order mode to the local playlist and to the service's playlist, which may be the
   * same instance. It persists the mode name under PLAYLIST_MODE with a synchronous commit.
   * Callers from the options menu pass null, so no toast is shown there.
   */
  private void setOrderMode(Playlist.OrderMode mode, String toastMsg) {
    if(playlist != null) {
      playlist.orderMode = mode;
    }

    Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if(currentPlaylist != null) {
      currentPlaylist.orderMode = mode;
    }

    final SharedPreferences settings = getAudioPreferences();
    if(settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if(toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * Same pattern as setOrderMode, but the service is told through setRepeatMode, and the mode name
   * is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
    if(audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if(playlist != null) {
      playlist.repeatMode = mode;
    }

    final SharedPreferences settings = getAudioPreferences();
    if(settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if(toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * Fills the dialog fields from the item and optional stream info. info is compared to
   * TrackInfo2.empty() by identity, so only that exact instance counts as empty. A song title is
   * appended after two line separators, for example item "Station" with song "Tune" gives
   * "Station", a blank line, then "Tune". The listener statistics are joined line by line.
   */
  private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
    if(info == null || info == TrackInfo2.empty()) {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    else {
      String eol = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0
                       ? item.title + eol + eol + info.getSongTitle()
                       : item.title;

      trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online
                                                      : R.string.metadata_status_offline
                                    ) +
                           eol +
                           getString(R.string.metadata_current_listeners,
                                     info.currentListeners,
                                     info.uniqueListeners
                           ) +
                           eol +
                           getString(R.string.metadata_peak_listeners, info.peakListeners) +
                           eol +
                           getString(R.string.metadata_max_listeners, info.maxListeners) +
                           eol +
                           getString(R.string.metadata_bitrate, info.bitrate);
    }
    // Artist, album and year are always blanked here, so onPrepareDialog hides those three
    // sections of the dialog.
    trackInfoArtist      = "";
    trackInfoAlbum       = "";
    trackInfoYear        = "";
    trackInfoDescription = item.description;
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // The service's playing flag counts only when it plays this playlist. Otherwise the play
    // button shows. Exactly one of the two buttons is visible whenever both are found.
    isPlaying = isPlaying && isPlayingThisPlaylist();
    if(playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if(playButton != null) {
      if(isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if(pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      if(isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isNewHtml(String html) {
    // A null lastBadHtml makes every non-null uri count as new. A null uri is never new.
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Resolves the cache file name through the cache service and checks that it exists on disk. It
   * is false when the cache service is not connected or the path is null or empty. CacheSyncTask
   * calls it from its background thread.
   */
  private boolean isCachedFile(String path) {
    return audioCacheService != null &&
           path != null &&
           path.length() > 0 &&
           new File(audioCacheService.getFilePath(path)).exists();
  }

  /**
   * Used when the app may not yet change system settings. After the rationale, OK opens the system
   * write-settings screen for this package with result code 50. onActivityResult then restarts the
   * chain through requestRingtone using the stored code and position.
   */
  private void requestWriteSettings(int requestCode, final int ringtoneType) {
    pendingPermissionRequest = requestCode;
    pendingRingtoneType      = ringtoneType;
    showPermissionRationale(getString(R.string.write_settings_permission_request),
                            new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                  case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType      = -1;
                                    break;

                                  case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
                                    startActivityForResult(intent, 50);
                                    break;

                                  default:
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType      = -1;
                                    break;
                                }
                              }
                            },
                            new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType      = -1;
                              }
                            }
    );
  }

  /**
   * One Toast instance is created lazily and reused, and each call only swaps its text. Null or
   * empty messages are ignored.
   */
  private void showToast(String msg) {
    if(msg != null && msg.length() > 0) {
      if(toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * A color of -1 means "derive from the theme": the toolbar theme's text color becomes baseColor.
   * If the theme attribute does not resolve, baseColor keeps its previous value. The tint derived
   * from baseColor goes to currentColor, while the play, pause and stop icons, the title and the
   * time all use baseColor itself.
   */
  private void applyToolbarColor(int color) {
    if(color == -1) {
      int themeResId = ThemeUtils.resolveThemeAttr(Radio231724.this, R.attr.toolbar_theme);
      if(themeResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio231724.this, themeResId));
        baseColor = color;
      }
    }
    else {
      baseColor = color;
    }
    currentColor = baseColor;
    int themeResId = ThemeUtils.resolveThemeAttr(Radio231724.this, R.attr.toolbar_theme);
    if(themeResId != 0) {
      currentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(Radio231724.this, themeResId), baseColor);
    }

    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if(playIcon != null) {
      playIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if(pauseIcon != null) {
      pauseIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if(trackTitle != null) {
      trackTitle.setTextColor(baseColor);
    }

    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if(currentTime != null) {
      currentTime.setTextColor(baseColor);
    }

    ImageView stopIcon = (ImageView)findViewById(R.id.stop);
    if(stopIcon != null) {
      stopIcon.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * index is a playlist position, as passed from the permission flow. External storage must be
   * mounted. Live streams are refused, and the ringtone type is refused on devices without
   * telephony. Otherwise SetRingtoneService does the work, and its RINGTONE_SET or ERROR broadcast
   * reaches SetRingtoneReceiver.
   */
  private void setSound(int index, int type) {
    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem audioItem = null;
      if(playlist != null) {
        if(playlist.isValidIndex(index)) {
          audioItem = playlist.getItem(index);
        }

        if(audioItem != null) {
          if(audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                           Toast.LENGTH_LONG
            ).show();
          }
          else if(!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                     Toast.LENGTH_LONG
      ).show();
    }
  }

  /**
   * The view is looked up lazily because onStop clears some view references and the controls come
   * from an inflated stub.
   */
  private void setTimeText(String text) {
    if(timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if(timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  private void playTrack(int index) {
    if(playlist != null) {
      // The index is moved before the playlist is handed to the service, so the service receives
      // it already pointing at the chosen track.
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
    // Playback starts only when the adapter has an item at that index and a service is connected.
    // Otherwise only the playlist index moves.
    if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setCachingEnabled(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", index);
      startService(intent);
      // refreshPlaybackUi sets the title only while this view reference is null, so clearing it
      // makes the new track's title appear.
      trackTitleView = null;
      // When not yet bound, the UI refresh is left to onServiceConnected, which calls
      // refreshPlaybackUi once the connection exists.
      if(!serviceBound) {
        serviceBinding = true;
        bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  @Override
  public void onClick(View v) {
    if(v != null) {
      int id = v.getId();

      if(id == R.id.play) {
        if(audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(),
                                     null,
                                     this,
                                     audioService.getClass()
          );
          // Without a playlist the service is told to start at index 0.
          intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX",
                          playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if(id == R.id.pause) {
        if(audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if(id == R.id.stop) {
        if(audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if(id == R.id.prev) {
        // While the service plays this playlist it does the skipping itself. Otherwise only the
        // local current index moves and the list is redrawn to show it.
        if(isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if(playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if(id == R.id.next) {
        if(isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if(playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if(id == R.id.indicator_shuffle) {
        // Toggles between sequential and shuffle, based on the mode getOrderMode reports.
        final Playlist.OrderMode orderMode = getOrderMode();
        if(orderMode == Playlist.OrderMode.SEQUENTIAL) {
          setOrderMode(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setOrderMode(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if(id == R.id.indicator_repeat) {
        //  Step through the options in order, with off coming after 'all' so can cycle the whole set
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        switch(repeatMode) {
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

  private void setTrackTitle(String title) {
    // statusText is updated even if the view is not found, so the text survives in the saved
    // state.
    statusText = title;
    if(trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if(trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts. Any other type throws
   * IllegalArgumentException; the only callers pass the three types handled here.
   */
  private String getSoundTypeName(int soundType) {
    int resId;
    switch(soundType) {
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
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(resId);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the playlist position, because onCreateItemContextMenu adds every entry
    // with posn as its id. The group id says which action was picked. An id of NO_POSITION is
    // passed on to the superclass.
    int posn = item.getItemId();
    if(posn == RecyclerView.NO_POSITION) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();

    // Handle item selection (important: use groupId to identify which menu item)

    switch(groupId) {
      // Ringtone, notification and alarm share one flow. If system settings are already writable,
      // it goes straight to the storage permission step; if not, the write-settings screen comes
      // first. When the feature flag is off, the break leads to the final return true and nothing
      // happens.
      case 1:
        if(ringtoneAllowed) {
          if(canWriteSettings()) {
            requestRingtone(1, posn);
          }
          else {
            requestWriteSettings(1, posn);
          }
          return true;
        }
        break;

      case 2:
        if(notificationAllowed) {
          if(canWriteSettings()) {
            requestRingtone(2, posn);
          }
          else {
            requestWriteSettings(2, posn);
          }
          return true;
        }
        break;

      case 3:
        if(alarmAllowed) {
          if(canWriteSettings()) {
            requestRingtone(3, posn);
          }
          else {
            requestWriteSettings(3, posn);
          }
          return true;
        }
        break;

      // Shares the selected item as plain text. If the built text is empty, the app name is used
      // instead. A missing playlist or item only shows a toast.
      case 4:
        if(shareAllowed) {
          Intent intent = null;
          if(playlist != null) {
            AudioItem audioItem = playlist.getItem(posn);
            if(audioItem != null) {
              String itemText = buildNowPlayingText(audioItem);
              if(itemText.length() == 0) {
                itemText = getString(R.string.listening_to,
                                     AppInfo.getAppName(this, defaultArtId)
                );
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, itemText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if(intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;

      // Remembers the item and opens the progress dialog. onPrepareDialog for id 3 reads
      // trackInfoItem and starts the lookup.
      case 6:
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(posn);
          if(audioItem != null) {
            audioItem.type.isLiveStream();
            trackInfoItem = audioItem;
            showDialog(3);
          }
        }
        return true;

      // Downloads the track and then plays it. The play request is wrapped in a PendingIntent that
      // the cache service fires when the download is done. Each PendingIntent gets its own code
      // from RequestCodes.next(), so the play and reload intents are not merged by the system.
      // Non-downloadable items, live streams and a missing playlist are consumed without action.
      case 11:
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(posn);
          if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            final int pendingRequestCode = RequestCodes.next();
            final Playlist currentPlaylist = playlist;
            final String   currentTitle    = audioItem.title;
            Intent playIntent = new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY",
                                           null,
                                           this,
                                           AudioService.class
            );
            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", posn);
            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
            if(currentPlaylist != null) {
              playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio231724_PlaylistManager.getPrefix()
            );
            if(currentTitle != null && !currentTitle.isEmpty()) {
              playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", currentTitle);
            }
            // The play intent also carries a PendingIntent that reloads this screen's saved
            // playlist, passed along with the playlist id and manager prefix.
            Intent loadIntent = Radio231724_PlaylistManager.createLoadIntent(this, "Radio231724_playlist.json");
            playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                                         RequestCodes.next(),
                                                         loadIntent,
                                                         0
                                )
            );
            PendingIntent pendingIntent = PendingIntent.getService(this,
                                                                   pendingRequestCode,
                                                                   playIntent,
                                                                   0
            );
            if(pendingIntent != null) {
              // The bound cache service is called directly. Without it, the same request is sent
              // as a DOWNLOAD intent to the service, with AUTOPLAY and the play PendingIntent
              // attached.
              if(audioCacheService != null) {
                audioCacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
              }
              else {
                Intent intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class
                );
                intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioItem.uri);
                intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
                intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(intent);
              }
            }
            else {
              Toast.makeText(this,
                             R.string.error_unable_to_start_audio_service,
                             Toast.LENGTH_LONG
              ).show();
              return true;
            }
          }
          else {
            return true;
          }
        }
        else {
          return true;
        }
        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Download only, with autoplay off. It goes through the bound cache service when available
      // and otherwise through a DOWNLOAD intent.
      case 12:
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(posn);
          if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if(audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
            }
            else {
              Intent intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD",
                                         null,
                                         this.getApplicationContext(),
                                         AudioCacheService.class
              );
              intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioItem.uri);
              intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
          else {
            return true;
          }
        }
        else {
          return true;
        }
        break;

      // Cancelling needs the bound cache service; there is no intent fallback here.
      case 13:
        if(playlist != null) {
          if(audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(posn);
            if(audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          else {
            return true;
          }
        }
        else {
          return true;
        }
        break;

      case 14:
      case 15:
        playTrack(posn);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      // Pauses only when the chosen row is the current track of the playlist the service holds.
      // Every path consumes the selection.
      case 16:
        if(audioService != null && playlist != null) {
          boolean trackIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(posn);
          if(trackIsPlaying) {
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);
            Intent intent = new Intent(audioService.getPauseAction(),
                                       null,
                                       this,
                                       audioService.getClass()
            );
            startService(intent);
            return true;
          }
          return true;
        }
        else {
          return true;
        }

      // Same check as pause, but it sends the stop action.
      case 17:
        if(audioService != null && playlist != null) {
          boolean trackIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(posn);
          if(trackIsPlaying) {
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);
            Intent intent = new Intent(audioService.getStopAction(),
                                       null,
                                       this,
                                       audioService.getClass()
            );
            startService(intent);
            return true;
          }
          return true;
        }
        else {
          return true;
        }

      // Rewinds the chosen track: the stored cache progress goes back to 0, and if it is the
      // current track, playback is reset as well. The list is redrawn only when something was
      // actually reset.
      case 18:
        if(audioService != null && playlist != null) {
          boolean updatedProgressText = false;
          boolean trackIsPlaying      = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(posn);
          if(trackIsPlaying) {
            audioService.playerType = 3;
            audioService.setCachingEnabled(false);
            audioService.resetPlayback();
            if(audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUrl(posn), 0);
            }
            updatedProgressText = true;
          }
          else {
            if(audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUrl(posn), 0);
              updatedProgressText = true;
            }
          }
          if(updatedProgressText) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
          return true;
        }
        else {
          return true;
        }

      // Deletes the cached copy of the chosen item, either through the bound service or through a
      // DELETE intent.
      case 19:
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(posn);
          if(audioItem != null) {
            if(audioCacheService != null) {
              audioCacheService.delete(audioItem.uri);
            }
            else {
              Intent intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DELETE",
                                         null,
                                         this.getApplicationContext(),
                                         AudioCacheService.class
              );
              intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        else {
          return true;
        }
        break;

      default:
        // Groups outside 11 to 19 are passed to the superclass. For example groups 5 and 7 to 10
        // reach super, while groups 1 to 4 whose feature flag is off still end in return true.
        if(groupId < 11 || groupId > 19) {
          return super.onContextItemSelected(item);
        }
        break;
    }
    return true;
  }

  @Override
  public void onItemClick(int posn) {
    // Negative positions such as NO_POSITION are ignored.
    if(posn < 0) {
      return;
    }
    playTrack(posn);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int posn) {
    // Each entry is added with posn as its item id and a group id that onContextItemSelected
    // switches on. Positions outside the playlist produce an empty menu. The ringtone entry also
    // requires telephony, because setSound refuses ringtones without it.
    if(playlist != null && playlist.isValidIndex(posn)) {
      final AudioItem audioItem = playlist.getItem(posn);

      if(audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, posn, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if(ringtoneAllowed && isPhoneCapable()) {
        menu.add(1, posn, 0, R.string.audio_context_menu_ringtone);
      }
      if(notificationAllowed) {
        menu.add(2, posn, 0, R.string.audio_context_menu_notification_sound);
      }
      if(alarmAllowed) {
        menu.add(3, posn, 0, R.string.audio_context_menu_alarm_sound);
      }
      if(shareAllowed) {
        menu.add(4, posn, 0, R.string.audio_context_menu_share);
      }
    }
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
  protected boolean isParentReachable() {
    // Delegates to the shared static checker with the "material" key.
    return themeHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio231724_activity_title);
    // The radio controls are inflated into the stub before the play, pause and stop buttons are
    // looked up, because those buttons live in the inflated layout.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if(stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      if(stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if(playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if(playButton != null) {
      playButton.setOnClickListener(this);
    }
    if(pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if(stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if(stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    playlistView = (RecyclerView)findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    if(defaultArtId == -1) {
      defaultArtId = AppInfo.getAppNameResId(this);
    }
    boolean restoringTrackInfo;
    // A restore counts as a track info restore when the dialog was showing or a lookup was
    // pending. That choice affects the cache age passed to loadPlaylist below.
    if(savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if(trackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText           = savedInstanceState.getString("StatusText");
      if(statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction      = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable     = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if(intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    startPlayPending = false;
    // When the manager is not already loading, there are two paths. An expandable playlist is
    // loaded from its saved JSON, accepting one up to a day old, or with a max age of 0 when track
    // info is being restored. A fixed playlist is built directly from the resource arrays.
    if(!Radio231724_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Radio231724_track_types,
                                                 R.array.Radio231724_track_files
      );
      if(playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else {
        Playlist.PlaylistExpander helper = new Playlist.PlaylistExpander(this);
        helper.folder = "Radio231724/radio_playlist_795559_260045_231724";
        Playlist.PlaylistExpander builder = helper.withResources(this,
                                                                 R.array.Radio231724_track_files,
                                                                 R.array.Radio231724_track_titles,
                                                                 R.array.Radio231724_track_descriptions,
                                                                 R.array.Radio231724_track_types
        );
        builder.expandMode     = Playlist.ExpandMode.AUTOMATIC;
        builder.orderMode      = getOrderMode();
        builder.repeatMode     = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    }
    else {
      // A load is already in progress and its result will come by broadcast once onStart registers
      // the receiver. On a fresh start only the flags are recomputed; the refresh spinner is shown
      // if the manager is expanding.
      if(savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                       R.array.Radio231724_track_types,
                                                                       R.array.Radio231724_track_files
        );
      }
      if(Radio231724_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    setVolumeControlStream(3);
    AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The current display rotation is recorded once at creation.
    Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    // -1 makes applyToolbarColor take the text color from the toolbar theme until
    // onToolbarSwatchReady supplies one.
    applyToolbarColor(-1);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Depending on shareMenuVisible, the share entry is either pinned to the toolbar with its icon
    // or removed.
    if(shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if(shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    //  Add the refresh action only if the playlists are expandable
    //  But save the menu item for calling the refresh animation...
    if(needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A refresh started before the menu existed, as recorded by showRefreshAction, is shown now
      // that the item is available.
      if(startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null; // Don't try to control an action that isn't there
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch(id) {
      case 2:
        // Use a custom layout view so can scroll a textview...
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position. Both OK and cancel clear
        // showingTrackInfo, so a closed dialog is not restored.
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                                                   .setView(trackInfoView)
                                                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                     @Override
                                                     public void onClick(DialogInterface dialog,
                                                                         int which) {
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

      case 3:
        // Indeterminate progress shown while track info loads. Cancelling it stops the task and
        // removes the dialog, so the next showDialog(3) builds a fresh one and onPrepareDialog
        // starts a new lookup.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if(metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask  = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if(id == 2) {
      // Every section follows the same rule: its heading, divider and text show only when that
      // text is non-empty and are hidden otherwise. With fillTrackInfo blanking artist, album and
      // year, normally only title, stream status and description appear.
      if(this.showingTrackInfo && trackInfoView != null) {
        TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if(titleTextView != null) {
          titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title)
          );
        }

        final View view2 = trackInfoView.findViewById(R.id.artist_heading);
        final View view3 = trackInfoView.findViewById(R.id.artist_line);
        final View view4 = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if(view2 != null) {
            view2.setVisibility(View.VISIBLE);
          }
          if(view3 != null) {
            view3.setVisibility(View.VISIBLE);
          }
          if(view4 != null) {
            ((TextView)view4).setText(trackInfoArtist);
            view4.setVisibility(View.VISIBLE);
          }
        }
        else {
          if(view2 != null) {
            view2.setVisibility(View.GONE);
          }
          if(view3 != null) {
            view3.setVisibility(View.GONE);
          }
          if(view4 != null) {
            view4.setVisibility(View.GONE);
          }
        }

        final View view5 = trackInfoView.findViewById(R.id.album_heading);
        final View view6 = trackInfoView.findViewById(R.id.album_line);
        final View view7 = (TextView)trackInfoView.findViewById(R.id.album_text);
        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if(view5 != null) {
            view5.setVisibility(View.VISIBLE);
          }
          if(view6 != null) {
            view6.setVisibility(View.VISIBLE);
          }
          if(view7 != null) {
            ((TextView)view7).setText(trackInfoAlbum);
            view7.setVisibility(View.VISIBLE);
          }
        }
        else {
          if(view5 != null) {
            view5.setVisibility(View.GONE);
          }
          if(view6 != null) {
            view6.setVisibility(View.GONE);
          }
          if(view7 != null) {
            view7.setVisibility(View.GONE);
          }
        }

        final View view8  = trackInfoView.findViewById(R.id.year_heading);
        final View view9  = trackInfoView.findViewById(R.id.year_line);
        final View view10 = (TextView)trackInfoView.findViewById(R.id.year_text);
        if(trackInfoYear != null && trackInfoYear.length() > 0) {
          if(view8 != null) {
            view8.setVisibility(View.VISIBLE);
          }
          if(view9 != null) {
            view9.setVisibility(View.VISIBLE);
          }
          if(view10 != null) {
            ((TextView)view10).setText(trackInfoYear);
            view10.setVisibility(View.VISIBLE);
          }
        }
        else {
          if(view8 != null) {
            view8.setVisibility(View.GONE);
          }
          if(view9 != null) {
            view9.setVisibility(View.GONE);
          }
          if(view10 != null) {
            view10.setVisibility(View.GONE);
          }
        }

        final View view11 = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View view12 = trackInfoView.findViewById(R.id.shoutcast_line);
        final View view13 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if(view11 != null) {
            view11.setVisibility(View.VISIBLE);
          }
          if(view12 != null) {
            view12.setVisibility(View.VISIBLE);
          }
          if(view13 != null) {
            ((TextView)view13).setText(trackInfoShoutcast);
            view13.setVisibility(View.VISIBLE);
          }
        }
        else {
          if(view11 != null) {
            view11.setVisibility(View.GONE);
          }
          if(view12 != null) {
            view12.setVisibility(View.GONE);
          }
          if(view13 != null) {
            view13.setVisibility(View.GONE);
          }
        }

        final View view14 = trackInfoView.findViewById(R.id.description_heading);
        final View view15 = trackInfoView.findViewById(R.id.description_line);
        final View view16 = (TextView)trackInfoView.findViewById(R.id.description_text);
        if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if(view14 != null) {
            view14.setVisibility(View.VISIBLE);
          }
          if(view15 != null) {
            view15.setVisibility(View.VISIBLE);
          }
          if(view16 != null) {
            ((TextView)view16).setText(trackInfoDescription);
            view16.setVisibility(View.VISIBLE);
            final ScrollView scroll =
              (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null) {
              // The scroll is posted so it runs after the dialog has laid out its text. Otherwise
              // there would be no content height to scroll into.
              scroll.post(new Runnable() {
                public void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if(view14 != null) {
            view14.setVisibility(View.GONE);
          }
          if(view15 != null) {
            view15.setVisibility(View.GONE);
          }
          if(view16 != null) {
            view16.setVisibility(View.GONE);
          }
        }
      }
    }
    else if(id == 3) {
      // Get the current selected item
      final AudioItem audioItem = trackInfoItem;
      // The lookup kind follows the item: a live stream with a new uri uses ShoutcastInfoTask, and
      // a live stream matching lastBadHtml shows empty info directly. An asset uses AssetInfoTask,
      // and anything else uses StreamInfoTask. Each callback is given the activity and the item.
      if(audioItem != null) {
        if(audioItem.type.isLiveStream()) {
          if(isNewHtml(audioItem.uri)) {
            trackInfoItem = audioItem;
            Radio231724Closure15 callback = new Radio231724Closure15(this, audioItem);
            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
            metadataTask = shoutcastTask;
            shoutcastTask.execute(new String[] { audioItem.uri });
          }
          else {
            showTrackInfo(audioItem, TrackInfo2.empty());
          }
        }
        else {
          trackInfoItem = audioItem;
          Radio231724Closure16 callback = new Radio231724Closure16(this, audioItem);
          if(audioItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            metadataTask = assetTask;
            try {
              String file = audioItem.uri;
              // Assets live under the playlist folder when one is set. For example, folder "f" and
              // uri "a.mp3" open "f/a.mp3".
              if(playlist.folder != null && !"".equals(playlist.folder)) {
                file = playlist.folder + "/" + file;
              }
              AssetFileDescriptor afd = getAssets().openFd(file);
              assetTask.execute(new AssetFileDescriptor[] { afd });
            }
            catch(IOException e) {
              e.printStackTrace();
              // If the asset cannot be opened, the pending state is cleared and the failure is
              // reported by posting a callback to the handler.
              metadataTask  = null;
              trackInfoItem = null;
              if(handler != null) {
                handler.post(new Radio231724Closure17(this, audioItem));
              }
            }
          }
          else {
            StreamInfoTask streamTask = new StreamInfoTask(callback);
            metadataTask = streamTask;
            streamTask.execute(new String[] { audioItem.uri });
          }
        }
      }
      else {
        // With no item to look up, a callback is still posted so the progress dialog does not stay
        // open.
        if(handler != null) {
          handler.post(new Radio231724Closure18(this));
        }
      }
    }
  }

  @Override
  protected void onDestroy() {
    // Cancelling the lookup keeps its callback from touching a destroyed activity.
    if(metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    trackInfoItem = null;
    audioService  = null;
    super.onDestroy();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    // The shuffle entries leave handled false, so the superclass also sees them and its result is
    // returned. The repeat entries count as handled only when a playlist exists.
    switch(item.getItemId()) {
      case R.id.shuffle_mode_off:
        setOrderMode(Playlist.OrderMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setOrderMode(Playlist.OrderMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        if(playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if(playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if(playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.stop:
        if(audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
                                     null,
                                     this,
                                     audioService.getClass()
          );
          startService(intent);
        }
        handled = true;
        break;

      case R.id.refresh:
        savePreferences();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.share:
        String itemText = "";
        // The share text prefers what the service is playing, unless that text is the no_track
        // placeholder, and appends the current item's shareable uri. Next it falls back to the
        // local playlist's current item, and finally to the app name.
        if(audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if(title != null &&
             title.length() > 0 &&
             !title.equals(getString(R.string.no_track))) {
            itemText = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if(currentItem != null && currentItem.hasShareableUri()) {
            if(itemText.length() > 0) {
              itemText += " ";
            }
            itemText += currentItem.uri;
          }
        }
        else if(playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
          itemText = buildNowPlayingText(playlist.getCurrentItem());
        }
        if(itemText.length() == 0) {
          itemText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultArtId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, itemText);
        startActivity(intent);
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
    }

    if(!handled) {
      if(super.onOptionsItemSelected(item)) {
        return true;
      }
      else {
        return false;
      }
    }

    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio231724_activity_title);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  private boolean canWriteSettings() {
    // Devices before Android M have no runtime write-settings check, so they always pass.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  private boolean isPhoneCapable() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as phone capable. Only an explicit PHONE_TYPE_NONE blocks
    // ringtones.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expanding the refresh action view shows progress. When the menu item does not exist yet, the
   * request is parked in startProgressWhenReady.
   */
  private void showRefreshAction() {
    if(refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  private void resetProgress() {
    //  Reset position to zero
    if(seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if(seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private void hideRefreshAction() {
    if(refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // The flag is cleared even without a menu item, so a stale parked request is not replayed
    // later.
    startProgressWhenReady = false;
  }

  private void expandPlaylist() {
    final Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231724.PlaylistManager.action.EXPAND",
                                     null,
                                     getApplicationContext(),
                                     Radio231724_PlaylistManager.class
    );

    // The expander's playlist is handed to the manager through its static slot before EXPAND
    // starts, so the service works on it. The resource array ids are sent as extras. The result
    // arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both hide the spinner
    // started here.
    final Playlist.PlaylistExpander helper = new Playlist.PlaylistExpander(this);
    helper.folder   = "Radio231724/radio_playlist_795559_260045_231724";
    helper.expandMode     = Playlist.ExpandMode.AUTOMATIC;
    helper.orderMode      = getOrderMode();
    helper.repeatMode     = Playlist.RepeatMode.OFF;
    helper.ownerClassName = getClass().getName();
    Radio231724_PlaylistManager.setCurrentPlaylist(helper.build());
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio231724_track_files
    );
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio231724_track_titles
    );
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio231724_track_descriptions
    );
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio231724_track_types
    );
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME",
                    "Radio231724_playlist.json"
    );
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  private void refreshPlaylistView() {
    if(playlistView == null) {
      return;
    }
    else if(playlistView.getAdapter() == null) {
      playlistView.setAdapter(new PlaylistAdapter(this,
                                                  this,
                                                  this,
                                                  playlist,
                                                  R.layout.audio_list_row_radio231724
      ));
    }
    else {
      final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
      if(adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if(prefs != null) {
      // Scrolls back to the row that savePreferences stored, defaulting to 0.
      final int listIndex = prefs.getInt("listIndex", 0);
      if(layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    if(playlist != null && audioService != null) {
      //  If a track was selected to play then start it, unless the service
      //  is already busy with this playlist
      if(autoPlayTrack >= 0) {
        // A requested track starts only if the service is stopped, or if it is paused on a
        // different playlist. For example, when the service is paused on this same playlist
        // nothing starts, but autoPlayTrack is still cleared so the request is not retried.
        boolean isBusy      = playlist.isSameAs(audioService.getPlaylist());
        boolean needsStart = audioService.isStopped();
        if(needsStart || audioService.isPaused() && !isBusy) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack   = -1;
        startPlayPending = false;
      }
      else if(startPlayPending) {
        boolean isBusy      = playlist.isSameAs(audioService.getPlaylist());
        boolean needsStart = audioService.isStopped();
        if(needsStart || audioService.isPaused() && !isBusy) {
          playTrack(0);
        }
        startPlayPending = false;
      }
    }
  }

  private Playlist.OrderMode getOrderMode() {
    Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;

    if(orderMode == null) {
      if(playlist != null) {
        return playlist.orderMode;
      }
      if(audioService != null) {
        return audioService.getOrderMode();
      }
      orderMode = Playlist.OrderMode.SEQUENTIAL;
    }
    return orderMode;
  }

  private void savePreferences() {
    // Stores the first fully visible row, with NO_POSITION turned into 0, plus the playback state
    // and current track, using a synchronous commit. It runs from onPause and before a manual
    // refresh.
    if(layoutManager != null) {
      //  Save state
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if(prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
          editor.putInt("listIndex", listIndex);
          if(playlist != null) {
            editor.putString("playerState", playlist.playbackState.name())
                  .putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void syncPlaylist(Playlist newPlaylist) {
    // If the service already holds this playlist, carry its current track and
    // playback state over to the new playlist before handing it to the service.

    if(audioService != null && newPlaylist != null) {
      final Playlist currentPlaylist = audioService.getPlaylist();
      if(currentPlaylist != null) {
        Playlist.prepare();
        // When the service's playlist matches the activity's current one, the index carry-over is
        // skipped and only the playback state is copied. When it differs from both, the method
        // returns and the service keeps its own playlist.
        if(!currentPlaylist.matches((Object)this.playlist)) {
          if(!currentPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int posn = currentPlaylist.getCurrentIndex();
          // Both -1 and an index whose item differs from the service's current item are treated as
          // unreliable. The track is then found in the new playlist by item, or failing that by
          // uri.
          if(posn == -1 ||
             !AudioItem.areSame(currentPlaylist.getItem(posn), audioService.getCurrentItem())) {
            //  The current index is missing or wrong, so look the track up
            final AudioItem item = audioService.getCurrentItem();
            if(item != null) {
              posn = newPlaylist.indexOf(item);
              //  If the track itself is not found, fall back to looking it up by url
              if(posn == -1) {
                posn = newPlaylist.indexOfUri(item.uri);
              }
            }
            else {
              posn = -1;
            }
          }
          // A position not found in the new playlist leaves that playlist's own current index in
          // place.
          if(newPlaylist.isValidIndex(posn)) {
            newPlaylist.setCurrentIndex(posn);
          }
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private boolean isPlayingThisPlaylist() {
    // True only when a service is connected, a playlist exists and both describe the same
    // playlist. Most UI updates and every service broadcast are gated on this.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player type preference is read fresh on each start.
    playerType     = PodcastPreferences.getPlayerType(this);
    final boolean bound = serviceBound;
    final boolean binding = serviceBinding;
    // Binding uses the START action. Receivers are registered only when their field is null, and
    // since onStop unregisters and nulls them, each start registers them again.
    if(!bound && !binding) {
      serviceBinding = true;
      Intent intent = new Intent("net.mivorio.dev260045.app795559.audio.action.START",
                                 null,
                                 this,
                                 AudioService.class
      );
      intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
      bindService(intent, playbackConnection, BIND_AUTO_CREATE);
    }
    if(audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app795559.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }

    }
    if(setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if(setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if(playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
        "net.mivorio.dev260045.app795559.Radio231724.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app795559.Radio231724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app795559.Radio231724.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app795559.Radio231724.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app795559.Radio231724.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if(playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }

    }
    // Covers the case where the service was already bound or is still playing from an earlier
    // visit.
    refreshPlaybackUi();
  }

  private void refreshPlaybackUi() {
    if(audioService != null && isPlayingThisPlaylist()) {
      // The title is set here only when the view has not been looked up yet, which is why
      // playTrack clears trackTitleView. Without a track, only the time resets.
      if(audioService.hasTrack()) {
        //  The title may not be set at this point
        if(trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int progress = audioService.getPosition();
        if(progress != -1) {
          setTimeText(TimeFormat.format(progress));
        }
        else {
          setTimeText("0:00");
        }
        if(audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void stopBlinking() {
    // Both the blinker and the time view must exist. The text is forced visible because a stop
    // mid-blink could leave it hidden.
    if(blinker != null && timeCurrentView != null) {
      blinker.stop();
      // Force the time text onto the screen...
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if(blinker != null) {
      blinker.start();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop, unless the manager is still busy with it.
    if(playlistExpandable && !Radio231724_PlaylistManager.isBusy(this)) {
      requestSave();
    }
    if(cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinding happens only when bound, and both flags reset so the next onStart binds again.
    if(serviceBound) {
      unbindService(playbackConnection);
      serviceBound   = false;
      serviceBinding = false;
    }
    if(audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if(setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if(playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // View references are dropped and looked up again later. Because trackTitleView is cleared,
    // the next refreshPlaybackUi rewrites the title.
    trackTitleView = null;
    seekBar        = null;
    hideRefreshAction();
  }

  private void requestSave() {
    // The playlist to save is passed through the manager's static slot rather than the intent. The
    // manager answers with PLAYLIST_SAVED or ERROR.
    final Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231724.PlaylistManager.action.SAVE",
                                     null,
                                     this,
                                     Radio231724_PlaylistManager.class
    );
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME",
                    "Radio231724_playlist.json"
    );
    Radio231724_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void onToolbarSwatchReady(int bkgdColor, int textColor) {
    // A background of -1 leaves the footer untouched. A text color of -1 makes applyToolbarColor
    // fall back to the theme.
    if(bkgdColor != -1) {
      toolbarColor = bkgdColor;
      final LinearLayout footer = (LinearLayout)findViewById(R.id.music_controls);
      if(footer != null) {
        footer.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(textColor);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // When coming back to an expandable playlist, the manager's last status decides what happens:
    // EXPANDED re-expands, SAVED reloads. Other statuses do nothing.
    if(playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Radio231724_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if(status == PlaylistStatus.SAVED) {
        //  Allow a cached version of the playlist up to a day old
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the list position and playback state each time the screen is paused.
    savePreferences();
    retainingInstance = false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being carried across a configuration change; onPause resets it.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Every key written here is read back in onCreate, so the names must stay identical in both
    // places. The scroll offset is captured only while the info dialog is showing.
    if(trackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if(showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if(view != null) {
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
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 comes from requestWriteSettings. If settings are now writable, the stored code and
    // position restart requestRingtone, which may still ask for storage permission. Otherwise the
    // pending request is dropped.
    if(requestCode == 50) {
      if(canWriteSettings()) {
        if(pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
          requestRingtone(pendingPermissionRequest, pendingRingtoneType);
        }
      }
      else {
        pendingPermissionRequest = -1;
        pendingRingtoneType      = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Callback received when a permissions request has been completed.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    // Codes 1 to 3 come from requestRingtone, and pendingRingtoneType holds the position to use.
    // An empty grantResults array, as when the request is interrupted, counts as denied. The
    // pending state is cleared for every code, including those passed to the superclass.
    switch(requestCode) {
      case 1:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingRingtoneType      = -1;
  }

  private SharedPreferences getAudioPreferences() {
    // All audio modes are kept in one named preferences file, so anything opening the same name
    // sees the same shuffle and repeat settings.
    return getSharedPreferences("net.mivorio.dev260045.app795559.AudioActivity", Context.MODE_PRIVATE);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Every broadcast is dropped unless the service is playing this screen's playlist, so
      // another playlist's progress never shows here.
      if(!isPlayingThisPlaylist()) {
        return; // Ignore any broadcasts when not actually playing anything!
      }

      if("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action)) {
        // State changed!
        String sState = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);

        // The STATE extra must be present and name a PlaybackState constant; otherwise
        // Enum.valueOf throws.
        switch(AudioService.PlaybackState.valueOf(sState)) {
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Preparing:
            if(audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            // Reset position to zero
            if(seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // Stopping clears the title, unless it already shows the no_track placeholder.
            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
        }
        // The list is redrawn after any state change so each row's playing indicator follows the
        // service.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action)) {
        //  The seek bar might not be on this activity
        if(seekBar != null) {
          // Track position/progress changed
          int progress = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setTimeText(TimeFormat.format(progress));
        }
        else {
          int progress = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormat.format(progress));
        }
      }
      else if("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track placeholder. While stopped, any other text blanks the
        // title, unless the title already shows the placeholder.
        if(text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
          if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      }
      else if("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(action)) {
        //  Nothing to do here
      }
      else if("net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action)) {
        // Service errors replace the title line; a missing message leaves the title unchanged.
        String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
        if(errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String broadcastAction = intent.getAction();
      if("net.mivorio.dev260045.app795559.Radio231724.PlaylistManager.broadcast.PLAYLIST_LOADED"
           .equals(broadcastAction)) {
        // Whether the service is on the old playlist, or on none, is decided before the field is
        // replaced, because the comparison uses the old instance.
        boolean trackIsPlaying = (audioService != null &&
                                  (audioService.getPlaylist() == null ||
                                   audioService.getPlaylist().isSameAs(playlist))
        );
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.OrderMode       orderMode  = getOrderMode();
        // This local variable shadows the field, so the field is written through Radio231724.this.
        // Repeat is reset to OFF and the order comes from getOrderMode. The playlist is then
        // synced with the service, shown, saved and reattached.
        Playlist   playlist   = Radio231724_PlaylistManager.getCurrentPlaylist();
        if(playlist != null) {
          Radio231724.this.playlist             = playlist;
          Radio231724.this.playlist.repeatMode = repeatMode;
          Radio231724.this.playlist.orderMode  = orderMode;
          syncPlaylist(Radio231724.this.playlist);
          refreshPlaylistView();
          requestSave();
          if(trackIsPlaying) {
            audioService.setPlaylist(Radio231724.this.playlist);
            audioService.playerType = 3;
          }
          refreshPlaybackUi();
          // The same pause blink check as on service connect, applied to the newly loaded
          // playlist.
          if(audioService != null && isPlayingThisPlaylist() &&
             audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if("net.mivorio.dev260045.app795559.Radio231724.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(broadcastAction)) {
        // No usable saved playlist was found, so it is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if("net.mivorio.dev260045.app795559.Radio231724.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(broadcastAction)) {
        // Same adoption as PLAYLIST_LOADED, minus the save, which the expand request already asks
        // for. The refresh spinner is always hidden afterwards.
        boolean trackIsPlaying = (audioService != null &&
                                  (audioService.getPlaylist() == null ||
                                   audioService.getPlaylist().isSameAs(playlist))
        );
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.OrderMode       orderMode  = getOrderMode();
        Playlist   playlist   = Radio231724_PlaylistManager.getCurrentPlaylist();
        if(playlist != null) {
          Radio231724.this.playlist             = playlist;
          Radio231724.this.playlist.repeatMode = repeatMode;
          Radio231724.this.playlist.orderMode  = orderMode;
          syncPlaylist(Radio231724.this.playlist);
          refreshPlaylistView();
          if(trackIsPlaying) {
            audioService.setPlaylist(Radio231724.this.playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
      }
      else if("net.mivorio.dev260045.app795559.Radio231724.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(broadcastAction)) {
      }
      else if("net.mivorio.dev260045.app795559.Radio231724.PlaylistManager.broadcast.ERROR"
                .equals(broadcastAction)) {
        String statusName = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
        if(statusName != null) {
          // The STATUS extra must name a PlaylistStatus constant. Only an expand failure changes
          // the UI, by stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch(status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
          }
        }
      }
    }
  }

  /**
   * Checks the cache records of every playlist item against the files on disk and the player's
   * state, returning whether any record changed. onPostExecute redraws the list only when
   * something changed and the task was not cancelled. The loops check isCancelled on each item, so
   * cancel(true) in onStop stops them early.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio231724 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean updatedCache = false;
      if(playlist != null && activity.audioCacheService != null) {
        boolean externalStorageAvailable = FileUtils.isExternalStorageAvailable();
        boolean writable                 = FileUtils.isExternalStorageWritable();
        if(activity.audioService != null) {
          final boolean trackIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service is on another playlist, the comparison item is AudioItem.empty(), so
          // no row is treated as the current track.
          AudioItem currentItem = trackIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int       size        = activity.playlist.size();
          for(int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item    = activity.playlist.getItem(i);
            if(item == null) {
              continue;
            }
            String url          = item.uri;
            boolean trackCurrent = item.isSameAs(currentItem);
            if(activity.audioCacheService.isTracked(url)) {
              CacheItem c = activity.audioCacheService.getItem(url);
              // A record flagged as cached whose file is gone, or whose storage is unavailable,
              // loses the flag. A DOWNLOADED record without the flag goes back to NONE if the file
              // is missing, and is flagged if the file exists.
              if(c.cached) {
                //  Make sure the item is still in the cache...
                if(!externalStorageAvailable || !activity.isCachedFile(c.fileName)) {
                  activity.audioCacheService.setItemFlag(url, false);
                  updatedCache = true;
                }
              }
              else {
                if(c.state == CacheItem.CacheState.DOWNLOADED) {
                  if(!externalStorageAvailable || !activity.isCachedFile(c.fileName)) {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  else {
                    activity.audioCacheService.setItemFlag(url, true);
                  }
                  updatedCache = true;
                }
              }
              CacheItem.CacheState state = c.state;
              // Queued downloads are restarted only while storage is writable, and only for
              // downloadable non-stream items.
              if(writable && state == CacheItem.CacheState.QUEUED) {
                if(item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.download(item.uri);
                }
              }
              else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                // A record still marked playing or streaming for a track the service is not
                // currently on is reset to STOPPED.
                if(!trackIsPlaying || !trackCurrent) {
                  //  The cache reports this track as playing but it isn't the current one
                  activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                  updatedCache = true;
                }
              }
            }
            if(trackIsPlaying && trackCurrent) {
              //  This is the one!
              CacheItem.CacheState state = null;
              // The current track's record follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused. Any other state leaves the record unchanged.
              if(activity.audioService.isPlaying()) {
                if(activity.audioService.isStreaming()) {
                  state = CacheItem.CacheState.STREAMING;
                }
                else {
                  state = CacheItem.CacheState.PLAYING;
                }
              }
              else if(activity.audioService.isPaused()) {
                state = CacheItem.CacheState.PAUSED;
              }
              if(state != null) {
                activity.audioCacheService.setItemState(url, state);
                updatedCache = true;
              }
            }
          }
        }
        else {
          // Without a playback service only the on-disk checks run, with no playing-state updates.
          int size = activity.playlist.size();
          for(int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item    = activity.playlist.getItem(i);
            if(item == null) {
              continue;
            }
            String url = item.uri;
            if(activity.audioCacheService.isTracked(url)) {
              CacheItem c = activity.audioCacheService.getItem(url);
              if(c.cached) {
                //  Make sure the item is still in the cache...
                if(!externalStorageAvailable || !activity.isCachedFile(c.fileName)) {
                  activity.audioCacheService.setItemFlag(url, false);
                  updatedCache = true;
                }
              }
              else {
                if(c.state == CacheItem.CacheState.DOWNLOADED) {
                  if(!externalStorageAvailable || !activity.isCachedFile(c.fileName)) {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  else {
                    activity.audioCacheService.setItemFlag(url, true);
                  }
                  updatedCache = true;
                }
              }
            }
          }
        }
      }
      else {
        if(activity.playlist != null) {
          AudioCacheService cache = activity.audioCacheService;
        }
      }

      return new Boolean(updatedCache);
    }

    @Override
    protected void onPostExecute(Object result) {
      // The background result is the Boolean built at the end of doInBackground.
      Boolean changed = (Boolean)result;

      if(!isCancelled()) {
        if(changed.booleanValue()) {
          //  Playlist is now in sync with cache, but listview may be out of date
          if(activity.playlistView != null) {
            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
}
