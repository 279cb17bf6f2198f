/*
 * Runs a radio screen that lists a playlist in a RecyclerView, binds to AudioService for playback
 * and AudioCacheService for downloads, and reacts to local broadcasts from the player and from
 * Radio231922_PlaylistManager. The playlist is either built straight from resource arrays or
 * loaded, expanded and saved through the manager service, whose broadcasts swap in the new
 * playlist and hand it to the player through syncPlaylist. Player state comes back through
 * AudioServiceReceiver, which updates the title line, time text, seek bar, play/pause buttons and
 * a blink timer. Binding and receiver registration happen in onStart and are undone in onStop.
 * Per-item context menu actions such as share, download, track info and ringtone setting go
 * through onContextItemSelected, with permission requests held in pendingPermissionType and
 * pendingPermissionItem until answered.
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
import android.text.format.DateUtils;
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
 * Activity for playing audio from the network.
 */
public class Radio231922 extends MivorioActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate replaces it with
	 * AppInfo.getAppNameResId, and the share handlers pass it to AppInfo.getAppName for the
	 * fallback share text.
	 */
	int shareTint = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored; the stop handlers compare it with the no_track string before blanking
	 * the title.
	 */
	private String statusText;
	/**
	 * True between onServiceConnected and unbinding; together with bindStarted it keeps onStart
	 * from issuing a second bind while one is still pending.
	 */
	private boolean serviceBound;
	private boolean bindStarted;
	/**
	 * These flags gate both the context menu entries and their handlers; with these initial values
	 * the item menu offers share and track info but none of the three sound options.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the toolbar share action instead of pinning it as
	 * always shown.
	 */
	private boolean shareMenuVisible = true;

	/** Player service interface. */
	private AudioService audioService;
	/**
	 * On connect, takes the service from the binder's reference, restarts the blink timer if this
	 * playlist is paused in the player, then either seeds an empty player with this playlist or
	 * adopts the player's own instance of it, and finally runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder; its reference may yield null, which is why the
			// block below checks audioService before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Called before the null check because updateNowPlayingUi tests audioService itself
			// and does nothing without it.
			updateNowPlayingUi();

			if (audioService != null) {
				// verify playing playlist if paused
				if (isPlayingThisPlaylist() &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}

				// init empty players
				if (playlist != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					// An empty player gets this screen's playlist with player type 3 and caching
					// turned off, so the first play request has something to play.
					if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
					}
					else if (playlist.isSameAs(currentPlaylist)) {
						// When the player already holds an equivalent playlist, the activity
						// switches to the player's object so index and state changes are shared,
						// and the adapter is pointed at it too.
						playlist = currentPlaylist;

						audioService.playerType = 3;
						audioService.setCachingEnabled(false);

						PlaylistAdapter adpt = (PlaylistAdapter) recyclerView.getAdapter();
						if (adpt != null) {
							adpt.setPlaylist(currentPlaylist);
						}
					}

					// An explicit AutoPlayTrack index wins over needsAutoPlay; both are cleared
					// afterwards so a later reconnect does not start the track again. Example:
					// intent extra AutoPlayTrack=2 gives playTrack(2) and autoPlayIndex back to
					// -1.
					if (autoPlayIndex >= 0) {
						playTrack(autoPlayIndex);
						autoPlayIndex = -1;
						needsAutoPlay = false;
					}
					else if (needsAutoPlay) {
						// Without an explicit index, auto-play starts from the first row.
						playTrack(0);
						needsAutoPlay = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/** Cache service interface. */
	private AudioCacheService audioCacheService;
	/**
	 * Set while the cache service is bound; cleared by the system disconnect callback.
	 */
	private boolean cacheBound;

	/**
	 * Background reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * On connect the cache service merges the shared audio_cache.dat records and switches to this
	 * screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.setCurrentFile("Radio231922_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Losing the cache service also drops the playlist source holder.
			cacheBound = false;
			playlistSource = null;
		}
	};

	/** Player broadcast receiver */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every action is ignored unless the player currently holds this screen's playlist, so
		 * broadcasts about another screen's playback never touch these views.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			// STATE_CHANGED carries the state as an enum constant name plus a player type; the
			// list is refreshed after every state so row indicators follow playback.
			if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
				int type = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
				// The STATE extra must be an exact PlaybackState constant name; a missing or
				// unknown name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// Preparing shows the pause button, stops the blink so the time stays visible,
					// and resets the seek bar and time to zero before the new track starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Playing refreshes the title and time, restarting the progress loop, and
					// stops the pause blink.
					case Playing:
						updateNowPlayingUi();
						updatePlayButtons(true);

						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// While paused the blink timer toggles the time view on and off.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					case Stopped:
						// onStop drops the seek bar reference, so it is looked up again here
						// before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);

						if ((blinkTimer != null) && (currentTimeView != null)) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// After a stop the title line is cleared, except when it already shows the
						// no_track text.
						if ((statusText != null) &&
								(!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				RecyclerView.Adapter adpt = recyclerView.getAdapter();
				if (adpt != null) {
					adpt.notifyDataSetChanged();
				}

			}
			else if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar when it exists and always update the time
				// text with the formatted position.
				int newPosition;
				if (seekBar != null) {
					newPosition = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormat.format(newPosition));
				}
				else {
					newPosition = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormat.format(newPosition));
				}
			}
			else if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text becomes the no_track string; a non-empty text is
				// blanked when the player is stopped and the title is not already no_track, so a
				// stopped player does not bring back an old title.
				String text = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
				if ((text != null) && (text.length() != 0)) {
					if ((audioService != null) &&
							(audioService.getPlaybackState() ==
									AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) &&
								(!statusText.equals(getString(R.string.no_track)))) {
							text = "";
						}
					}
				}
				else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			}
			else if ("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action)) {
				// Player errors replace the title line with the message; a missing message leaves
				// the title unchanged.
				String errorMsg = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
	 * Applies results of the manager's load, expand and error broadcasts to this screen's
	 * playlist, list and player.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app795559.Radio231922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the player has no playlist
				// or holds one equivalent to the old one, false when unbound. Only then is the new
				// playlist pushed to the player.
				boolean song_is_playing = (audioService != null) ?
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist)) : false;

				// Repeat is reset to OFF and order comes from getPlaylistMode, overriding whatever
				// the loaded file stored.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.OrderMode orderMode = getPlaylistMode();

				// The manager passes the result through its static current-playlist holder; null
				// means there is nothing to apply.
				Playlist loadedPlaylist = Radio231922_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist == null) {
					return;
				}

				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.orderMode = orderMode;
				// Order here: hand to player, rebind the list, then save so the file holds the
				// modes just set.
				syncPlaylist(playlist);
				refreshList();
				savePlaylist();
				if (song_is_playing) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
				updateNowPlayingUi();
				if (audioService != null) {
					// verify playing playlist if paused
					if (isPlayingThisPlaylist() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app795559.Radio231922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist was found, so it is rebuilt from resources through the
				// manager.
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app795559.Radio231922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load result, but there is no save here because expandPlaylist asks the
				// manager to save after expanding, and the refresh spinner started by that request
				// is stopped.
				boolean song_is_playing = (audioService != null) ?
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist)) : false;

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.OrderMode orderMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio231922_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.orderMode = orderMode;
					syncPlaylist(playlist);
					refreshList();
					if (song_is_playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			}
			else if ("net.mivorio.dev260045.app795559.Radio231922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app795559.Radio231922.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing status is ignored; only ERROR_EXPANDING needs action, stopping the
				// spinner started by expandPlaylist.
				String statusString = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
				if (statusString == null) {
					return;
				}

				// The STATUS extra must be an exact PlaylistStatus constant name or valueOf
				// throws.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
				}
			}
		}
	}

	/**
	 * Receivers are null while unregistered; onStart registers only null ones and onStop
	 * unregisters and nulls them, so each is registered at most once.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Controls
	private ImageButton playButton;
	/**
	 * Views are looked up lazily where used; seekBar and trackTitleView are nulled in onStop and
	 * found again afterwards.
	 */
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	// Track info dialog
	String trackTitle;
	/**
	 * Track info fields are filled by showTrackInfoFor, saved and restored with the instance
	 * state, and read by onPrepareDialog for dialog 2; empty values hide their section.
	 */
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched; it is set before showDialog(3) and cleared when the fetch
	 * ends, is cancelled or fails.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewBadHtml; saved and restored under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is meant to be on screen; OK and cancel clear it, and
	 * onSaveInstanceState only records the scroll position while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info text, restored by a posted scrollTo when dialog 2 is
	 * prepared.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	// options menu
	private boolean refreshSpinning;
	/**
	 * Decides whether the refresh action stays in the options menu; set only when the playlist can
	 * be expanded.
	 */
	private boolean needRefresh;
	private MenuItem refreshItem;

	// player type for this activity
	private PlayerType playerType = PlayerType.STREAM;

	// interface to newest version of playlist
	private CacheConnectionHolder playlistSource;

	// playlist to display
	private Playlist playlist;

	/**
	 * -1 means no auto-play requested; otherwise the row to start once both the playlist and the
	 * player are ready.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Requests playing row 0 once ready; onCreate resets it to false and each auto-play path
	 * clears it after use.
	 */
	private boolean needsAutoPlay;
	/**
	 * True when the resource arrays describe a playlist that goes through the manager service
	 * rather than being built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when a configuration-change instance is retained and cleared again in onPause.
	 */
	private boolean retainedInstance;

	/**
	 * One Toast reused by showToast, so a new message replaces the one showing instead of queueing
	 * behind it.
	 */
	private android.widget.Toast toast = null;

	/**
	 * Static helper shared by all instances of this screen.
	 */
	private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;

	// recycler views
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// prep to get permission
	private int pendingPermissionType = -1;
	/**
	 * -1 in both fields means no permission request is pending; type holds a MENU_SET_AS_*
	 * constant and item a playlist row, kept until the permission answer arrives.
	 */
	private int pendingPermissionItem = -1;

	// colors
	private int toolbarColor;
	/**
	 * Initial colors kept until applyToolbarColors assigns theme or swatch colors.
	 */
	private int trackColor = -536870913;
	private int toolbarTint = -536870913;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Flipped on each blink tick to alternate the time view between visible and invisible.
	 */
	private boolean titleBlink = false;
	/**
	 * Blinks the current time while paused; the state handlers start it on pause and stop it,
	 * restoring visibility, on prepare, play and stop.
	 */
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((titleBlink) ? View.VISIBLE : View.INVISIBLE);
				titleBlink = !titleBlink;
			}
		}
	});

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Gives "radio_event": "Radio" lowercased plus "_event".
	 */
	private static String getAnalyticsEventName() {
		String field = "Radio".toLowerCase() + "_event";
			return field;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
			return getString(R.string.Radio231922_activity_title);
	}

	/**
	 * Swatch color change listener for toolbar.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbar, int vibrantAccent) {
		// -1 means no toolbar color was extracted, so the control strip keeps its background; the
		// accent is applied either way, with -1 meaning the theme fallback.
		if (toolbar != -1) {
			toolbarColor = toolbar;

			LinearLayout llay = (LinearLayout) findViewById(R.id.music_controls);
			if (llay != null) {
				llay.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(vibrantAccent);
	}

	/**
	 * A tint of -1 takes the text color of the toolbar theme when that attribute resolves,
	 * otherwise trackColor keeps its previous value; any other tint is used as is. The result
	 * colors the play, pause and stop icons and the title and time texts.
	 */
	private void applyToolbarColors(int tint) {
		if (tint == -1) {
			int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				trackColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
			}
		}
		else {
			trackColor = tint;
		}

		// toolbarTint starts equal to trackColor and is replaced only when the toolbar theme
		// attribute resolves.
		toolbarTint = trackColor;
		int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attr), trackColor);
		}

		// SRC_IN keeps each icon's shape and replaces its color with trackColor.
		ImageView iview = (ImageView) findViewById(R.id.play);
		if (iview != null) {
			iview.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}

		iview = (ImageView) findViewById(R.id.pause);
		if (iview != null) {
			iview.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tview = (TextView) findViewById(R.id.track_title);
		if (tview != null) {
			tview.setTextColor(trackColor);
		}

		tview = (TextView) findViewById(R.id.time_current);
		if (tview != null) {
			tview.setTextColor(trackColor);
		}

		iview = (ImageView) findViewById(R.id.stop);
		if (iview != null) {
			iview.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Delegates to the shared static helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Creates activity.
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: views are set up first, then saved state is restored, then the intent is
		// read, and only then is the playlist source chosen, since that choice depends on the
		// restored flags.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// activity setup
		setToolbarTitle(R.string.Radio231922_activity_title);

		// The stub receives the controls layout; NO_ID keeps the id defined in the inflated layout
		// instead of overriding it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(android.view.View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(android.view.View.GONE);
			}
		}

		// On a fresh instance the buttons are still null, so they are found once and this activity
		// becomes their click listener.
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

		// setup recycler view
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView, letting it skip relayout of its own bounds.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// lookup default share icon
		if (shareTint == -1) {
			// Looked up once per instance; the value is only used to build the fallback share
			// text.
			shareTint = AppInfo.getAppNameResId(this);
		}

		// recover state
		boolean showInfo = false;
		// Keys here match those written in onSaveInstanceState; a null bundle means a fresh start.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a track info fetch was interrupted; showInfo then
			// makes the playlist load below ask for a maximum age of zero.
			if (pendingItem != null) {
				showInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is put back on screen at once, before the player reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restores a spinner request that may have been made before the menu existed.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// check intent
		Intent intent = getIntent();
		if (intent != null) {
			// Index of a track to start automatically, -1 when the extra is absent.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsAutoPlay = false;

		// If the manager is idle, an expandable playlist is loaded through it, while any other
		// playlist is built here from the resource arrays and shown at once.
		if (!Radio231922_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio231922_track_types, R.array.Radio231922_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// The maximum age is passed to the manager with the load request: zero when track
				// info is involved, otherwise one day, which is 86,400,000 ms.
				loadPlaylist((showingTrackInfo || showInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else {
				// The directly built playlist uses the same folder, expand mode, order, repeat OFF
				// and class-name id as expandPlaylist, so both paths yield playlists set up the
				// same way.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio231922/radio_playlist_795559_260045_231922";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Radio231922_track_files, R.array.Radio231922_track_titles,
						R.array.Radio231922_track_descriptions, R.array.Radio231922_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.orderMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else {
			// With the manager busy, only a fresh start recomputes expandability; after recreation
			// the restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio231922_track_types, R.array.Radio231922_track_files);
				needRefresh = playlistExpandable;
			}

			// make sure to check progress after attaching task || restoring fragment
			if (Radio231922_PlaylistManager.isExpanding(this)) {
				// An expansion is still running, so the spinner is shown again; its
				// PLAYLIST_EXPANDED or ERROR broadcast will stop it.
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation at creation time is kept in lastRotation.
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null) {
			lastRotation = disp.getRotation();
		}

		// -1 asks for theme colors until a toolbar swatch arrives.
		applyToolbarColors(-1);
	}

	// detect rotation
	private int lastRotation = android.view.OrientationEventListener.ORIENTATION_UNKNOWN;

	@Override
	protected void onStart() {
		super.onStart();
		// Player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// start music player service
		if (!serviceBound && !bindStarted) {
			// The bind uses the START action with player type 3; BIND_AUTO_CREATE creates the
			// service if it is not running.
			bindStarted = true;
			Intent intent = new Intent("net.mivorio.dev260045.app795559.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// register broadcast receivers
		if (audioServiceReceiver == null) {
			// Five player actions share one receiver; registration through LocalBroadcastManager
			// only receives broadcasts sent inside this app.
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app795559.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.Radio231922.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app795559.Radio231922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app795559.Radio231922.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app795559.Radio231922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app795559.Radio231922.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Does nothing until the service is connected, which is why onServiceConnected calls it as
		// well.
		updateNowPlayingUi();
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
	 * Only expandable playlists are refreshed on restart: an expanded result is expanded again, a
	 * saved one is reloaded with a one-day maximum age, and any other status leaves the list as it
	 * is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio231922_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Scroll position is written only while dialog 2 is shown and its view exists; otherwise
		// the key is absent and onCreate reads it back as 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Deactivate music player service, broadcast receivers, cancel cache sync task.
	 */
	@Override
	protected void onStop() {
		// Order in stop: save the playlist if the manager is idle, cancel cache sync, unbind the
		// player, unregister receivers, drop cached views, and stop the spinner.
		super.onStop();

		// Skipped while the manager is saving or expanding, since an expansion saves by itself
		// when done.
		if (playlistExpandable && !Radio231922_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindStarted is reset with serviceBound so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindStarted = false;
		}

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

		// Dropped so the next use finds the views again, and so updateNowPlayingUi rewrites the
		// title after the restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Context menu items carry the playlist row as item id and the action as group id, as set by
	 * onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String msg;
		int pos = item.getItemId();
		// An item id of -1 carries no row, so it goes straight to the superclass.
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}

		int type = item.getGroupId();
		Intent intent = null;

		switch (type) {
			case MENU_SET_AS_RINGTONE:
				// Setting a sound needs the system settings write permission first, then storage
				// permission through setRingtoneOrRequestPermission; the handler returns true even
				// when the action is not allowed, so the superclass never sees it.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(MENU_SET_AS_RINGTONE, pos);
					}
					else {
						requestWriteSettingsPermission(MENU_SET_AS_RINGTONE, pos);
					}
				}

				return true;

			case MENU_SET_AS_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(MENU_SET_AS_NOTIFICATION_SOUND, pos);
					}
					else {
						requestWriteSettingsPermission(MENU_SET_AS_NOTIFICATION_SOUND, pos);
					}
				}

				return true;

			case MENU_SET_AS_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneOrRequestPermission(MENU_SET_AS_ALARM_SOUND, pos);
					}
					else {
						requestWriteSettingsPermission(MENU_SET_AS_ALARM_SOUND, pos);
					}
				}

				return true;

			case MENU_SHARE:
				// Shares the chosen row's text as plain text; a missing playlist or row shows an
				// error toast and nothing is sent.
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(pos);
						if (item1 != null) {
							String shareText = buildShareText(item1);

							// Falls back to the listening_to text built from the app name when the
							// item yields no text.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										AppInfo.getAppName(Radio231922.this, shareTint));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else {
							msg = getString(R.string.error_could_not_get_selected_item);
							android.widget.Toast.makeText(this, msg,
									android.widget.Toast.LENGTH_LONG).show();
						}
					}
					else {
						msg = getString(R.string.error_no_playlist);
						android.widget.Toast.makeText(this, msg,
								android.widget.Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}

				return true;

			case MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);
					// Only downloadable items that are not live streams are downloaded; a bound
					// cache service is called directly, otherwise the cache service is started
					// with a DOWNLOAD intent and AUTOPLAY false.
					if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item1.uri);
						}
						else {
							intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", item1.uri);
							intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;

			// Downloads the item and hands the cache service a pending PLAY request so playback
			// starts when the download finishes.
			case MENU_AUTOPLAY:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);
					if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {

						// A fresh request code per request matters because
						// PendingIntent.getService with flags 0 returns an existing matching
						// PendingIntent with its old extras; new codes keep each track index and
						// title intact.
						int requestCode = RequestCodes.next();

						Playlist current = playlist;
							String title = item1.title;
							// The PLAY intent names the row, player type 3, playlist id, manager
							// action prefix and title, so the service can start the right track
							// without this screen.
							Intent note = new Intent(
									"net.mivorio.dev260045.app795559.audio.action.PLAY", null, this, AudioService.class);
							note.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", pos);
							note.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
							if (current != null) {
								note.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID", current.id);
							}
							note.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX", Radio231922_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty()) {
								note.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", title);
							}

							// Embedded pending request that loads the saved playlist file through
							// the manager, letting the service rebuild the playlist before
							// playing.
							Intent loadIntent = Radio231922_PlaylistManager.createLoadIntent(this, "Radio231922_playlist.json");
							PendingIntent pendingIntent = PendingIntent.getService(this,
									RequestCodes.next(), loadIntent, 0);
							note.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

						PendingIntent play = PendingIntent.getService(this, requestCode,
								note, 0);

							if (play != null) {
								if (audioCacheService != null) {
									audioCacheService.downloadWithOptions(item1.uri, false, true, play);
								}
								else {
									intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", item1.uri);
									intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", play);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
						android.widget.Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								android.widget.Toast.LENGTH_LONG).show();
							}
					}
				}
				return true;

			case MENU_CANCEL:
				// Cancel needs a bound cache service; there is no intent fallback here as for
				// download and delete.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem item1 = playlist.getItem(pos);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.uri);
					}
				}
				return true;

			// Delete goes to the bound cache service, or starts it with a DELETE intent when
			// unbound.
			case MENU_DELETE:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);
					if (item1 != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(item1.uri);
						}
						else {
							intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", item1.uri);
							startService(intent);
						}
					}
				}
				return true;

			// Needs both a playlist and a bound player. If the row is the player's current item of
			// this playlist, playback is reset as well; in both cases its cache progress is set to
			// 0, and the list is refreshed only when something changed.
			case MENU_RESET_CACHE:
				boolean updated = false;
				if ((playlist != null) && (audioService != null)) {
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(pos);
					if (isCurrent) {
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
						audioService.resetPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUrl(pos), 0);
						}
						updated = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemUrl(pos), 0);
						updated = true;
					}
				}
				if (updated) {
					RecyclerView.Adapter adpt = recyclerView.getAdapter();
					if (adpt != null) {
						adpt.notifyDataSetChanged();
					}
				}
				return true;

			// Records the item and shows progress dialog 3; onPrepareDialog then starts the
			// matching info task for it.
			case MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);
					if (item1 != null) {
						boolean castInfoOnly = item1.type.isLiveStream();
						pendingItem = item1;
						showDialog(3);
					}
				}
				return true;

			// Playing and now-playing both start the chosen row.
			case MENU_PLAY_ITEM:
			case MENU_NOW_PLAYING:
				playTrack(pos);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop act only when the row is the current item of this playlist inside the
			// player; otherwise the tap is consumed without effect.
			case MENU_PAUSE_ITEM:
				if ((audioService != null) && (playlist != null)) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(pos);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
						intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;

			case MENU_STOP_ITEM:
				if ((audioService != null) && (playlist != null)) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(pos);
					if (isPlaying) {
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
						intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
				return true;

			default:
				break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos) {
		// Entries are added only for a valid row; each uses the action as group and the row as
		// item id, which onContextItemSelected decodes.
		if ((playlist != null) && playlist.isValidIndex(pos)) {
			AudioItem item = playlist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone needs both the flag and phone hardware; devices without telephony never get
			// this entry.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(MENU_SET_AS_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(MENU_SET_AS_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(MENU_SET_AS_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(MENU_SHARE, pos, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The visible share action is pinned to the toolbar with its share icon; otherwise it is
		// removed.
		if (shareMenuVisible) {
			MenuItem item = (MenuItem) menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh action is kept only when the playlist can be expanded.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that refreshItem is
			// available.
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater and menu to the base class's three-argument variant.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		// Handled items return true; unhandled ones go to the superclass.
		Playlist.OrderMode mode = null;
		Playlist.RepeatMode repeatMode = null;

		switch (item.getItemId()) {
			// Share text priority: the player's now-playing text plus a shareable URI when it has
			// a track, else the playlist's current row, else the app name fallback.
			case R.id.share: {
				String shareText = "";
				String trackTitle = null;

				if ((audioService != null) && audioService.hasTrack()) {
					trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
							(!trackTitle.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					AudioItem titem = audioService.getCurrentItem();
					if ((titem != null) && titem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += titem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = buildShareText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppInfo.getAppName(Radio231922.this, shareTint));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}

			// Only shows the no_current_track message; nothing is scrolled.
			case R.id.goto_current_track:
				String blankMsg = getString(R.string.no_current_track);
				android.widget.Toast.makeText(this, blankMsg,
						android.widget.Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Shuffle changes leave handled false, so after setPlaylistMode the item still goes to
			// the superclass and its result is returned.
			case R.id.shuffle_mode_off:
				mode = Playlist.OrderMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				break;

			case R.id.shuffle_mode_on:
				mode = Playlist.OrderMode.SHUFFLE;
				setPlaylistMode(mode, null);
				break;

			// Repeat changes count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// The list position and state are saved before expanding, so the list can be
				// scrolled back after the new playlist arrives.
				savePlaybackState();
				expandPlaylist();
				String eventName = getAnalyticsEventName();
				String title = getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		// The superclass result decides for items this screen does not claim.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean prepared = super.onPrepareOptionsMenu(menu);
		return prepared;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position and playback state each time the screen leaves the foreground.
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Initializes dialogs
	 * @param id identifies dialog to create
	 * @return dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and dialog 3 is the progress shown while it loads; other ids
		// go to the superclass.
		switch(id) {
			default:
				Dialog dlg = super.onCreateDialog(id);
				return dlg;

			case 2:
				LayoutInflater inflater = LayoutInflater.from(Radio231922.this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
						Radio231922.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Both OK and cancel clear the flag so a later save does not
								// reopen the dialog.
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
				ProgressDialog pdlg = new ProgressDialog(Radio231922.this);
				pdlg.setMessage(getString(R.string.getting_track_info));
				pdlg.setIndeterminate(true);
				pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress cancels the running fetch and removes dialog 3,
						// so the next showDialog(3) builds a new one; with no task running,
						// nothing is cleared.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});

				return pdlg;
		}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2:
				// Filling only happens while the dialog is meant to be shown and its view exists.
				if (!showingTrackInfo || (trackInfoView == null)) {
					break;
				}

				// An empty or missing title falls back to the track_has_no_title text.
				TextView tview = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tview != null) {
					tview.setText(((trackTitle != null) && (trackTitle.length() > 0))
							? trackTitle : getString(R.string.track_has_no_title));
				}

				// Each section has a heading, a divider line and a text; all three are shown for a
				// non-empty value and hidden with GONE otherwise.
				View head = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tview = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tview != null) {
						tview.setText(trackArtist);
						tview.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (head != null) {
						head.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tview != null) {
						tview.setVisibility(View.GONE);
					}
				}

				head = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tview = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tview != null) {
						tview.setText(trackAlbum);
						tview.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (head != null) {
						head.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tview != null) {
						tview.setVisibility(View.GONE);
					}
				}

				head = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tview = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tview != null) {
						tview.setText(trackYear);
						tview.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (head != null) {
						head.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tview != null) {
						tview.setVisibility(View.GONE);
					}
				}

				head = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tview != null) {
						tview.setText(trackShoutcast);
						tview.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (head != null) {
						head.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tview != null) {
						tview.setVisibility(View.GONE);
					}
				}

				head = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tview = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackDescription != null) && (trackDescription.length() > 0)) {
					if (head != null) {
						head.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (tview != null) {
						tview.setText(trackDescription);
						tview.setVisibility(View.VISIBLE);
					}
					else {
						// Without a description text view the scroll restore below is skipped.
						break;
					}

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView == null) {
						break;
					}

					// Posted so the scroll runs after layout, when the text has its final height;
					// the offset is the one saved with the instance state.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
				else {
					if (head != null) {
						head.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (tview != null) {
						tview.setVisibility(View.GONE);
					}
				}
				break;

			// Starts the fetch that matches the pending item: a Shoutcast query for live streams,
			// an asset read for bundled files, or a stream read otherwise.
			case 3:
				AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream whose URL equals lastBadHtml gets no query and shows the
						// dialog with empty info at once.
						if (isNewBadHtml(item.uri)) {
							pendingItem = item;
							Radio231922Closure15 callback = new Radio231922Closure15(this, item);
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfoFor(item, TrackInfo2.empty());
						}
					}
					else {
						pendingItem = item;
						Radio231922Closure16 callback = new Radio231922Closure16(this, item);
						// Bundled assets are read through a file descriptor instead of a URL.
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								String fileName = item.uri;
								// Assumes playlist is set, since the asset path needs its folder.
								String folder = playlist.folder;
								// Example: folder "F" and uri "a.mp3" give "F/a.mp3"; a null or
								// empty folder leaves "a.mp3".
								String assetPath = ((folder != null) && !"".equals(folder))
										? folder + "/" + fileName : fileName;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException exc) {
								// If the asset cannot be opened, the task and pending item are
								// cleared and a follow-up is posted to the handler.
								exc.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Radio231922Closure17(this, item));
								}
							}
						}
						else {
							// Any other non-live item has its info read from its URI.
							StreamInfoTask streamTask = new StreamInfoTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
				}
				else if (handler != null) {
					// No pending item, as after a cancel, so a follow-up is posted instead of
					// starting a task.
					handler.post(new Radio231922Closure18(this));
				}
				break;
		}
	}

	/**
	 * Shows the track info dialog for an item, with server metadata if available.
	 * @param item playlist item to display
	 * @param info metadata loaded for the item
	 */
	private void showTrackInfoFor(final AudioItem item, final TrackInfo2 info) {
		// Task and pending item are cleared at once; the dialog work is posted to the handler so
		// it runs on the thread that created it.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes the progress dialog before showing the info dialog.
					removeDialog(3);

					String shoutcastInfo = "";
					// TrackInfo2.empty() is compared by identity, so only that exact instance
					// counts as having no metadata.
					if ((info != null) && (info != TrackInfo2.empty())) {
						String eol = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							// Example: item "Station" with song "Song" gives "Station", a blank
							// line, then "Song", using the platform line separator.
							trackTitle = item.title + eol + eol + info.getSongTitle();
						}
						else {
							trackTitle = item.title;
						}

						// Builds the server block: online or offline, current and unique
						// listeners, peak, maximum and bitrate, each on its own line.
						shoutcastInfo = getString((info.online != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline)
								+ eol + getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + eol
								+ getString(R.string.metadata_peak_listeners,
								info.peakListeners) + eol
								+ getString(R.string.metadata_max_listeners,
								info.maxListeners) + eol
								+ getString(R.string.metadata_bitrate,
								info.bitrate);
					}
					else {
						trackTitle = item.title;
					}

					trackShoutcast = shoutcastInfo;

					// These fields are blanked so their sections are hidden in the dialog.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					// The description comes from the playlist item, not from server metadata.
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Static entry that forwards to the private showTrackInfoFor.
	 */
	static void access$3100(Radio231922 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfoFor(item, info);
	}

	/**
	 * Resets the saved scroll offset and returns the new value, 0.
	 */
	static int access$5000(Radio231922 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Clears the pending item and returns the new value, null.
	 */
	static AudioItem access$5300(Radio231922 radio) {
		radio.pendingItem = null;
		return null;
	}

	/**
	 * Clears the running task reference and returns the new value, null.
	 */
	static TrackInfoTask access$5500(Radio231922 radio) {
		radio.trackInfoTask = null;
		return null;
	}

	/** Checks whether the url differs from the last one that returned bad html. */
	private boolean isNewBadHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	private void updatePlayButtons(boolean showPause) {
		// Pause is shown only when asked for and this playlist is in the player; exactly one of
		// play and pause is visible.
		showPause = showPause && isPlayingThisPlaylist();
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
	 * Menu group ids; the three sound types also serve as permission request codes.
	 */
	private static final int MENU_TRACK_INFO = 6;
	private static final int MENU_RESET_CACHE = 18;

	private static final int MENU_PLAY_ITEM = 14;
	private static final int MENU_NOW_PLAYING = 15;
	private static final int MENU_PAUSE_ITEM = 16;
	private static final int MENU_STOP_ITEM = 17;

	@Override
	public void onClick(View v) {
		// Null views are ignored; otherwise the view id selects the control.
		if (v == null) {
			return;
		}

		switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					// Play hands this playlist to the player and asks for its current row, or 0
					// without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
					startService(intent);

					String eventName = getAnalyticsEventName();
					String title = getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.prev:
				// With this playlist in the player, previous and next go to the service; otherwise
				// only the local current row moves and the list is redrawn.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adpt = recyclerView.getAdapter();
					if (adpt != null) {
						adpt.notifyDataSetChanged();
					}
				}
				else {
					android.widget.Toast.makeText(this, R.string.error_no_playlist,
							android.widget.Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adpt = recyclerView.getAdapter();
					if (adpt != null) {
						adpt.notifyDataSetChanged();
					}
				}
				else {
					android.widget.Toast.makeText(this, R.string.error_no_playlist,
							android.widget.Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_repeat:
				// repeatMode starts at OFF, so the OFF case runs and sets ONE_TRACK with its
				// toast.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;

			case R.id.indicator_shuffle:
				// getPlaylistMode returns SEQUENTIAL, so this branch turns shuffle on.
				Playlist.OrderMode orderMode = getPlaylistMode();
				if (orderMode == Playlist.OrderMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.OrderMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.OrderMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onItemClick(int pos) {
		// Negative rows are ignored.
		if (pos < 0) {
			return;
		}

		playTrack(pos);

		String eventName = getAnalyticsEventName();
		String title = getActivityTitleForAnalytics();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			// Back from the system write-settings screen: if access was granted and a request is
			// pending, go on to the storage permission step, otherwise drop the pending request.
			case WRITE_SETTINGS_REQUEST:
				if (canWriteSettings()) {
					if ((pendingPermissionType != -1) && (pendingPermissionItem != -1)) {
						setRingtoneOrRequestPermission(pendingPermissionType, pendingPermissionItem);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingPermissionItem = -1;
				}
				break;

			default:
				break;
		}

		// The superclass sees every result, including this one.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void showPermissionDialog(String message,
									 DialogInterface.OnClickListener onClickListener,
									 DialogInterface.OnCancelListener onCancelListener) {
		// OK and Cancel share one listener, which tells them apart by the button id it receives.
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, onClickListener)
						.setNegativeButton(android.R.string.cancel, onClickListener)
						.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	/**
	 * Handles result of permission request.
	 * @param requestCode type of request
	 * @param permissions permission requested
	 * @param grantResults granted or denied
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// The request code is the MENU_SET_AS_* type passed when asking; a grant sets the pending
		// row as that sound type.
		switch (requestCode) {
			case MENU_SET_AS_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneType(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case MENU_SET_AS_NOTIFICATION_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneType(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case MENU_SET_AS_ALARM_SOUND:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneType(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the result, including codes passed to the
		// superclass.
		pendingPermissionType = -1;
		pendingPermissionItem = -1;
	}

	private void playTrack(final int pos) {
		// show "now playing"
		if (playlist != null) {
			// The current row is set first so the list shows it even when the player is not bound.
			playlist.setCurrentIndex(pos);
		}

		// Assumes the adapter is a PlaylistAdapter; with no adapter or no item at that row nothing
		// is played.
		PlaylistAdapter adpt = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adpt != null) {
			item = (AudioItem) adpt.getItem(pos);
		}
		if (item == null) {
			return;
		}

		// Without a player this stops after marking the row.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setCachingEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", pos);
			startService(intent);
			// Dropping the title view makes updateNowPlayingUi write the new track's title.
			trackTitleView = null;

			// If still unbound, the play intent also binds so the UI connects once the service
			// answers.
			if (!serviceBound) {
				// bind to Music Player
				bindStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Builds a title with optional details, adds the URI when shareable, and wraps the result in
	 * the listening_to text.
	 */
	private String buildShareText(AudioItem item) {
		String text = "";
		String trackTitle = null;
		String shareTitle = null;

		if (item != null) {
			trackTitle = item.title;

			if ((trackTitle != null) && (trackTitle.length() > 0)) {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				shareTitle = trackTitle;

				boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
				boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
				boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));

				// Details join with ", " inside brackets. Example: title "Song", artist "A", no
				// album, year "1999" gives "Song (A, 1999)"; album "B" alone gives "Song (B)".
				if (hasArtist || hasAlbum || hasYear) {
					shareTitle += " (";
					if (hasArtist) {
						shareTitle += trackArtist;
						if (hasAlbum) {
							shareTitle += ", " + trackAlbum;
						}

						if (hasYear) {
							shareTitle += ", " + trackYear;
						}
					}
					else if (hasAlbum) {
						shareTitle += trackAlbum;
						if (hasYear) {
							shareTitle += ", " + trackYear;
						}
					}
					else if (hasYear) {
						shareTitle += trackYear;
					}

					shareTitle += ")";
				}

				text = shareTitle;
				// A shareable URI is added after a space.
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}

					text += item.uri;
				}
			}
			else {
				// Untitled items share only their URI, if any.
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/** Set ringtone or start request to permit writing external storage if needed. */
	private void setRingtoneOrRequestPermission(int ringtoneType, int pos) {
		// prepare to try again if permission is granted
		pendingPermissionType = ringtoneType;
		// Recorded first so permission callbacks know which row and type to set.
		pendingPermissionItem = pos;

		// get permission to write external storage, if needed
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// should be shown before, so explain again
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the system suggests a rationale, a dialog explains first and OK asks again;
				// cancel or the other button drops the pending request.
				DialogInterface.OnClickListener onClickListener =
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								// The pending type is the request code, so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Radio231922.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;

							default:
								pendingPermissionType = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener =
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request),
						onClickListener, onCancelListener);
			}
			else {
				// Without a rationale the permission is asked for directly, again with the type as
				// request code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else {
			// Permission already held, so the sound is set at once and the pending request
			// cleared.
			switch (ringtoneType) {
				case MENU_SET_AS_RINGTONE:
					setAsRingtoneType(pos, RingtoneManager.TYPE_RINGTONE);
					break;

				case MENU_SET_AS_NOTIFICATION_SOUND:
					setAsRingtoneType(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_SET_AS_ALARM_SOUND:
					setAsRingtoneType(pos, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionItem = -1;
		}
	}

	private void requestWriteSettingsPermission(int ringtoneType, int pos) {
		// prepare to try again if permission is granted
		pendingPermissionType = ringtoneType;
		pendingPermissionItem = pos;

		// OK opens the system screen for this package; the answer arrives in onActivityResult
		// under WRITE_SETTINGS_REQUEST.
		DialogInterface.OnClickListener onClickListener =
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;

					default:
						pendingPermissionType = -1;
						pendingPermissionItem = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener =
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionItem = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				onClickListener, onCancelListener);
	}

	private boolean canWriteSettings() {
		// Before Android M this permission is granted at install time, so no runtime check is
		// needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	// permission requests
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Values 1 to 3 double as permission request codes in onRequestPermissionsResult.
	 */
	private static final int MENU_SET_AS_RINGTONE = 1;
	private static final int MENU_SET_AS_NOTIFICATION_SOUND = 2;
	private static final int MENU_SET_AS_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;

	private static final int MENU_AUTOPLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL = 13;

	private static final int MENU_DELETE = 19;

	/**
	 * Needs mounted external storage; live streams and, without telephony, ringtones are refused
	 * with a toast, and otherwise SetRingtoneService copies the item with its folder and sound
	 * type.
	 */
	private void setAsRingtoneType(int pos, int ringtoneType) {
		String storageState = "";

		boolean showError = true;

		// showError stays true only when storage is not mounted; every other path shows its own
		// message and clears it.
		storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// can't set live stream as ringtone
						String tmp = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						showError = false;
						android.widget.Toast.makeText(this, tmp,
								android.widget.Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						// on wi-fi only
						android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								android.widget.Toast.LENGTH_LONG).show();
						showError = false;
					}
					else {
						// start service to copy item file over
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);

						showError = false;
					}
				}
				else {
					String msg = getString(R.string.error_could_not_get_selected_item);
					android.widget.Toast.makeText(this, msg,
							android.widget.Toast.LENGTH_LONG).show();
					showError = false;
				}
			}
			else {
				String msg = getString(R.string.error_no_playlist);
				android.widget.Toast.makeText(this, msg,
						android.widget.Toast.LENGTH_LONG).show();
				showError = false;
			}

		}
		else {
			showError = true;
		}

		if (showError) {
			String tmp = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			android.widget.Toast.makeText(this, tmp,
					android.widget.Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Only the three RingtoneManager types are mapped; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Re-shows the banner once a delayed ad load completes.
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any running info fetch so its result does not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, scrolls to the saved list position,
	 * then runs any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		int index = 0;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio231922));
		}
		else {
			PlaylistAdapter adpt = (PlaylistAdapter) recyclerView.getAdapter();
			if (adpt != null) {
				adpt.setPlaylist(playlist);
			}
		}

		// The position is the one stored under listIndex by savePlaybackState, 0 when none.
		SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayIndex >= 0) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only if the player is stopped, or paused on another playlist;
				// example: paused on this playlist means no play, yet the flags are still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
				needsAutoPlay = false;
			}
			else if (needsAutoPlay) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
				needsAutoPlay = false;
			}
		}
	}

	/** Hands the new playlist to the player service, keeping the current track if possible. */
	private void syncPlaylist(Playlist newPlaylist) {
		// When the player's playlist differs from the screen's but is equivalent to the new one,
		// the player's current item is found in the new playlist so playback keeps its place.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// A player playlist that is neither matching nor equivalent to the new one means
				// another screen's playback, so the new playlist is not handed over.
				if (!current.matches((Object) playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// If the player's index no longer points at its current item, the item is
					// searched by identity and then by URI. Example: index 3 but the item sits at
					// 5 gives 5; if neither search finds it, the index stays -1 and nothing is
					// set.
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the player's playback state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the player had no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Shared preferences file for order and repeat modes, stored as enum names under PLAYLIST_MODE
	 * and REPEAT_MODE.
	 */
	private SharedPreferences getPlaybackPrefs() {
		return this.getSharedPreferences("net.mivorio.dev260045.app795559.AudioActivity",
				Context.MODE_PRIVATE);
	}

	private Playlist.OrderMode getPlaylistMode() {
		// mode starts as SEQUENTIAL, so SEQUENTIAL is returned.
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
	 * Applies the order to this playlist and to the player's playlist, which may be the same
	 * object, then stores it and shows the message if one is given.
	 */
	private void setPlaylistMode(Playlist.OrderMode mode, String message) {
		if (playlist != null) {
			playlist.orderMode = mode;
		}

		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.orderMode = mode;
		}

		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the value is on disk when this returns.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The player is told through its setter, while the screen's playlist field is set
		// directly.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPlaybackPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; NO_POSITION becomes 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor ed = settings.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);

					if (playlist != null) {
						// Playback state name and current row are stored next to the scroll
						// position in this activity's preferences.
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}

					ed.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True when the player holds this playlist, whether it is playing, paused or stopped.
		return ((audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/** Checks whether a cached file exists for the given cache path. */
	private boolean cacheFileExists(String path) {
		// False without a cache service or for a null or empty path; otherwise checks the file the
		// service maps the path to.
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager)
						getSystemService(Context.TELEPHONY_SERVICE);

		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Created with the activity, so posted work runs on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Shows the current position and re-posts itself every 1000 ms while playing; once playback
	 * stops it is not re-posted, so the loop ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int newPosition = audioService.getPosition();
					// A position of -1 means unknown and is shown as 0:00.
					if (newPosition != -1) {
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormat.format(newPosition));
					}
					else {
						seekBar.setProgress(newPosition);
						setCurrentTimeText("0:00");
					}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
				}
				else {
					int newPosition = audioService.getPosition();
					if (newPosition != -1) {
						setCurrentTimeText(TimeFormat.format(newPosition));
					}
					else {
						setCurrentTimeText("0:00");
					}
					// Without a seek bar the loop is posted on the time view, which must exist
					// here.
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void updateNowPlayingUi() {
		// Acts only when this playlist is in the player; otherwise the views keep their current
		// state.
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is written only when the view is not cached, as after playTrack or a
				// stop.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int newPosition = audioService.getPosition();
				setCurrentTimeText((newPosition != -1) ? TimeFormat.format(newPosition) : "0:00");
					// Starts the progress loop when playing and the time view exists.
					if (audioService.isPlaying() && (currentTimeView != null)) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
			}
			else {
				setCurrentTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the saved playlist file; the result comes back as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent note = new Intent("net.mivorio.dev260045.app795559.Radio231922.PlaylistManager.action.LOAD", null, this,
				Radio231922_PlaylistManager.class);
		note.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231922_playlist.json");
				// The maximum age sent with the load request, in milliseconds.
				note.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(note);
	}

	/**
	 * Starts a background task to expand playlist.
	 */
	private void expandPlaylist() {
		// Puts a freshly built base playlist into the manager's static holder, then sends the
		// resource array ids for it to expand and save; the result comes back as PLAYLIST_EXPANDED
		// or ERROR.
		Intent note = new Intent("net.mivorio.dev260045.app795559.Radio231922.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio231922_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio231922/radio_playlist_795559_260045_231922";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.orderMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio231922_PlaylistManager.setCurrentPlaylist(expander.build());
			note.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID",
					R.array.Radio231922_track_files);
			note.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio231922_track_titles);
			note.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio231922_track_descriptions);
			note.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio231922_track_types);
		note.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231922_playlist.json");
		// The manager saves after expanding, so the expanded handler does not save again.
		note.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(note);

		startRefreshSpinner();
	}

	private void savePlaylist() {
		Intent note = new Intent("net.mivorio.dev260045.app795559.Radio231922.PlaylistManager.action.SAVE", null, this,
				Radio231922_PlaylistManager.class);
		note.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231922_playlist.json");

		// The holder is set before the SAVE request starts, so the manager finds this playlist
		// when it runs.
		Radio231922_PlaylistManager.setCurrentPlaylist(playlist);
		startService(note);
	}

	private void setTrackTitle(String title) {
		// Kept even when the view is missing, so the text survives in saved state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Looks up the time view on first use and sets its text when found.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void showToast(String msg) {
		if ((msg == null) || (msg.length() <= 0)) {
			return;
		}

		// Created once with empty text, then reused with new text each call.
		if (toast == null) {
			toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	/** Updates cache. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Background task that reconciles cache records with cached files and player state for
		 * each row, returning a Boolean that says whether a record changed; the list is redrawn
		 * only then.
		 */
		Radio231922 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] param) {
			Playlist playlist = owner.playlist;
			boolean changed = false;

			// Needs a playlist and a bound cache service; the full pass also needs the player,
			// otherwise only cached files are checked.
			if ((playlist != null) && (owner.audioCacheService != null)) {
				boolean externalAvailable = FileUtils.isExternalStorageAvailable();
				boolean externalWritable = FileUtils.isExternalStorageWritable();

				if (owner.audioService != null) {
					boolean isPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When this playlist is not in the player, the empty item stands in as current
					// so no row matches it.
					AudioItem currentItem = (isPlaying) ?
							owner.audioService.getCurrentItem() : AudioItem.empty();
					int size = owner.playlist.size();
					// The loop checks isCancelled each row, so cancelling in onStop ends the pass
					// early.
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;
						boolean playing = item.isSameAs(currentItem);

						// check cached
						if (owner.audioCacheService.isTracked(url)) {
							CacheItem cache = owner.audioCacheService.getItem(url);

							// A row marked cached loses the mark when storage is unavailable or
							// its file is gone.
							if (cache.cached) {
								if (!(externalAvailable && owner.cacheFileExists(cache.fileName))) {
									// used to be pinned, but not pinned now
									owner.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							}
							else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
								// check if file is missing from cache dir
								if (externalAvailable && owner.cacheFileExists(cache.fileName)) {
									// still cached, but not marked as pinned
									owner.audioCacheService.setItemFlag(url, true);
								}
								else {
									// dropped from cache
									owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							// Queued downloads are restarted when storage is writable and the item
							// is downloadable and not live.
							CacheItem.CacheState state = cache.state;
							if (externalWritable && (state == CacheItem.CacheState.QUEUED)) {
								// restart download
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									owner.audioCacheService.download(item.uri);
								}
							}
							else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) &&
									(!isPlaying || !playing)) {
								// clear playing state
								owner.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
								// A stale playing or streaming state on a row that is not the
								// current track becomes STOPPED.
								changed = true;
							}
						}

						// update currently playing track
						if (isPlaying && playing) {
							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (owner.audioService.isPlaying()) {
								owner.audioCacheService.setItemState(url,
										owner.audioService.isStreaming() ?
												CacheItem.CacheState.STREAMING
												: CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setItemState(url,
										CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// do simpler audio cache sync
					int size = owner.playlist.size();
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.uri;

						// check cached
						if (owner.audioCacheService.isTracked(url)) {
							CacheItem cache = owner.audioCacheService.getItem(url);

							// The simpler pass only fixes the cached mark: a cached row with its
							// file present is skipped, otherwise its mark is cleared.
							if (cache.cached) {
								if (externalAvailable && owner.cacheFileExists(cache.fileName)) {
									// already pinned
									continue;
								}
								// used to be pinned, but not pinned now
								owner.audioCacheService.setItemFlag(url, false);
							}
							else {
								// Only DOWNLOADED rows are checked: a present file sets the cached
								// mark, a missing file resets the state to NONE.
								if (cache.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								// check if file is missing from cache dir
								if (externalAvailable && owner.cacheFileExists(cache.fileName)) {
									// still cached, but not marked as pinned
									owner.audioCacheService.setItemFlag(url, true);
								}
								else {
									// dropped from cache
									owner.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}

			// The changed flag is returned boxed, as the untyped task signature requires an
			// Object.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Nothing changed or the task was cancelled, so the list is left as it is.
			if (isCancelled() || !changed) {
				// no changes
				return;
			}

			if (owner.recyclerView != null) {
				RecyclerView.Adapter adpt = owner.recyclerView.getAdapter();
				if (adpt != null) {
					adpt.notifyDataSetChanged();
				}
			}
		}

	}

	/** Displays refresh button as spinner. */
	private void startRefreshSpinner() {
		// With a menu item the spinner shows at once and the deferred flag is cleared; without one
		// the flag asks onCreateOptionsMenu to start it later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	/** Displays refresh spinner as button. */
	private void stopRefreshSpinner() {
		// Collapses the spinner if the menu item exists and clears any deferred request in both
		// cases.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshSpinning = false;
	}
}
