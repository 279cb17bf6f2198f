/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The list is built one of two ways: directly from resource arrays,
 * or by Radio231717_PlaylistManager, which loads, expands and saves it. Requests to the manager go
 * out as service intents, the playlist object passes through the manager's static current-playlist
 * slot, and results come back as local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds the audio service and registers the receivers, and onStop saves, unbinds and unregisters
 * them. AudioServiceReceiver turns playback broadcasts into seek bar, time, title, button and
 * blink updates. Context menu entries lead to sharing, cache actions, track info dialogs and a
 * ringtone flow that runs through the write-settings and storage permission steps.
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

public class Radio231717 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 marks the value as not yet set; onCreate fills it from AppInfo.getAppNameResId, and the
	 * share actions pass it to AppInfo.getAppName for their fallback text.
	 */
	int accentColor = -1;
	/**
	 * Holds the kind of sound being set (1 ringtone, 2 notification, 3 alarm) while the
	 * write-settings screen or a permission dialog is open; -1 means nothing is pending, and every
	 * outcome of the flow resets it.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist index of the track waiting to become a sound; it travels with permissionRequestCode
	 * and is reset with it.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed in onStart from PodcastPreferences each time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and then reused, so a new message replaces the text of the same
	 * Toast instead of stacking a second one.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Starting value only; applyToolbarColor overwrites it with the colour used for the control
	 * icons and texts.
	 */
	private int selectedColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected and onStop; together with
	 * serviceBinding it stops onStart and playTrack from binding twice.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is requested, before the connection arrives, so a second onStart
	 * during the wait does not issue another bindService call.
	 */
	private boolean serviceBinding = false;
	/**
	 * The ringtone, notification and alarm flags gate both the context menu entries and their
	 * handlers; as initialised here, only sharing is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAvailable = true;
	/**
	 * Flipped on each blink tick, so the time view alternates between visible and invisible while
	 * playback is paused.
	 */
	private boolean titleVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none.
	 * onServiceConnected or refreshList consumes it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Static state is shared by every instance of this activity in the process.
	 */
	private static boolean flag = true;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * True when the track resource arrays must be expanded by the playlist manager; it is kept
	 * across instance state and decides whether onRestart reloads and onStop saves.
	 */
	private boolean expandable;
	private boolean autoPlayFirst;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause, which resets it.
	 */
	private boolean retainingInstance;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cancelled and dropped in onStop so a running reconciliation does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Present only when the options menu kept the refresh entry; startRefreshing and
	 * stopRefreshing expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh request made before the menu existed; onCreateOptionsMenu replays it once
	 * the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * The playlist shown by the list; it can be replaced by the service's own instance or by the
	 * one the manager delivers.
	 */
	private Playlist playlist;
	// Cache service fields
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheConnectionHolder pendingTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text given to setTrackTitle; saved in instance state and compared against the no_track
	 * string before the title is blanked.
	 */
	private String statusText;
	/**
	 * Each tick inverts the time view's visibility. The timer is started when the state turns
	 * Paused and stopped on Preparing, Playing and Stopped, which also force the view visible
	 * again.
	 */
	private BlinkHelper blinkTimer = new BlinkHelper(
			new Runnable() {
				@Override
				public void run() {
					if (currentTimeView != null) {
						if (titleVisible) {
							currentTimeView.setVisibility(View.VISIBLE);
						} else {
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						titleVisible = !titleVisible;
					}
				}
			}
	);
	// Refreshes the seek bar and time display once a second while playing
	private Runnable updateProgressTask = new Runnable() {
		@Override
		public void run() {
			// Nothing happens without a service. A position of -1 shows as 0:00, and the task
			// posts itself again after 1000 ms only while the service reports playing, so the loop
			// ends by itself when playback stops or pauses.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(updateProgressTask, 1000L);
					}
					return;
				}
				// No seek bar is present, so only the time text is refreshed, and the next tick is
				// posted on the time view instead.
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(updateProgressTask, 1000L);
				}
			}
		}
	};
	/**
	 * The info fields hold what dialog 2 shows; they are written by loadTrackInfo or the track
	 * info callback, and saved and restored with instance state so the dialog can be rebuilt after
	 * a configuration change.
	 */
	boolean showingTrackInfo;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	int infoScrollY;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; cleared when the fetch
	 * completes, fails or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;
	private View infoDialogView;
	/**
	 * Url of the last live stream whose info fetch failed; volatile because it is written from the
	 * ShoutcastInfoTask error callback and read by isNewHtml.
	 */
	volatile String lastBadHtml;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder b = (ServiceBinder)iBinder;
			audioService = (AudioService)b.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service is given this activity's playlist. If the service already holds
				// an equal playlist, its instance is adopted so that the list rows and the service
				// share one current index and playback state.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// The same type value 3 is written on every playlist handoff in this activity.
					audioService.playerType = 3;
					audioService.setCachingEnabled(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An explicit track from the intent takes priority over autoPlayFirst; both are
				// reset so auto-play runs only once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only serviceBound is cleared here; serviceBinding is reset in onStop.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder b = (ServiceBinder)iBinder;
			cacheService = (AudioCacheService)b.serviceRef.get();
			cacheBound = true;
			// Merges the stored audio_cache.dat data, then sets this activity's own cache file as
			// the current one.
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.setCurrentFile("Radio231717_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			// Any queued cache work is dropped along with the lost connection.
			pendingTask = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the audio service's local broadcasts, but only while the service is playing this
	 * activity's playlist, so another screen's playback does not repaint these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws on any other name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// A new track is loading: the service's title is shown, the pause button
					// shown, the blink stopped and the progress reset to zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped: {
						// onStop nulls seekBar, so the view is looked up again before it is reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it is already the no_track text,
						// which is kept.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
					}
					case Playing: {
						// Restarts the once-a-second progress loop through updatePlaybackUi.
						updatePlaybackUi();
						updatePlayButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						updatePlayButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
					}
					default: {
						break;
					}
				}
				// After every state change all rows are rebound so the list reflects the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action)) {
				// The position defaults to 0 when the extra is missing, and the time text is
				// refreshed whether or not a seek bar exists.
				int currentSeekPosition = 0;
				if (seekBar != null) {
					currentSeekPosition = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", currentSeekPosition);
					seekBar.setProgress(currentSeekPosition);
					setTimeText(TimeFormat.format(currentSeekPosition));
				} else {
					currentSeekPosition = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", currentSeekPosition);
					setTimeText(TimeFormat.format(currentSeekPosition));
				}
			} else if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
				// An empty title becomes the no_track text. A real title that arrives while
				// stopped is blanked, unless the status already reads no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) title = "";
					}
				}
				setTrackTitle(title);
			} else if (!"net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
				if (message != null) setTrackTitle(message);
			}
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
	 * Receives the playlist manager's results. Loaded and expanded playlists are read from the
	 * manager's static slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean setPlaylist = false;
			if ("net.mivorio.dev260045.app795559.Radio231717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The decision to hand the playlist to the service is made before the field is
				// replaced, because it compares the service's playlist with the old one.
				// setPlaylist can only become true when audioService is non-null.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Check if current and service playlists match
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						setPlaylist = true;
					}
				}
				// Repeat mode is forced to OFF and the order mode comes from getPlaylistMode,
				// which yields SEQUENTIAL.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.OrderMode orderMode = getPlaylistMode();
				// Set by Radio231717_PlaylistManager
				Playlist loadedPlaylist = Radio231717_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.orderMode = orderMode;
					// At this point the field already holds the new list, so updatePlaylistIndex
					// compares the service's list with it, carries the playing index over and
					// hands the list to the service.
					updatePlaylistIndex(playlist);
					refreshList();
					// Only a loaded playlist is saved here; expanded ones are saved by the manager
					// because expandPlaylist sends SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("net.mivorio.dev260045.app795559.Radio231717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist was usable, so the resource arrays are expanded instead.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app795559.Radio231717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Check if current and service playlists match
					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
						setPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.OrderMode orderMode = getPlaylistMode();
				// Set by Radio231717_PlaylistManager
				Playlist expandedPlaylist = Radio231717_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.orderMode = orderMode;
					updatePlaylistIndex(playlist);
					refreshList();
					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh indicator is stopped even when no expanded playlist was available.
				stopRefreshing();
			} else if ("net.mivorio.dev260045.app795559.Radio231717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev260045.app795559.Radio231717.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error affects the UI, by stopping the refresh indicator that
				// expandPlaylist started; load and save errors are ignored.
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshing();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Builds share text such as "Song (Artist, Album, Year)", leaving out empty parts; for
	 * example, title Song with artist A and year 1999 gives "Song (A, 1999)". A shareable uri is
	 * appended after a space, and an item without a title falls back to its uri. The result is
	 * passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				title = itemTitle;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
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
					if (title.length() > 0) title += " ";
					title += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Stores the code and track first, because the rationale dialog and onRequestPermissionsResult
	 * read them later. If storage is already granted, the sound is set at once and the pending
	 * state is cleared; otherwise the system request uses the same code so the result can be
	 * matched.
	 */
	private void requestStoragePermission(int code, int trackIndex) {
		permissionRequestCode = code;
		pendingTrackIndex = trackIndex;
		// Check if the Storage permission is already available.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Provide an additional rationale to the user if the permission was denied previously.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Shown only when the user has denied the permission before; OK asks the system,
				// and Cancel or dismissal abandon the flow.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE: {
										// The result will be received in onRequestPermissionsResult().
										ActivityCompat.requestPermissions(
												Radio231717.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode
										);
										break;
									}
									default: {
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
			}
		} else {
			// Storage permission has been granted.
			switch (code) {
				// Maps the request codes 1, 2 and 3 to the RingtoneManager types; any other code
				// does nothing.
				case 1: {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// Units are millis
	private void loadPlaylist(long cacheTime) {
		Intent intent = new Intent(
				"net.mivorio.dev260045.app795559.Radio231717.PlaylistManager.action.LOAD", null, this,
				Radio231717_PlaylistManager.class
		);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231717_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
		startService(intent);
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument; back or
		// an outside tap reaches cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Receives a live stream's metadata. Clearing infoTask and pendingItem first makes the
	 * progress dialog's cancel listener a no-op, and the UI work is posted to the handler created
	 * with the activity.
	 */
	private void loadTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String info_string = "";
					// The fallback is detected by reference against TrackInfo2.empty(). The stream
					// title goes after two line separators, and the status, listener counts and
					// bitrate fill the shoutcast section one per line.
					if (info != null && info != TrackInfo2.empty()) {
						String separator = System.getProperty("line.separator");
						infoTitle = item.title;
						if (info.getSongTitle().length() > 0) {
							infoTitle += separator + separator + info.getSongTitle();
						}
						int resId = R.string.metadata_status_offline;
						if (info.online != 0) {
							resId = R.string.metadata_status_online;
						}
						info_string = getString(resId)
								+ separator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						infoTitle = item.title;
					}
					infoShoutcast = info_string;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					// showDialog runs onPrepareDialog, which copies the info fields into the
					// dialog views.
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the repeat mode to the service and to this playlist, then saves it under REPEAT_MODE
	 * in the shared preferences file; commit writes synchronously. A toast is shown only for a
	 * non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
									String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		// Save playback settings
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Returns OFF whatever was saved, so the repeat indicator in onClick always takes its OFF
	 * branch.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * The service's playlist may be a different object from this one, so the order mode is set on
	 * both before it is saved under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.OrderMode orderMode,
								 String message) {
		if (playlist != null) playlist.orderMode = orderMode;
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) servicePlaylist.orderMode = orderMode;
		// Save playback settings
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", orderMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * True for a non-null url that is not the one whose last info fetch failed; this lets a
	 * failing stream skip the network fetch on the next request.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Needs the cache service to be bound, because that service resolves the cache file name to a
	 * path.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private void showToast(String message) {
		if (message == null || message.length() == 0) return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Passes a new playlist to the service while keeping the track that is playing. If the service
	 * holds a different, unrelated list, nothing changes. Otherwise the service's current item is
	 * looked up in the new list, first as the same item and then by uri; for example, an item
	 * playing at index 4 that sits at index 2 in the new list gives setCurrentIndex(2).
	 */
	private void updatePlaylistIndex(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item the
					// service reports as current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
					// An index not found in the new list (-1) leaves that list's current index as
					// it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist, which then receives this one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Play and pause swap visibility. The pause button shows only when the caller says playing and
	 * the service holds this playlist, so a stream from another screen leaves Play visible.
	 */
	private void updatePlayButtons(boolean playlistIsPlaying) {
		boolean isPlaying = playlistIsPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sends the user to the system write-settings screen for this package with request code 50;
	 * onActivityResult picks the flow up again. Declining or dismissing clears the pending state.
	 */
	private void requestWriteSettingsPermission(int code, int trackIndex) {
		permissionRequestCode = code;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
								startActivityForResult(intent, 50);
								break;
							}
							default: {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * -1 means take the text colour of the toolbar theme; if that theme attribute does not
	 * resolve, the previous selectedColor is kept. The chosen colour tints the play, pause and
	 * stop icons with SRC_IN and colours the title and time texts.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				selectedColor = color;
			}
		} else {
			selectedColor = color;
		}
		tintColor = selectedColor;
		// tintColor first mirrors selectedColor and is then refined from the toolbar theme when
		// one resolves.
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), selectedColor);
		}
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}
		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order: external storage must be mounted, a playlist must exist, the index must be
	 * valid, the item must not be a live stream, and a ringtone needs a phone device. Only then
	 * does SetRingtoneService receive the item, the playlist folder and the type; each failed
	 * check shows a long toast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								Radio231717.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG
						).show();
					} else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								Radio231717.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					} else {
						final Intent intent = new Intent(Radio231717.this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(
							Radio231717.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(
						Radio231717.this, R.string.error_no_playlist, Toast.LENGTH_LONG
				).show();
			}
		} else {
			final Toast toast = Toast.makeText(
					Radio231717.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG
			);
			toast.show();
		}
	}

	/**
	 * The view is looked up on first use and cached.
	 */
	private void setTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Moves this playlist's cursor, hands the playlist to the service and starts it with the play
	 * action and the index. Nulling trackTitleView makes the next updatePlaybackUi rewrite the
	 * title. Without an adapter item or a service, only the cursor moves.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setCachingEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the same play intent; once
			// connected, onServiceConnected refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so it survives into instance
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = R.string.notification_sound;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resId);
	}

	/**
	 * Evaluates to "radio_event"; the callers here discard the value.
	 */
	private static String getEventPrefix() {
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * A skeleton playlist built from the folder and modes is placed in the manager's static slot
	 * before the service starts. The intent names the four track resource arrays and asks for a
	 * save after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh
	 * indicator runs meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev260045.app795559.Radio231717.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio231717_PlaylistManager.class
		);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Radio231717/radio_playlist_795559_260045_231717";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.orderMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.ownerClassName = getClass().getName();
		// Picked up by Radio231717_PlaylistManager
		Radio231717_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio231717_track_files);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio231717_track_titles);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio231717_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio231717_track_types);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231717_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshing();
	}

	/**
	 * Sync playlist and UI
	 */
	private void refreshList() {
		// The adapter is created on the first call and reused afterwards with the new playlist,
		// then the saved scroll position from saveListState is restored.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231717)
			);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
		if (playlist != null && audioService != null) {
			// Auto-play happens only when the service is stopped, or paused on a different
			// playlist, so it does not interrupt playback that is already running. autoPlayTrack
			// is reset even when no track was started.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// With no auto-play pending, the method returns before the autoPlayFirst reset.
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * A shared preferences file for the playback settings, separate from the activity-private
	 * preferences that hold the list state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"net.mivorio.dev260045.app795559.AudioActivity",
				MODE_PRIVATE
		);
	}

	private void saveListState() {
		if (layoutManager != null) {
			// NO_POSITION, as with an empty or unmeasured list, is stored as 0. The playlist's
			// state name and current index are written with the position.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) pos = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", pos);
					if (playlist != null) {
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * The local is set to SEQUENTIAL before the null test, so this returns SEQUENTIAL in every
	 * case and the fallbacks inside the test do not run.
	 */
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
	 * True only when both objects exist and the service's playlist is the same list as this one;
	 * most UI updates depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
		);
	}

	/**
	 * Write-settings access needs a runtime grant only from API 23 (M); earlier versions count as
	 * granted.
	 */
	private boolean hasWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A device counts as a phone unless telephony reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager also counts as a phone.
	 */
	private boolean isPhoneDevice() {
		boolean result = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	// Shows the refresh progress, or defers it until the menu item exists
	private void startRefreshing() {
		// Expanding the refresh item's action view shows the progress. If the menu is not built
		// yet, the request is parked in startProgressWhenReady.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Also drops any parked request, so a later menu build does not start a stale indicator.
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// Does nothing unless the service holds this playlist. The title is written only while
		// trackTitleView is null, which happens on first use, after playTrack and after onStop.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
				// Restarts the progress loop after one second while playing.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(updateProgressTask, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		// The playlist travels through the manager's static slot, so it is stored there before the
		// SAVE request starts.
		Intent intent = new Intent(
				"net.mivorio.dev260045.app795559.Radio231717.PlaylistManager.action.SAVE", null, this,
				Radio231717_PlaylistManager.class
		);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231717_playlist.json");
		Radio231717_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int trackIndex) {
		// Negative indexes, such as a row that is no longer in the adapter, are ignored.
		if (trackIndex < 0) return;
		playTrack(trackIndex);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(
						6, trackIndex, 0, R.string.audio_context_menu_track_info
				);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice()) {
				contextMenu.add(
						1, trackIndex, 0, R.string.audio_context_menu_ringtone
				);
			}
			if (notificationEnabled) {
				contextMenu.add(
						2, trackIndex, 0, R.string.audio_context_menu_notification_sound
				);
			}
			if (alarmEnabled) {
				contextMenu.add(
						3, trackIndex, 0, R.string.audio_context_menu_alarm_sound
				);
			}
			if (shareEnabled) {
				contextMenu.add(
						4, trackIndex, 0, R.string.audio_context_menu_share
				);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio231717_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
		// is now granted and a request is pending, the flow continues with the storage permission;
		// otherwise it is abandoned.
		if (requestCode == 50) {
			if (hasWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands this playlist to the service and starts it at this playlist's current
			// index, or 0 without a playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass()
					);
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass()
					);
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// While the service plays this list, previous and next go through the service;
				// otherwise only the local cursor moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this, audioService.getClass()
					);
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								Radio231717.this, R.string.error_no_playlist, Toast.LENGTH_LONG
						).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this, audioService.getClass()
					);
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(
								Radio231717.this, R.string.error_no_playlist, Toast.LENGTH_LONG
						).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// getPlaylistMode returns SEQUENTIAL, so this toggle takes its first branch on
				// every tap.
				if (getPlaylistMode() == Playlist.OrderMode.SEQUENTIAL) {
					setPlaylistMode(
							Playlist.OrderMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on)
					);
				} else {
					setPlaylistMode(
							Playlist.OrderMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off)
					);
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
				switch (getRepeatMode()) {
					case OFF: {
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song)
						);
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs)
						);
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off)
						);
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no track index and goes to the superclass.
		int id = item.getItemId();
		if (id == -1) return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		switch (groupId) {
			// Ringtone, notification and alarm share one flow: with write-settings access, go
			// straight to the storage permission; otherwise, ask for write-settings first. The
			// track index rides along as the item id.
			case 1: {
				if (ringtoneEnabled) {
					if (hasWriteSettings()) {
						requestStoragePermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (hasWriteSettings()) {
						requestStoragePermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (hasWriteSettings()) {
						requestStoragePermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				break;
			}
			case 4: {
				if (shareEnabled) {
					Intent sendIntent = null;
					if (this.playlist != null) {
						AudioItem selectedItem = this.playlist.getItem(id);
						if (selectedItem != null) {
							// The share text comes from the selected item rather than from what is
							// playing.
							String message = buildNowPlayingText(selectedItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(
									this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
							).show();
						}
					} else {
						Toast.makeText(
								this, R.string.error_no_playlist, Toast.LENGTH_LONG
						).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			}

			// Cache service actions
			case 11: {
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(id);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next();
						// PendingIntents that differ only in extras but share a request code would
						// resolve to the same one.
						int eventCode = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = selectedItem.title;
						Intent playIntent = new Intent(
								"net.mivorio.dev260045.app795559.audio.action.PLAY",
								null, this, AudioService.class
						);
						playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", id);
						playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra(
									"net.mivorio.dev260045.app795559.extra.PLAYLIST_ID", playlist.id
							);
						}
						playIntent.putExtra(
								"net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX",
								Radio231717_PlaylistManager.getActionPrefix()
						);
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", title);
						}
						// A load request for the saved playlist is wrapped and attached to the
						// play intent.
						Intent loadIntent = Radio231717_PlaylistManager.createLoadIntent(
								this, "Radio231717_playlist.json"
						);
						PendingIntent loadPendingIntent = PendingIntent.getService(
								this, RequestCodes.next(), loadIntent, 0
						);
						playIntent.putExtra(
								"net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT",
								loadPendingIntent
						);
						PendingIntent pendingIntent = PendingIntent.getService(
								this, eventCode, playIntent, 0
						);
						if (pendingIntent == null) {
							Toast.makeText(
									this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG
							).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the service is
						// started with a DOWNLOAD intent carrying the same uri, the autoplay flag
						// and the play PendingIntent.
						if (this.cacheService != null) {
							this.cacheService.downloadWithOptions(selectedItem.uri, false, true, pendingIntent);
						} else {
							Intent cacheIntent = new Intent(
									"net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class
							);
							cacheIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
							cacheIntent.putExtra(
									"net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", pendingIntent
							);
							this.startService(cacheIntent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(id);
					// Group 12 downloads without auto-play; like group 11, it skips live streams
					// and items that are not downloadable.
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (this.cacheService != null) {
							this.cacheService.download(selectedItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class
							);
							cacheIntent.putExtra(
									"net.mivorio.dev260045.app795559.extra.FROM_URI", selectedItem.uri
							);
							cacheIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
							this.startService(cacheIntent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs a bound cache service; there is no intent fallback.
				if (this.playlist != null && this.cacheService != null) {
					AudioItem selectedItem = this.playlist.getItem(id);
					if (selectedItem != null) {
						this.cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(id);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause and stop apply only when the service plays this list and the selected row
				// is its current track.
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(id)) {
					this.audioService.playerType = 3;
					this.audioService.setCachingEnabled(false);
					startService(new Intent(
							this.audioService.getPauseAction(), null, this, this.audioService.getClass()
					));
				}
				break;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null
						&& this.playlist.isSameAs(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(id)) {
					this.audioService.playerType = 3;
					this.audioService.setCachingEnabled(false);
					startService(new Intent(
							this.audioService.getStopAction(), null, this, this.audioService.getClass()
					));
				}
				break;
			}
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean handled = false;
					// For the current track, the service's playback is reset along with the cache
					// progress; for any other track, only the cache progress is reset. The rows
					// are redrawn when either happened.
					if (this.playlist.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(id)) {
						this.audioService.playerType = 3;
						this.audioService.setCachingEnabled(false);
						this.audioService.resetPlayback();
						if (cacheService != null) {
							cacheService.setProgress(this.playlist.getItemUrl(id), 0);
						}
						handled = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getItemUrl(id), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(id);
					if (selectedItem != null) {
						if (this.cacheService != null) {
							this.cacheService.delete(selectedItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"net.mivorio.dev260045.app795559.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class
							);
							cacheIntent.putExtra(
									"net.mivorio.dev260045.app795559.extra.FROM_URI", selectedItem.uri
							);
							this.startService(cacheIntent);
						}
					}
				}
				break;
			}

			// Track info
			case 6: {
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(id);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// The fetch itself starts in onPrepareDialog for dialog 3, which reads
						// pendingItem.
						pendingItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager must exist before onStart registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio231717_activity_title);
		// The radio control layout is inflated into the stub; setInflatedId(-1) leaves the
		// inflated root with its own id.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			View controlsLayout = viewStub.inflate();
			if (controlsLayout == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Improves performance if row sizes are identical and don't change size
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameResId(this);
		}
		boolean listeningToStudyMaterial = false;
		if (savedInstanceState != null) {
			// Restores the info dialog state and a pending info fetch; a restored pending fetch
			// sets listeningToStudyMaterial.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) listeningToStudyMaterial = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			// Playlist state
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// A new load or build starts only when the manager is idle; otherwise this instance waits
		// for the broadcasts of the request already running.
		if (!Radio231717_PlaylistManager.isLoadingOrExpanding(this)) {
			expandable = Playlist.isExpandable(
					this,
					R.array.Radio231717_track_types,
					R.array.Radio231717_track_files
			);
			if (expandable) {
				needRefreshAction = true;
				long cacheTime = 86400000L;
				// With an info dialog or fetch restored, the load passes 0 as the maximum age
				// instead of one day.
				if (showingTrackInfo || listeningToStudyMaterial) {
					cacheTime = 0L;
				}
				loadPlaylist(cacheTime);
			} else {
				// Create static playlist
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Radio231717/radio_playlist_795559_260045_231717";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(
						this,
						R.array.Radio231717_track_files,
						R.array.Radio231717_track_titles,
						R.array.Radio231717_track_descriptions,
						R.array.Radio231717_track_types
				);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.orderMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// After process restart without saved state, expandability is recomputed so the
			// refresh entry matches.
			if (savedInstanceState == null) {
				expandable = Playlist.isExpandable(
						this,
						R.array.Radio231717_track_types,
						R.array.Radio231717_track_files
				);
				needRefreshAction = expandable;
			}
			if (Radio231717_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(
				this, (LinearLayout)findViewById(R.id.contentAdLayout)
		);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d != null) {
			rotation = d.getRotation();
		}
		// -1 takes the initial control colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Dialog 2 shows the track info; OK or cancel clears showingTrackInfo so the dialog is
			// not restored after a configuration change.
			case 2: {
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(infoDialogView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										showingTrackInfo = false;
									}
								}
						)
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialogInterface) {
										showingTrackInfo = false;
									}
								}
						)
						.create();
				break;
			}
			case 3: {
				// Dialog 3 is the indeterminate progress shown while info loads. Cancelling it
				// stops the task and removes the dialog, so the next showDialog(3) builds a fresh
				// one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Fills the info dialog on each show. A section's heading, rule and text are
				// hidden when its value is empty, and an empty title shows track_has_no_title.
				if (!showingTrackInfo || infoDialogView == null) return;
				final TextView titleView = (TextView)infoDialogView.findViewById(R.id.title_text);
				if (titleView != null) {
					String titleText = infoTitle;
					if (titleText == null || titleText.length() == 0) {
						titleText = getString(R.string.track_has_no_title);
					}
					titleView.setText(titleText);
				}

				final View artistHeadingView = infoDialogView.findViewById(R.id.artist_heading);
				final View artistLineView = infoDialogView.findViewById(R.id.artist_line);
				final TextView artistView = (TextView)infoDialogView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(infoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				final View albumHeadingView = infoDialogView.findViewById(R.id.album_heading);
				final View albumLineView = infoDialogView.findViewById(R.id.album_line);
				final TextView albumView = (TextView)infoDialogView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(infoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				final View yearHeadingView = infoDialogView.findViewById(R.id.year_heading);
				final View yearLineView = infoDialogView.findViewById(R.id.year_line);
				final TextView yearView = (TextView)infoDialogView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(infoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				final View genreHeadingView = infoDialogView.findViewById(R.id.shoutcast_heading);
				final View genreLineView = infoDialogView.findViewById(R.id.shoutcast_line);
				final TextView genreView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (genreHeadingView != null) {
						genreHeadingView.setVisibility(View.VISIBLE);
					}
					if (genreLineView != null) {
						genreLineView.setVisibility(View.VISIBLE);
					}
					if (genreView != null) {
						genreView.setText(infoShoutcast);
						genreView.setVisibility(View.VISIBLE);
					}
				} else {
					if (genreHeadingView != null) {
						genreHeadingView.setVisibility(View.GONE);
					}
					if (genreLineView != null) {
						genreLineView.setVisibility(View.GONE);
					}
					if (genreView != null) {
						genreView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeadingView = infoDialogView.findViewById(R.id.description_heading);
				final View descriptionLineView = infoDialogView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView)infoDialogView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(infoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, infoScrollY);
										}
									}
							);
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3: {
				// With nothing to fetch, as after a cancelled restore, the dialog is removed on a
				// later message rather than during preparation.
				if (pendingItem == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				} else if (pendingItem.type.isLiveStream()) {
					// Live streams query the stream's info unless the same url failed last time,
					// in which case the empty info is shown straight away.
					if (isNewHtml(pendingItem.uri)) {
						final AudioItem canceledItem = pendingItem;
						ShoutcastInfoTask.PlaylistCallback callback = new ShoutcastInfoTask.PlaylistCallback() {
							@Override
							public void onError(String url, int code) {
								// Error codes -3 and -1 record the url as failing; other codes
								// leave it eligible for another try.
								if (code == -3 || code == -1) {
									lastBadHtml = url;
								}
							}

							@Override
							public void onTrackInfo(TrackInfo2 trackInfo) {
								loadTrackInfo(canceledItem, trackInfo);
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {canceledItem.uri});
					} else {
						loadTrackInfo(pendingItem, TrackInfo2.empty());
					}
				} else {
					// Regular items: the callback fills the fields from the tag data, using empty
					// strings when none was found, and swaps the progress dialog for dialog 2.
					final AudioItem canceledItem = pendingItem;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							removeDialog(3);
							pendingItem = null;
							infoTask = null;
							infoTitle = canceledItem.title;
							infoArtist = trackInfo != null ? trackInfo.artist : "";
							infoAlbum = trackInfo != null ? trackInfo.album : "";
							infoYear = trackInfo != null ? trackInfo.year : "";
							infoShoutcast = "";
							infoDescription = canceledItem.description;
							infoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					// Assets are opened through the AssetManager, prefixed with the playlist
					// folder when it is non-empty; other items are read from their uri by
					// StreamInfoTask.
					if (canceledItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String assetPath = canceledItem.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + canceledItem.uri;
							}
							AssetFileDescriptor fd = getAssets().openFd(assetPath);
							assetTask.execute(new AssetFileDescriptor[] {fd});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[] {canceledItem.uri});
					}
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Sharing appears as a toolbar action with its icon when available; otherwise its entry is
		// removed.
		if (shareAvailable) {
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
		// The refresh entry exists only for expandable playlists, and a parked startRefreshing
		// request is replayed once the item has been found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(
				this, (LinearLayout)findViewById(R.id.contentAdLayout)
		);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info fetch so its callback cannot show dialogs on a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(Radio231717.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				String titleText = "";
				// The share text is based on what the service is playing, unless that title is
				// empty or is no_track; a shareable uri is appended. Without a track in the
				// service, the playlist's current item is used, and the app name serves as the
				// last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String serviceTitle = audioService.getNowPlayingText();
					if (serviceTitle != null
							&& serviceTitle.length() > 0
							&& !serviceTitle.equals(getString(R.string.no_track))
							) {
						titleText = getString(R.string.listening_to, serviceTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (titleText.length() > 0) titleText += " ";
						titleText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					titleText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (titleText.length() == 0) {
					titleText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, titleText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			// The shuffle entries leave handled false, so the superclass also receives them.
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.OrderMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.OrderMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass()
					);
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
				handled = false;
				break;
		}
		return (handled ? true : super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Save the list position when the screen is hidden
		saveListState();
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Codes 1 to 3 match requestStoragePermission. A grant sets the sound for the stored
		// track, and every outcome clears the pending state afterwards.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, an expandable playlist follows the manager's last status:
		// EXPANDED expands again, and SAVED reloads with a one-day maximum age.
		if (expandable) {
			AdManager.resume();
			PlaylistStatus status = Radio231717_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Flags that the instance is being retained across a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the info dialog is showing; otherwise the last
		// known infoScrollY is not written.
		if (showingTrackInfo && infoDialogView != null) {
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		// Playlist state
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", expandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind the audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app795559.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if none exists, and onStop nulls them, so each
		// start/stop pair registers and unregisters exactly once.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app795559.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"net.mivorio.dev260045.app795559.Radio231717.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231717.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231717.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Repaints the controls at once, in case the service is already connected.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the playlist only when the manager is not already saving or expanding it, to avoid
		// overlapping writes of the same file.
		if (expandable && !Radio231717_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbind the audio service
		if (serviceBound) {
			unbindService(audioConnection);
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
		// The cached title and seek bar views are dropped, so the next use looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int imageColor) {
		// -1 means no toolbar colour; the controls background then keeps its colour, while the
		// icons still take imageColor.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(imageColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the current playback,
	 * then reports whether anything changed. The activity field must be assigned before execute,
	 * since doInBackground reads it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio231717 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			Playlist playlist = activity.playlist;
			boolean needSync = false;
			// Works only with a playlist and a bound cache service; the storage checks are read
			// once for the whole pass.
			if (playlist != null && activity.cacheService != null) {
				boolean isAvailable = FileUtils.isExternalStorageAvailable();
				boolean isWriteable = FileUtils.isExternalStorageWritable();
				if (activity.audioService != null) {
					boolean isMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, no item can match the placeholder, so
					// no row is treated as current.
					AudioItem playbackItem = isMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					// The loop checks for cancellation before each item so onStop can end a long
					// pass early.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(playbackItem);
							if (activity.cacheService.isTracked(uri)) {
								CacheItem entry = activity.cacheService.getItem(uri);
								// A cached flag whose file is gone, or whose storage is
								// unavailable, is cleared. A DOWNLOADED entry gains the flag if
								// its file exists, and otherwise drops back to NONE.
								if (entry.cached) {
									if (!(isAvailable && activity.isCachedFileAvailable(entry.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										needSync = true;
									}
								} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									if (isAvailable && activity.isCachedFileAvailable(entry.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									needSync = true;
								}
								CacheItem.CacheState state = entry.state;
								// Queued entries resume downloading when storage is writable.
								// Entries marked PLAYING or STREAMING that are no longer current
								// are marked STOPPED.
								if (isWriteable && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isMatch || !isCurrentItem)) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									needSync = true;
								}
							}
							// The current item is marked STREAMING, PLAYING or PAUSED to match the
							// service, and each of these marks counts as a change.
							if (isMatch && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
									needSync = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
									needSync = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only the file checks run; playback states are left
					// untouched.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isTracked(uri)) {
								CacheItem entry = activity.cacheService.getItem(uri);
								if (entry.cached) {
									if (!(isAvailable && activity.isCachedFileAvailable(entry.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										needSync = true;
									}
								} else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									if (isAvailable && activity.isCachedFileAvailable(entry.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									needSync = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(needSync);
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean needSync = (Boolean)o;
			// Rows are redrawn only when the pass changed something and was not cancelled.
			if (!isCancelled() && needSync && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
