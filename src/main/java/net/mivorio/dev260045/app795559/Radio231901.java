/*
 * Plays a radio playlist: the list of stations is shown in a RecyclerView, and play, pause and
 * stop are driven through a bound AudioService. The service's local broadcasts update the buttons,
 * the elapsed-time text and the now-playing title. The playlist is loaded from a saved JSON file
 * or rebuilt from string-array resources by Radio231901_PlaylistManager, and that service answers
 * with broadcasts that replace the shared playlist field. The long-press menu fetches track info
 * into dialogs, shares text, and sets tracks as system sounds after permission checks. onCreate
 * builds the views and starts loading, onStart binds and registers receivers, and onStop saves,
 * unbinds and unregisters.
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

/**
 * The activity itself is passed as the click, item-click and context-menu listener when
 * refreshList creates the PlaylistAdapter, and as the OnClickListener for the player buttons in
 * onCreate.
 */
public class Radio231901 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * A single static checker is shared by every instance; isParentReachable passes it this
	 * activity and the fixed key "material".
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	// App name resource, looked up in onCreate()
	int appNameId = -1;

	// Sound request waiting for a permission result
	private int pendingRequestCode = -1;
	/**
	 * Holds the row position for pendingRequestCode; both are -1 when nothing is pending, and
	 * every decline, cancel or completed result resets both.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Set in onCreate; onStart registers the three receivers with it and onStop unregisters them,
	 * so they only get in-process local broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Saved in instance state; onCreateOptionsMenu reads it once the refresh item exists and calls
	 * showRefreshItem.
	 */
	private boolean startProgressWhenReady;		// start the progress spinner in the refresh action as soon as it is available
	/**
	 * Restored from instance state or set when the playlist is expandable; when false,
	 * onCreateOptionsMenu removes the refresh item entirely.
	 */
	private boolean needRefreshAction;			// show the refresh action in the options menu
	/**
	 * Gates the playlist save in onStop and the reload or re-expand in onRestart.
	 */
	private boolean playlistExpandable;		// true if the playlist resources can be expanded
	/**
	 * onCreate resets it to false; once set, onServiceConnected and refreshList clear it after
	 * starting a track, so track #0 starts at most once per load.
	 */
	private boolean playFirstTrack;	// auto-start track #0 when playlist has been loaded
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again if the menu drops that
	 * item; showRefreshItem and hideRefreshItem check it before touching the action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Looked up on first use by setTrackTitle; playTrack and onStop set it back to null so the
	 * next refresh finds it again and re-reads the service's title.
	 */
	private TextView trackTitleView;
	/**
	 * Looked up on first use by setTimeText; the progress tick and the blink runnable both post to
	 * or toggle this view.
	 */
	private TextView timeCurrentView;
	private int toolbarColor;
	private int tintColor = -536870913;
	/**
	 * Recomputed by applyToolbarColors from the toolbar theme on top of tintColor.
	 */
	private int activeTintColor = tintColor;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * May stay null when the layout has no seek bar; progressRunnable and the position broadcast
	 * then update only the time text. onStop drops the reference.
	 */
	private SeekBar seekBar;

	/**
	 * True only between onServiceConnected and onStop or a disconnect; playTrack uses it to choose
	 * between binding and refreshing the UI directly.
	 */
	private boolean audioBound = false;
	/**
	 * Stops onStart and playTrack from issuing a second bindService while a bind is still pending;
	 * onStop resets it together with audioBound.
	 */
	private boolean bindRequested = false;

	// Context menu and share options
	private boolean ringtoneAllowed = false;
	/**
	 * With these starting values, the long-press menu offers only track info and share; the three
	 * sound entries are added only when their flags are true.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean shareAsAction = true;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Writes to the activity-private preferences file, not the named PREFS_NAME file: it stores
	 * the first fully visible row and, when a playlist exists, its playback state and current
	 * index. refreshList reads "listIndex" back. It is called from onPause and before a manual
	 * refresh, and does nothing if the layout manager has not been created.
	 */
	private void savePlaybackState() {
		// Save our position in the list so that it can be restored
		if (layoutManager != null) {

			// NO_POSITION comes back when no row is fully visible, for example with an empty list,
			// so 0 is stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously before onPause returns; its boolean result is
					// not checked.
					editor.commit();
				}
			}
		}
	}

	// The Playlist instance of interest to this activity
	// May be null when the app is first started, or if
	// loading/expanding fails
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheConnectionHolder pendingLoader;

	/**
	 * isPlayingPlaylist - check if the audio service is playing a Playlist item that is in
	 * this activity's playlist
	 */
	private boolean isPlayingPlaylist() {
		// Returns false whenever the service is not bound or no playlist exists. Otherwise it
		// compares this list with the service's list using Playlist.isSameAs. The audio receiver,
		// the prev and next buttons and the play/pause button logic all depend on this test.
		if (audioService != null) {
			if (playlist != null) {
				return playlist.isSameAs(audioService.getPlaylist());
			}
		}
		return false;
	}

	/**
	 * canWriteSettings - If running on M or higher, check that the user has granted
	 * WRITE_SETTINGS permissions, otherwise always return true
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Settings.System.canWrite exists only from API 23; below that the permission is granted
		// at install, so the method returns true.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Returns true when no TelephonyManager is available, so only a device that reports
	 * PHONE_TYPE_NONE counts as having no telephony. A false result hides the ringtone menu entry
	 * and makes setAsSound refuse ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		}
		return false;
	}

	/**
	 * showRefreshItem - show the progress on the Refresh action, or remember
	 * to do so once the action is available
	 */
	private void showRefreshItem() {
		// Expanding the refresh item's action view is how progress is shown. Before the menu
		// exists, only the flag is set, and onCreateOptionsMenu calls back here once the item is
		// found.
		if (refreshMenuItem != null) {
			startProgressWhenReady = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * hideRefreshItem - if the refresh item is shown, hide it
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Clearing the flag even when the item is absent keeps a later onCreateOptionsMenu from
		// starting the spinner again.
		startProgressWhenReady = false;
	}

	/**
	 * The last text handed to setTrackTitle, kept even when the view is missing. It is saved in
	 * instance state and compared with the no_track string to decide whether a stop should blank
	 * the title.
	 */
	private String statusText;

	/**
	 * Pulls the current state from the service and only acts when the service is playing this
	 * activity's list. A position of -1 is shown as "0:00". While the service is playing, it
	 * schedules progressRunnable one second ahead, which keeps ticking on its own.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				if (audioService.hasTrack()) {
					// The title is read from the service only when the view reference is null,
					// which is on the first call and after playTrack or onStop reset it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int curpos = audioService.getPosition();
					if (curpos != -1) {
						setTimeText(TimeFormat.format(curpos));
					} else {
						setTimeText("0:00");
					}
					// Each call that finds the service playing posts one more tick;
					// progressRunnable reposts itself every 1000 ms until isPlaying turns false.
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							timeCurrentView.postDelayed(progressRunnable, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * handleSoundRequest - handle ringtone, notification sound and alarm sound
	 * requests using M permission flow
	 */
	private void handleSoundRequest(int requestCode, final int trackIndex) {
		// The pending pair is stored first so the dialog listener and onRequestPermissionsResult
		// can finish the request later. Codes 1, 2 and 3 mean ringtone, notification sound and
		// alarm sound, the same numbers as the long-press menu groups. If storage permission is
		// already granted, the sound is set immediately and the pair cleared.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int hasFile = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (hasFile != PackageManager.PERMISSION_GRANTED) {
			// True after an earlier denial without "don't ask again"; the explanation dialog comes
			// first and asks for the permission only on OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The field is read instead of the parameter because this
										// listener runs later; both hold the same code unless
										// another request replaced it meanwhile.
										ActivityCompat.requestPermissions(Radio231901.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Clearing here keeps onActivityResult and the permission
										// callback from replaying a request that the user
										// declined.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				// callback is onRequestPermissionsResult()
			}
		} else {
			// A code outside 1..3 sets nothing, but the pending pair is still cleared.
			switch (requestCode) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, valid index with a
	 * non-null item, not a live stream, and telephony present when a ringtone is wanted. Each
	 * failed check shows a long toast and returns. On success the item, the playlist folder and
	 * the RingtoneManager type go to SetRingtoneService, which replies with broadcasts.
	 */
	private void setAsSound(int position, int soundType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only ringtones need a phone; notification and alarm sounds are still allowed
					// on devices without telephony.
					if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its localized name for the toasts in setAsSound. Any value
	 * other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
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

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio231901_activity_title);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	// ID of the Toast in use by this application
	private Toast toast = null;

	/**
	 * One Toast object is reused, so quick shuffle or repeat taps replace the text instead of
	 * queueing several toasts. Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if ((text != null) && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio231901.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Binds the UI to the audio service once the bind completes. It refreshes the controls,
	 * resumes blinking if our list is paused, and reconciles playlists. Then it starts any track
	 * that was waiting for the connection.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is expected to be a ServiceBinder; the reference it yields may be null,
			// which the later audioService null checks cover.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			audioBound = true;

			// Get the updated UI now
			refreshPlaybackUi();

			// Resume blinking the time if this playlist is paused
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			// If the service holds a non-empty list that isSameAs ours, its instance is adopted,
			// so the current index and state are shared. If the service's list is null or empty,
			// ours is handed over. A different non-empty list in the service is left alone.
			if (playlist != null && audioService != null) {
				// If the audio service has a playlist and the same ID as ours,
				// use that playlist and its saved position instead
				Playlist aplaylist = audioService.getPlaylist();
				// If aplaylist is null or has no track items,
				// use our own
				if (aplaylist != null && aplaylist.size() != 0) {
					if (playlist.isSameAs(aplaylist)) {
						playlist = aplaylist;
						// Player type 3 with caching turned off is set each time this activity
						// hands the service a playlist or a command.
						audioService.playerType = 3;
						audioService.setCachingEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(aplaylist);
						}
					}
				} else {
					// Make sure the audio service has our playlist, not theirs
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setCachingEnabled(false);
				}
				// A track index from the launching intent wins over playFirstTrack; both are
				// cleared so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					// auto-start the desired track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				} else if (playFirstTrack) {
					// auto-start track #0
					playTrack(0);
					playFirstTrack = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// The shared cache file is merged before this activity's own cache file is selected.
			audioCacheService.loadAndMerge("audio_cache.dat");

			// Load our CacheInfo file
			audioCacheService.setCurrentFile("Radio231901_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag and pendingLoader are cleared; audioCacheService keeps its last
			// reference.
			cacheBound = false;
			pendingLoader = null;
		}
	};
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;

	// This handler will toggle visibility for blinking the Time view
	private boolean timeBlinkOn = false;
	/**
	 * Each run flips the time view between visible and invisible. The controller is started when
	 * our list is paused and stopped on Preparing, Playing and Stopped, where the view is also
	 * forced visible.
	 */
	private BlinkHelper blinkController = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	/**
	 * The pause button shows only when the service is playing and it is this activity's list;
	 * otherwise the play button shows. Exactly one of the two is visible at a time.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayPauseReady = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlayPauseReady ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlayPauseReady ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A negative position, such as RecyclerView.NO_POSITION, is ignored; otherwise the tapped row
	 * is played.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private Handler handler = new Handler();
	/**
	 * Runs once a second while the service is playing. It updates the seek bar when present and
	 * always updates the time text, then reposts itself on the same view. It stops rescheduling as
	 * soon as isPlaying returns false.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int curpos = audioService.getPosition();
					// A position of -1 means the service has none yet; the time shows "0:00".
					if (curpos != -1) {
						seekBar.setProgress(curpos);
						setTimeText(TimeFormat.format(curpos));
					} else {
						seekBar.setProgress(curpos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int curpos = audioService.getPosition();
					if (curpos != -1) {
						setTimeText(TimeFormat.format(curpos));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Ids for the managed-dialog API: onCreateDialog builds each dialog once per id until
	 * removeDialog, and onPrepareDialog fills it or starts the fetch on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description text, saved across recreation and applied by
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by showTrackInfo, shown by onPrepareDialog, and saved and
	 * restored through instance state so the dialog content survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Cleared by the dialog's OK and cancel handlers; when true, onCreate forces an immediate
	 * playlist reload instead of accepting a day-old file.
	 */
	boolean showingTrackInfo;

	// Our thread that gets asset or stream info
	TrackInfoTask metadataTask;
	// The track item we're getting info about
	AudioItem pendingTrackItem;
	// To avoid reprocessing unchanged HTML content
	volatile String lastBadHtml;

	/**
	 * True for any non-null value that differs from lastBadHtml. Before lastBadHtml is set, every
	 * non-null uri counts as new. onPrepareDialog uses it to decide whether a live stream is
	 * scanned.
	 */
	private boolean isNewHtml(String html) {
		return html != null && (!html.equals(lastBadHtml));
	}

	/**
	 * Requires the cache service to be bound, a non-empty name, and an existing file at the
	 * service's path for that name. CacheSyncTask uses it to check each cached entry.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Each entry's item id carries the row position and its group id selects the action, which
	 * onContextItemSelected decodes. Group 6 (track info) is added only for a non-null item, and
	 * groups 1 to 4 depend on the allow flags. Nothing is added for an invalid index or when there
	 * is no playlist.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry needs both the flag and a device that reports telephony.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * The item id is the row position set by onCreateItemContextMenu and the group id is the
	 * action. Groups 1 to 3 go through WRITE_SETTINGS and then storage permission before a sound
	 * is set; 4 shares text; 6 fetches track info; 11 to 19 are play, download, cache and removal
	 * actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// -1 is not a row position, so the item is left to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				// When the option is not allowed, the case breaks and the method still returns
				// true at its end.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						// With WRITE_SETTINGS granted, the flow moves on to the storage permission
						// check; otherwise requestWriteSettings opens the system screen and
						// onActivityResult resumes it.
						handleSoundRequest(1, position);
					} else {
						requestWriteSettings(1, position);
					}
					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleSoundRequest(2, position);
					} else {
						requestWriteSettings(2, position);
					}
					return true;
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleSoundRequest(3, position);
					} else {
						requestWriteSettings(3, position);
					}
					return true;
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent i = null;
					if (playlist != null) {
						AudioItem pitem = playlist.getItem(position);
						if (pitem != null) {
							String text = formatTrackLabel(pitem);
							if (text.length() == 0) {
								// Generic string
								text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}

							// A plain ACTION_SEND with text/plain, started directly without a
							// chooser.
							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null) {
						startActivity(i);
						return true;
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						item2.type.isLiveStream();
						// Set pending stuff so that onPrepareDialog will show the correct
						// info
						pendingTrackItem = item2;
						// showDialog builds the progress dialog, and onPrepareDialog then starts
						// the fetch for pendingTrackItem set just above.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
				// Downloads the item and plays it afterwards. A PLAY intent for AudioService
				// carries the track index, the player type, the playlist id, the manager prefix,
				// an optional title, and a PendingIntent that reloads the playlist file. It is
				// wrapped in a PendingIntent that the cache service fires once the download is
				// done.
				case 11: {
					// play with download and caching
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							if (item2.isDownloadable() && !item2.type.isLiveStream()) {
								// Each PendingIntent gets its own request code from
								// RequestCodes.next().
								int requestCode = RequestCodes.next();
								Playlist aPlaylist = playlist;
								String title = item2.title;
								Intent playIntent = new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", position);
								playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
								if (aPlaylist != null) {
									playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID", aPlaylist.id);
								}
								playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX",
										Radio231901_PlaylistManager.getActionPrefix());

								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", title);
								}
								Intent loadIntent = Radio231901_PlaylistManager.newLoadIntent(this, "Radio231901_playlist.json");
								PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
								playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									// With the cache service bound it is called directly;
									// otherwise a DOWNLOAD intent with AUTOPLAY true starts the
									// service with the same play PendingIntent.
									if (audioCacheService != null) {
										audioCacheService.downloadWithOptions(item2.uri, false, true, playPendingIntent);
									} else {
										Intent autoPlay = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										autoPlay.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", item2.uri);
										autoPlay.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
										autoPlay.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(autoPlay);
									}
									getEventName();
									getActivityTitleForAnalytics();
									return true;
								}
								// Reached only when PendingIntent.getService returned null; the
								// case still returns true below.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
						return true;
					}
					break;
				}
				// Same download without autoplay; live streams and items that are not downloadable
				// are skipped, yet the click still counts as handled.
				case 12:
					// download with caching
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							if (item2.isDownloadable() && !item2.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(item2.uri);
								} else {
									Intent cacheIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", item2.uri);
									cacheIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
						return true;
					}
					break;
				case 13:
					// remove from downloads
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.uri);
						}
						return true;
					}
					break;
				// Groups 14 and 15 both simply play the row.
				case 14:
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 15:
					playTrack(position);

					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					// pause
					if (audioService != null) {
						// Pause acts only when the row is the current track of this list in the
						// service.
						boolean isPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);
						if (isPlaying) {
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				case 17:
					// stop
					if (audioService != null) {
						boolean isPlaying = playlist != null && playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);
						if (isPlaying) {
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					return true;
				// For the track now playing, playback is reset as well; in both cases the item's
				// stored progress is set to 0. The rows are redrawn only when something changed;
				// without a cache service and with the track not current, nothing happens and the
				// method returns true at its end.
				case 18:
					// remove from list
					if (audioService != null && playlist != null) {
						boolean isPlaying = playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);
						boolean modified = false;
						if (isPlaying) {
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUrl(position), 0);
							}
							modified = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUrl(position), 0);
							modified = true;
						}
						if (modified) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							return true;
						}
					}
					break;
				// Removes cached audio through the bound service, or through a DELETE intent that
				// starts it.
				case 19:
					// Get rid of cached audio, if any
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(item2.uri);
							} else {
								Intent deleteIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", item2.uri);
								startService(deleteIntent);
							}
							return true;
						}
					}
					break;
			// Unknown groups, such as 5 or 7 to 10, go to the superclass.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty, then appends the
	 * uri when hasShareableUri is true. An untitled item uses its uri alone, and a null item gives
	 * an empty label. For example, title "Song", no album, artist "Band", year "1999" gives "Song
	 * (Band, 1999)". The result is always wrapped in the listening_to string.
	 */
	private String formatTrackLabel(AudioItem title) {
		String trackTitle = "";
		if (title != null) {
			trackTitle = title.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				boolean hasAlbum = title.album != null
						&& title.album.length() > 0;
				boolean hasArtist = title.artist != null
						&& title.artist.length() > 0;
				boolean hasShoutcast =
						title.year != null
								&& title.year.length() > 0;
				// hasShoutcast here tests the year field, which goes last in the parentheses.
				if (hasAlbum || hasArtist || hasShoutcast) {
					trackTitle = trackTitle + " (";
					if (hasAlbum) {
						trackTitle = trackTitle + title.album;
						if (hasArtist) {
							trackTitle = trackTitle + ", " + title.artist;
						}
						if (hasShoutcast) {
							trackTitle = trackTitle + ", " + title.year;
						}
					} else if (hasArtist) {
						trackTitle = trackTitle + title.artist;
						if (hasShoutcast) {
							trackTitle = trackTitle + ", " + title.year;
						}
					} else if (hasShoutcast) {
						trackTitle = trackTitle + title.year;
					}
					trackTitle = trackTitle + ")";
				}

				// The uri is added only on the titled path; untitled items already get it as their
				// whole label below, so it never appears twice.
				if (title.hasShareableUri()) {
					if (trackTitle.length() > 0) {
						trackTitle = trackTitle + " ";
					}
					trackTitle = trackTitle + title.uri;
				}
			} else if (title.uri != null && title.uri.length() > 0) {
				trackTitle = title.uri;
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Stores the pending pair and asks for confirmation; OK opens the system WRITE_SETTINGS page
	 * for this package with request code 50. onActivityResult then checks the permission again and
	 * resumes handleSoundRequest, which may still ask for storage permission.
	 */
	private void requestWriteSettings(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The "package:" uri makes the settings screen open on this app's
								// own entry.
								i.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
								startActivityForResult(i, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Clears the running task and the pending item first, so a later recreation does not start the
	 * fetch again. The UI work is posted to the handler that was created with the activity. The
	 * progress dialog is removed rather than dismissed so it is built fresh next time. Artist,
	 * album and year are always blanked here, so onPrepareDialog hides those sections.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 ti) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Radio231901.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Without usable info, only the item title is shown and the stream-status
					// section is left empty, which hides it.
					if (ti == null || ti == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// With a song title, the result is the item title, a blank line, then the
						// song title; the status block lists online state, listeners, peak,
						// maximum and bitrate on separate lines.
						String sep = System.getProperty("line.separator");
						if (ti.getSongTitle().length() > 0 ) {
							trackInfoTitle = item.title + sep + sep + ti.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(ti.online != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
								getString(R.string.metadata_current_listeners, ti.currentListeners, ti.uniqueListeners) + sep +
								getString(R.string.metadata_peak_listeners, ti.peakListeners) + sep +
								getString(R.string.metadata_max_listeners, ti.maxListeners) + sep +
								getString(R.string.metadata_bitrate, ti.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Radio231901.this.showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Forwards to showTrackInfo.
	 */
	static void access$3100(Radio231901 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	/**
	 * Resets the saved description scroll offset and returns the new value, 0.
	 */
	static int access$5000(Radio231901 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Clears the pending track item and returns null.
	 */
	static AudioItem access$5300(Radio231901 radio) {
		radio.pendingTrackItem = null;
		return null;
	}

	/**
	 * Clears the running metadata task and returns null.
	 */
	static TrackInfoTask access$5500(Radio231901 radio) {
		radio.metadataTask = null;
		return null;
	}

	/**
	 * Reflects the audio service's broadcasts in the player controls. Every broadcast is dropped
	 * unless the service is playing this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// If the service isn't currently in use, these notifications
			// don't matter
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action)) {
				String newStateName = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws on a null or
				// unknown name.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);
				switch (newState) {
					// Preparing shows the pause button at once, stops blinking and resets the
					// position to 0.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						break;
					case Playing:
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused leaves the last time on screen and starts blinking it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					// The title is blanked on stop unless it already reads the no_track text.
					case Stopped:
						// When stopped, reset the displayed position
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The stop icon in a row may have changed
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after every state change because their icons depend on the
				// playback state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra is read as position 0.
					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormat.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(seekPos));
				}
			} else if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newTitle = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
				// An empty title becomes no_track. A title that arrives while the service is
				// stopped is blanked instead, unless no_track is already shown.
				if (newTitle == null || newTitle.length() == 0) {
					newTitle = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					// The service is stopped; clear the title unless "No Track" is shown
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						newTitle = "";
					}
				}
				setTrackTitle(newTitle);
			} else if ("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
			} else if ("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * updateServicePlaylist - hand the given playlist to the audio service, keeping
	 * the service's current track selected where possible
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// If the service has no list, the new one is simply set. If its list neither matches ours
		// nor isSameAs the new one, the method returns and the service keeps its list. Otherwise
		// the current position is carried over: the service's index is kept while it still points
		// at the service's current item, and is found again by item and then by uri when it does
		// not. The playback state is copied as well.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int token = servicePlaylist.getCurrentIndex();
					// Example: the service sits at index 3, but the item there is no longer its
					// current item after a reload, so the current item is searched for in the new
					// list.
					if (token == -1 || !AudioItem.areSame(servicePlaylist.getItem(token), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							// Try by finding the item, then its Uri
							token = newPlaylist.indexOf(item);
							if (token == -1) {
								token = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							token = -1;
						}
					}
					// When the item is not found, the index is -1 and the new list keeps its own
					// current index.
					if (newPlaylist.isValidIndex(token)) {
						// Set the CurrentItem so that you don't
						// lose your place
						newPlaylist.setCurrentIndex(token);
					}
				}
				// Save the service's state in the new playlist
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// apply the new Playlist
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the playlist manager's results. A load or an expansion replaces the playlist field
	 * with the manager's current list, sets repeat to OFF and the order to getShuffleMode, pushes
	 * it to the service and redraws. A failed load falls back to expanding from resources. Only
	 * expansion errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app795559.Radio231901.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist relatedPlaylist = null;

				// Find if the new Playlist matches
				boolean haveService = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
						playlist));

				// Record attributes of the current arrangement
				// These may get lost in the loaded playlist
				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				// haveService was computed above against the old playlist, before the field is
				// replaced.
				Playlist.OrderMode oldOrderMode = Radio231901.this.getShuffleMode();
				relatedPlaylist = Radio231901_PlaylistManager.getCurrentPlaylist();
				if (relatedPlaylist != null) {
					playlist = relatedPlaylist;

					// Apply some of the stored options
					playlist.repeatMode = oldRepeatMode;
					playlist.orderMode = oldOrderMode;

					// Make sure we update the Service's playlist also
					updateServicePlaylist(playlist);

					refreshList();
					// The freshly loaded list is written back together with the modes applied
					// above.
					savePlaylist();

					// Repeats the hand-over to the service only when it had no list or had the
					// same list as before.
					if (haveService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					// Resume blinking the time if this playlist is paused
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("net.mivorio.dev260045.app795559.Radio231901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist could be loaded, so expand it
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app795559.Radio231901.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, without a save here: the expand request already asked the
				// manager to save after expanding.
				Playlist relatedPlaylist = null;

				// Find if the new Playlist matches
				boolean haveService = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(
						playlist));

				// Record attributes of the current arrangement
				// These may get lost in the loaded playlist
				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.OrderMode oldOrderMode = Radio231901.this.getShuffleMode();
				relatedPlaylist = Radio231901_PlaylistManager.getCurrentPlaylist();
				if (relatedPlaylist != null) {
					playlist = relatedPlaylist;

					// Apply some of the stored options
					playlist.repeatMode = oldRepeatMode;
					playlist.orderMode = oldOrderMode;

					// Make sure we update the Service's playlist also
					updateServicePlaylist(playlist);

					refreshList();
					if (haveService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stop the progress spinner
				hideRefreshItem();
			} else if ("net.mivorio.dev260045.app795559.Radio231901.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("net.mivorio.dev260045.app795559.Radio231901.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
				String status = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus stat = PlaylistStatus.valueOf(status);
					switch (stat) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							// these require no action
							break;
					}
				}
			}
		}
	}

	/**
	 * The list position is stored even when nothing can play. The item comes from the adapter, so
	 * the adapter must already be attached. The PLAY intent starts the service so playback
	 * outlives the binding. If the activity is not yet bound, the same intent is used to bind and
	 * onServiceConnected refreshes the UI; otherwise the UI is refreshed at once. With no service
	 * reference, only the position changes.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			// Always set this position even if no track plays
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		// Start the service
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setCachingEnabled(false);
			Intent cachingService =
					new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
			cachingService.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", position);
			startService(cachingService);

			// Dropping the title view makes the next refreshPlaybackUi re-read the now-playing
			// text.
			trackTitleView = null;

			if (!audioBound) {
				// The callback will change the appearance of the player
				// and refresh the track-time
				bindRequested = true;
				bindService(cachingService, audioServiceConnection, Context.BIND_AUTO_CREATE);

			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Looks the view up on first use and silently skips when the layout has no time view.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when there is no title view, so onSaveInstanceState still
		// keeps it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * showConfirmDialog - Shows the AlertDialog with the specified
	 * message, click listener and cancel listener
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument;
		// back or an outside touch goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * loadPlaylist - loads the saved playlist
	 *
	 * @param ifOlderThanMS - maximum age of the saved playlist
	 */
	private void loadPlaylist(long ifOlderThanMS) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads to
		// expandPlaylist. onCreate passes 0 or 86400000 ms (24*60*60*1000, one day).
		Intent expandIntent =
				new Intent("net.mivorio.dev260045.app795559.Radio231901.PlaylistManager.action.LOAD", null, this,
						Radio231901_PlaylistManager.class);
		expandIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231901_playlist.json");
		expandIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", ifOlderThanMS);
		startService(expandIntent);
	}

	/**
	 * getShuffleMode - get the OrderMode of the current Playlist
	 */
	private Playlist.OrderMode getShuffleMode() {
		Playlist.OrderMode mode = Playlist.OrderMode.SEQUENTIAL;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.orderMode;
			} else if (audioService != null) {
				mode = audioService.getOrderMode();
			} else {
				mode = Playlist.OrderMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Sets the order on this list and on the service's list, which may be a different object, and
	 * stores it under PLAYLIST_MODE in the named preferences file. A non-empty message is shown as
	 * a toast.
	 */
	private void setShuffleMode(Playlist.OrderMode mode, String message) {
		if (playlist != null) {
			playlist.orderMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.orderMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service, the list and REPEAT_MODE in the named
	 * preferences all get the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * expandPlaylist - expand the playlist from the track resources
	 */
	private void expandPlaylist() {
		// The list is built empty with its folder, modes and an id equal to this class's name, the
		// same id that onCreate gives its locally built list. It is published to the manager
		// before the EXPAND request. The four resource arrays are parallel, giving per-track
		// files, titles, descriptions and types. The reply is PLAYLIST_EXPANDED or ERROR, and the
		// spinner runs until then.
		Intent expandIntent =
				new Intent("net.mivorio.dev260045.app795559.Radio231901.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Radio231901_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio231901" + "/" + "radio_playlist_795559_260045_231901";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.orderMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// Set a tag that identifies this Playlist
		expander.id = getClass().getName();

		// The manager is handed this empty list first and fills it from the resources.
		Radio231901_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio231901_track_files);
		expandIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio231901_track_titles);
		expandIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio231901_track_descriptions);
		expandIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio231901_track_types);
		expandIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231901_playlist.json");
		// Asks the manager to write the result to the JSON file, which is why the
		// expanded-broadcast handler does not save.
		expandIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the row
	 * stored by savePlaybackState. With the service bound, a requested track, or otherwise track
	 * #0, starts only if the service is stopped or is paused on another list. autoPlayTrack is
	 * cleared even when nothing starts.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio231901));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the scrolling position of this list, if any
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Defaults to row 0 when nothing was saved.
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				// Auto play a track if desired. This overrides playing track #0
				if (autoPlayTrack >= 0) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isPlaying)) {
						// Start the track if the service is stopped, or paused on another playlist
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (playFirstTrack) {
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isPlaying)) {
						// Start the track if the service is stopped, or paused on another playlist
						playTrack(0);
					}
				} else {
					// Nothing to auto-start; playFirstTrack is already false on this path.
					return;
				}
				playFirstTrack = false;
			}
		}
	}

	/**
	 * The manager reads the list from its static slot, so it is set before the SAVE request; the
	 * PLAYLIST_SAVED reply is ignored.
	 */
	private void savePlaylist() {
		Intent saveIntent =
				new Intent("net.mivorio.dev260045.app795559.Radio231901.PlaylistManager.action.SAVE", null, this,
						Radio231901_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231901_playlist.json");
		Radio231901_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * activity-private file used for the list position.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app795559.AudioActivity";

	// If >= 0, play the track specified by this index when
	// the list is loaded or refreshed
	// Initialized in onCreate()
	private int autoPlayTrack = -1;

	/**
	 * Any component that opens the same name shares this file.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Request 50 is the system WRITE_SETTINGS screen opened by requestWriteSettings. Its result
	 * code is not trusted; the permission is checked again. The request is replayed only when both
	 * pending values are still set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					handleSoundRequest(pendingRequestCode, pendingTrackIndex);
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
	 * Play resumes the list's current index, or 0 without a list. Pause and stop go to the
	 * service, and prev and next go through the service only while it plays this list. Otherwise
	 * they move the list's own position and redraw the rows. The shuffle and repeat indicators
	 * cycle their modes with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given this list first so the resumed index refers to it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent resumeIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				resumeIntent.putExtra(
						"net.mivorio.dev260045.app795559.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				resumeIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
				startService(resumeIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Change playlist position, but only if music is not playing playlist
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				// Not playing this list: only the highlighted position moves, and nothing is sent
				// to the service.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			// Change playlist position, but only if music is not playing playlist
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and announces the new state.
			if (getShuffleMode() == Playlist.OrderMode.SEQUENTIAL) {
				setShuffleMode(Playlist.OrderMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.OrderMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
			switch (mode) {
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Get Layout elements
		setToolbarTitle(R.string.Radio231901_activity_title);

		// The player controls are inflated from radio_controls into the stub; the stub is hidden
		// if inflation yields no view.
		ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlStub != null) {
			musicControlStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID keeps the inflated root's own id instead of replacing it with a
			// stub-supplied id.
			musicControlStub.setInflatedId(View.NO_ID);
			View musicControlView = musicControlStub.inflate();
			if (musicControlView == null) {
				musicControlStub.setVisibility(View.GONE);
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
		// Row changes do not change the RecyclerView's own size, so adapter updates avoid relayout
		// of the whole view.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; the share text uses it for the app name.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameResId(this);
		}

		// True if track info was shown or being fetched before recreation
		boolean trackInfoPending;
		// Restores the track-info dialog state, the title and the menu flags saved by
		// onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent i = getIntent();
		if (i != null) {
			// An index of -1, the default, means nothing is started automatically.
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		playFirstTrack = false;

		// Skips a new load when a manager operation is already running, for example after
		// recreation during one; its result arrives by broadcast once onStart registers the
		// receiver.
		if (!Radio231901_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio231901_track_types,
					R.array.Radio231901_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload right away while track info is shown or pending,
				// otherwise accept a saved playlist up to a day old
				long maxAge = 0;
				if (!showingTrackInfo && !trackInfoPending) {
					maxAge = 86400000;
				}
				loadPlaylist(maxAge);
			} else {
				// A list that cannot be expanded is built right here from the resource arrays and
				// shown, with no service round trip.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio231901" + "/" + "radio_playlist_795559_260045_231901";
				Playlist.PlaylistExpander loaded =
						expander.withResources(this, R.array.Radio231901_track_files,
								R.array.Radio231901_track_titles,
								R.array.Radio231901_track_descriptions,
								R.array.Radio231901_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.orderMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();

				playlist = loaded.build();
				refreshList();
			}
		} else {
			// A PlaylistManager operation is in progress

			if (savedInstanceState == null) {
				// Only a fresh start computes these; after recreation the restored values are
				// kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this, R.array.Radio231901_track_types,
						R.array.Radio231901_track_files);
			}
			// Starts the spinner, or defers it until the menu exists.
			if (Radio231901_PlaylistManager.isExpanding(this)) {
				// Since we know we're expanding, show the progress on the Refresh action
				showRefreshItem();
			}
		}

		// If the user hits Volume Up/Down, use the music stream
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Keeps the rotation at creation time.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the tint from the toolbar theme.
		applyToolbarColors(-1);
	}

	private int displayRotation = -1;

	/**
	 * Called once per id until removeDialog. The track-info dialog keeps its inflated view in
	 * trackInfoView for onPrepareDialog, and OK or cancel clear showingTrackInfo. Cancelling the
	 * progress dialog cancels a running fetch and discards the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog =
						new android.support.v7.app.AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												showingTrackInfo = false;
											}
										})
								.setOnCancelListener(
										new DialogInterface.OnCancelListener() {
											public void onCancel(DialogInterface dialog) {
												showingTrackInfo = false;
											}
										}).create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog =
						new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// Only a running task is cancelled and cleared here.
								if (metadataTask != null) {
									metadataTask.cancel(true);
									metadataTask = null;
									pendingTrackItem = null;
									Radio231901.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							}
						});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned as an always-visible action or removed. The refresh item is kept
	 * only when needRefreshAction is true, and a spinner requested earlier starts now. The
	 * superclass variant takes the inflater and a flag.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareAsAction) {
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// If a playlist update is in progress, show its progress now
			if (startProgressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The result of the superclass call decides whether the menu is shown.
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels an unfinished fetch and drops the service reference before the superclass tears
	 * down.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items not handled here, or marked unhandled, fall through to the superclass. The repeat
	 * items need a playlist. The shuffle items change the mode and still pass on to the
	 * superclass. Refresh saves the scroll position before rebuilding from resources.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(Radio231901.this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String text = "";
				// Prefers the service's now-playing text, plus the current item's uri when
				// shareable; otherwise the list's current item is formatted; otherwise a generic
				// line naming the app is used.
				if (audioService != null && audioService.hasTrack()) {
					text = audioService.getNowPlayingText();
					if (text == null || text.length() == 0
							|| text.equals(getString(R.string.no_track))) {
						text = "";
					} else {
						text = getString(R.string.listening_to, text);
					}
					AudioItem toShare = audioService.getCurrentItem();
					if (toShare != null && toShare.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += toShare.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// getCurrentIndex of -1 means no current item, so this branch is skipped and
					// the generic text is used.
					text = formatTrackLabel(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					// Generic string
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);

				// Launch the Share Dialog
				startActivity(share);

				break;
			}
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.OrderMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.OrderMode.SEQUENTIAL, null);
				handled = false;
				break;
			// The scroll position is saved first so refreshList can restore it after expansion.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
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
	 * Saves the list position and playback state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each artist, album, year, stream and description section shows its
	 * heading, rule and text only when its string is non-empty. For the progress dialog, a fetch
	 * starts by item kind: a live stream that is not yet known bad is scanned, and a known-bad one
	 * shows empty info. An asset is read from its file descriptor; any other item is read as a
	 * stream.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// Skipped when the dialog is re-shown after it was closed or before its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView =
						(TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
									? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView data = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (data != null) {
						data.setText(trackInfoArtist);
						data.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (data != null) {
						data.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				data = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (data != null) {
						data.setText(trackInfoAlbum);
						data.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (data != null) {
						data.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				data = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (data != null) {
						data.setText(trackInfoYear);
						data.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (data != null) {
						data.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				data = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (data != null) {
						data.setText(trackInfoShoutcast);
						data.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (data != null) {
						data.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				data = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (data != null) {
						data.setText(trackInfoDescription);
						data.setVisibility(View.VISIBLE);

						// The post runs the scroll after the new text is laid out, restoring the
						// saved offset.
						final ScrollView sv =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (data != null) {
						data.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem pitem = pendingTrackItem;
			if (pitem != null) {
				if (pitem.type.isLiveStream()) {
					// A stream whose page should be scanned, unless it was already found bad
					if (isNewHtml(pitem.uri)) {
						// The item is stored again so it is saved if the activity is recreated
						// during the scan.
						pendingTrackItem = pitem;
						Radio231901Closure15 streamCallback = new Radio231901Closure15(this, pitem);
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(streamCallback);
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{pitem.uri});
						return;
					}
					showTrackInfo(pitem, TrackInfo2.empty());
					return;
				}
				pendingTrackItem = pitem;
				Radio231901Closure16 cb = new Radio231901Closure16(this, pitem);
				// Asset paths are relative to the playlist folder when one is set.
				if (pitem.isAsset()) {
					// Asset item
					AssetInfoTask assetTask = new AssetInfoTask(cb);
					metadataTask = assetTask;
					try {
						String path = pitem.uri;
						// Reads the folder from the current playlist, which is expected to exist
						// when an item was selected from it.
						String folder = playlist.folder;
						if ((folder != null) && !"".equals(folder)) {
							path = folder + "/" + path;
						}
						// AssetManager.openFd throws an IOException when the asset is missing or
						// stored compressed.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						metadataTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Radio231901Closure17(this, pitem));
						}
						return;
					}
				}
				StreamInfoTask streamTask = new StreamInfoTask(cb);
				metadataTask = streamTask;
				streamTask.execute(new String[]{pitem.uri});
				return;
			}
			// No pending item, for example after it was cleared, so a callback is posted instead
			// of starting a fetch.
			if (handler != null) {
				handler.post(new Radio231901Closure18(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from handleSoundRequest and use the stored row. A denial or an empty
	 * result array does nothing, and other codes go to the superclass. The pending pair is always
	 * cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	 * Only expandable lists are refreshed when the activity comes back. A stored EXPANDED status
	 * expands again, SAVED reloads with the one-day limit, and other statuses leave the list as it
	 * is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus stat = Radio231901_PlaylistManager.getStoredStatus(this);
			if (stat == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (stat == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is older than a day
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

	private boolean retainingInstance;

	/**
	 * Marks that the instance is kept across a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the dialog is shown; otherwise the
	 * last stored value is kept. The keys match the reads in onCreate, including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action, which does not begin playback, and registers each receiver only
	 * once. The UI is then refreshed with whatever the service already holds.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get preferences that affect the UI
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService without starting playback
		if (!audioBound && !bindRequested) {
			// Set before bindService so a playTrack during the pending bind does not bind again.
			bindRequested = true;
			Intent audioServiceIntent = new Intent("net.mivorio.dev260045.app795559.audio.action.START", null, this,
					AudioService.class);
			audioServiceIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field is non-null exactly while registered; onStop unregisters it and sets
		// it back to null.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app795559.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app795559.Radio231901.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app795559.Radio231901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app795559.Radio231901.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app795559.Radio231901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app795559.Radio231901.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart. An expandable list is saved unless the manager is already saving or
	 * expanding. The cache sync is cancelled, the service unbound and the receivers unregistered.
	 * Cached view references are dropped and the spinner hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio231901_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Resets both flags so the next onStart binds again.
		if (audioBound) {
			unbindService(audioServiceConnection);
			audioBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * A swatch of -1 keeps the controls' current background; the tint is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int tintColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(tintColor);
	}

	/**
	 * With -1 the tint becomes the toolbar theme's text color, and it keeps its previous value
	 * when the theme attribute does not resolve (id 0). activeTintColor is then derived from the
	 * theme. Play, pause, stop, title and time are tinted with tintColor.
	 */
	private void applyToolbarColors(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				tintColor = toolbarTextColor =
						ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			tintColor = toolbarTextColor;
		}
		activeTintColor = tintColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			activeTintColor =
					ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId),
							tintColor);
		}


		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(tintColor);
		}
		TextView trackTime = (TextView)findViewById(R.id.time_current);
		if (trackTime != null) {
			trackTime.setTextColor(tintColor);
		}

		ImageView stopImage = (ImageView)findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Must be set before execute; doInBackground reads the activity's playlist and services
		 * from a background thread.
		 */
		Radio231901 activity;

		/**
		 * For each item tracked by the cache, the cached flag is made to agree with the file on
		 * storage. Queued downloads resume when storage is writable, and entries left PLAYING or
		 * STREAMING that are not the current track become STOPPED. The current track of a list the
		 * service is playing gets the player's live state. Returns whether any entry changed.
		 */
		@Override
		protected Boolean doInBackground(Object[] args) {
			Playlist playlist = activity.playlist;
			boolean modified = false;

			if (playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = FileUtils.isExternalStorageAvailable();
				boolean isStorageWritable = FileUtils.isExternalStorageWritable();

				if (activity.audioService != null) {
					// Get the current item, but only if the Service's playlist matches ours
					boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, an empty item is compared instead of
					// the service's current item.
					AudioItem currentItem = isPlaying
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int total = activity.playlist.size();
					for (int i = 0; i < total && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fileUri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);

						// Make the cache entry agree with the file in external storage
						if (activity.audioCacheService.isTracked(fileUri)) {
							CacheItem cInfo = activity.audioCacheService.getItem(fileUri);
							// A cached entry whose file is gone loses its flag; a DOWNLOADED entry
							// without the flag gains it if the file exists, and otherwise drops to
							// NONE.
							if (cInfo.cached) {
								if (!(storageAvailable && activity.isCachedFileAvailable(cInfo.fileName))) {
									activity.audioCacheService.setItemFlag(fileUri, false);
									modified = true;
								}
							} else if (cInfo.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.isCachedFileAvailable(cInfo.fileName)) {
									activity.audioCacheService.setItemFlag(fileUri, true);
								} else {
									activity.audioCacheService.setItemState(fileUri, CacheItem.CacheState.NONE);
								}
								modified = true;
							}

							// Resume a queued download if the storage is writable;
							// an item marked PLAYING or STREAMING that is not playing is STOPPED
							CacheItem.CacheState storageState = cInfo.state;
							// Only QUEUED entries are resumed, and only downloadable, non-live
							// items.
							if (isStorageWritable
									&& storageState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							} else if ((storageState == CacheItem.CacheState.PLAYING
									|| storageState == CacheItem.CacheState.STREAMING)
									&& (!isPlaying || !isCurrent)) {
								activity.audioCacheService.setItemState(fileUri, CacheItem.CacheState.STOPPED);
								modified = true;
							}
						}

						if (isPlaying && isCurrent) {
							CacheItem.CacheState playerState;
							if (activity.audioService.isPlaying()) {
								playerState = activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
							} else {
								// A stopped current item keeps the cache state it already has.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								playerState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setItemState(fileUri, playerState);
							modified = true;
						}
					}
				} else {
					// No audio service -- only check the cache entries
					int total = activity.playlist.size();
					// Without the audio service, only the cached flag and the DOWNLOADED state are
					// reconciled.
					for (int i = 0; i < total && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String fileUri = item.uri;

						if (activity.audioCacheService.isTracked(fileUri)) {
							CacheItem cInfo = activity.audioCacheService.getItem(fileUri);
							if (cInfo.cached) {
								if (storageAvailable && activity.isCachedFileAvailable(cInfo.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(fileUri, false);
							} else {
								if (cInfo.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.isCachedFileAvailable(cInfo.fileName)) {
									activity.audioCacheService.setItemFlag(fileUri, true);
								} else {
									activity.audioCacheService.setItemState(fileUri, CacheItem.CacheState.NONE);
								}
							}
							modified = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(modified);
		}

		@Override
		protected void onPostExecute(Boolean modified) {
			// A cancelled run leaves the list as it is.
			if (isCancelled()) {
				return;
			}

			// Update list if changed
			if (modified && activity.recyclerView != null) {
				// Rows are redrawn only when some cache entry changed.
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

}
