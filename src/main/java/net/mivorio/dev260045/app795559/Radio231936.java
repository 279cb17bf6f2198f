/*
 * Hosts a radio playlist screen: the tracks appear in a RecyclerView and playback runs in a bound
 * AudioService. The activity and the service share one Playlist object, so the current index and
 * playback state stay in step. onStart binds the service and registers local broadcast receivers,
 * and onStop saves, unbinds and unregisters them. Playlist loading and expansion are handed to the
 * Radio231936_PlaylistManager service, which reports back through PlaylistManagerReceiver.
 * Context-menu actions for ringtones, sharing, downloads and track info run through a permission
 * flow and background metadata tasks. Between steps, that flow keeps its progress in the pending*
 * fields.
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
 * Serves as the click listener for the transport buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows, so every user action on the list or the controls lands in
 * this class.
 */
public class Radio231936 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * Dialog ids for showDialog; onCreateDialog builds these dialogs and onPrepareDialog fills
	 * them or starts work before each showing.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Codes 1 to 3 do two jobs: they are the pendingPermission values and also the request codes
	 * for the storage permission, so onRequestPermissionsResult can tell which sound type to set.
	 * Code 50 tags the startActivityForResult call that opens the system write-settings screen.
	 */
	private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
	private static final int PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS = 50;
	
	/**
	 * Context menu group ids; each menu item's own id carries the track position, and
	 * onContextItemSelected dispatches on the group.
	 */
	private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE_TRACK = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_TRACK_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_TRACK_DELETE = 13;
	private static final int CONTEXT_MENU_GROUP_TRACK_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_TRACK_PLAY_2 = 15;
	private static final int CONTEXT_MENU_GROUP_TRACK_PLAYPAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_TRACK_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_TRACK_REMOVE = 18;
	private static final int CONTEXT_MENU_GROUP_TRACK_DELETE_FILE = 19;
	
	private static boolean initialized = true;
	
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
	
	/**
	 * -1 means not yet resolved; onCreate replaces it with AppInfo.getAppNameResId and later
	 * passes it to AppInfo.getAppName for the share fallback text.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Together with pendingTrackIndex, this holds a ringtone-type request while permission screens
	 * or dialogs are open. -1 means nothing is pending. Each path that finishes or abandons the
	 * request resets both fields to -1.
	 */
	private int pendingPermission = -1;
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int themeTextColor = 0xdfffffff;
	private int themeTintColor = 0xdfffffff;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called and before the connection arrives. This stops onStart
	 * from binding a second time while the first bind is still in flight.
	 */
	private boolean serviceStarted = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * The blinker runnable flips this after each tick, so the time view alternates between visible
	 * and invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra. It is played and reset to
	 * -1 once the service connects or the playlist view is refreshed with a service present.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;
	
//fields for track info dialog
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is saved in the bundle so that a
	 * recreated dialog scrolls back to the same place.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved under GettingTrackInfo, so a recreated
	 * activity still knows a fetch was under way. onCreate treats a non-null value as a dialog in
	 * progress.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * isNewHtml compares a URL with this value; a live stream whose URL matches it gets its info
	 * dialog without a new fetch.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track resources hold entries that the playlist manager must expand. It decides
	 * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts once the service and the playlist are both ready; service
	 * connection and refreshPlaylistView check it and then clear it.
	 */
	private boolean playFirstPending;

//fields for showing refresh action progress
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh animation was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is inflated.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes the item.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	
//reference to AudioService and associated fields
	private AudioService audioService;
	/**
	 * Receives the AudioService instance through the binder's serviceRef. It then brings the UI
	 * and the two playlists into step, and fires any play request that was waiting for the
	 * connection.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			isRadioPlayer();
			updatePlaybackUi();
			
			// If the service is paused on this same playlist, the elapsed time starts blinking
			// right away instead of after the next state broadcast.
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			
			if ((playlist != null) && (audioService != null)) {
				//when service connects, connect playlist to service
				Playlist serviceList = audioService.getPlaylist();
				// An empty service takes over this playlist as it is. If the service already holds
				// an equal list, the activity adopts the service's instance instead, so the
				// current index and state are shared and the adapter shows that same object.
				if ((serviceList == null) || (serviceList.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setCachingEnabled(isCacheEnabled());
				} else
				if (playlist.isSameAs(serviceList)) {
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setCachingEnabled(isCacheEnabled());
					isCacheEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(serviceList);
				}
				isCacheEnabled();
				
				//if for some reason we wanted to play right away, fire off the track
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else {
					//is there a playlist waiting to be updated?
					if (playFirstPending) {
						//start playing at first track
						playTrack(0);
						playFirstPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference is kept, so other methods that
			// test it for null still see the old service.
			serviceBound = false;
		}
	};
	
	private CacheConnectionHolder cacheListener;
	
	private boolean cacheBound;

	private AudioCacheService cacheService;
	
	/**
	 * On connect the cache service first merges the saved audio_cache.dat state and only then
	 * switches to this screen's own cache file; setCurrentFile comes second, after the merge.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.setCurrentFile("Radio231936_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
			isCacheEnabled();
		}
	};
	
	/**
	 * Each run of the helper flips the time view between visible and invisible; stopBlinking
	 * restores visibility afterwards.
	 */
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * Polls the service position into the seek bar, or into the time text alone when there is no
	 * seek bar. A position of -1 shows 0:00. It posts itself again after 1000 ms only while the
	 * service is playing, so polling stops by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				isRadioPlayer();
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setCurrentTimeText(TimeFormat.format(seekPosition));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	static void access$3100(Radio231936 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	static int access$5000(Radio231936 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem access$5300(Radio231936 radio) {
		radio.pendingItem = null;
		return null;
	}

	static TrackInfoTask access$5500(Radio231936 radio) {
		radio.metadataTask = null;
		return null;
	}
	
	/**
	 * Fixed switches: the activity acts as a radio player, shows status text and keeps the cache
	 * off, so setCachingEnabled(isCacheEnabled()) always passes false.
	 */
	private static boolean isPodcastPlayer() {
		return false;
	}
	
	private static boolean isRadioPlayer() {
		return true;
	}
	
	private static boolean isStatusTextEnabled() {
		return true;
	}
	
	private static boolean isCacheEnabled() {
		return false;
	}
	
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored so that no invalid index
	 * reaches playTrack.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds the row menu only for a valid index. Each entry's item id is the row position, which
	 * onContextItemSelected reads back. The ringtone entry also needs telephony, and the other
	 * entries follow their allow flags.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		//build context menu
		if (playlist == null) return;
		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio231936_activity_title);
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
		return navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		//show the toolbar 
		return true;
	}
	
	/**
	 * Runs when the user comes back from the write-settings screen. The result code is not used:
	 * canWriteSettings is checked directly, and the stored ringtone request resumes only if both
	 * pending fields are still set. A refusal drops the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS:
			if (canWriteSettings()) {
				if ((pendingPermission != -1) && (pendingTrackIndex != -1)) {
					setRingtoneWithPermission(pendingPermission, pendingTrackIndex);
				}
			} else {
				pendingPermission = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v == null) return;
		int id = v.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service and starts it through startService, so
			// playback outlives the binding. It passes the playlist's current index, or 0 without
			// a playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
								
				startService(startIntent);
			
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, previous and next go to the service.
			// Otherwise only the local cursor moves and the list redraws, to show the new current
			// row without starting playback.
			if (isPlayingThisPlaylist()) {
				Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(previousIntent);
			} else {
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
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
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
			// Toggles between sequential and shuffled order based on getPlaylistMode, and shows a
			// toast naming the new state.
			Playlist.OrderMode currentMode = getPlaylistMode();
			if (currentMode == Playlist.OrderMode.SEQUENTIAL) {
				String toastText = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.OrderMode.SHUFFLE, toastText);
			} else {
				String toastText = getString(R.string.audio_shuffle_is_off);
				setShuffleMode(Playlist.OrderMode.SEQUENTIAL, toastText);
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
			switch (currentRepeatMode) {
			case OFF:
				String toastText = getString(R.string.repeating_current_song);
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
				break;
			case ONE_TRACK:
				toastText = getString(R.string.repeating_all_songs);
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
				break;
			case ALL_TRACKS:
				toastText = getString(R.string.repeat_is_off);
				setRepeatMode(Playlist.RepeatMode.OFF, toastText);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			boolean handled = true;
			Intent intent;
	
			switch (item.getGroupId()) {
				// Setting a sound takes two permission steps. If system settings are already
				// writable it goes on to the storage-permission step; otherwise it first asks for
				// write-settings access and keeps the request pending until onActivityResult.
				case CONTEXT_MENU_GROUP_SET_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_REQUEST_CODE_RINGTONE, id);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, id);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, id);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, id);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_SET_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(PERMISSION_REQUEST_CODE_ALARM, id);
						} else {
							requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM, id);
						}
					}
					break;
				// Shares a text/plain message built from the selected row's title, metadata and
				// shareable URI, and falls back to a listening-to message with the app name.
				case CONTEXT_MENU_GROUP_SHARE_TRACK:
					if (shareAllowed) {
						intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String nowPlaying = buildNowPlayingText(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							} else {
								int messageId = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
						} else {
							int messageId = R.string.error_no_playlist;
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					updateTrackInfo(id);
					break;
				case CONTEXT_MENU_GROUP_TRACK_PLAY:
				case CONTEXT_MENU_GROUP_TRACK_PLAY_2:
					playTrack(id);
					
					getEventName();
					getActivityTitleForAnalytics();
					
					break;
				case CONTEXT_MENU_GROUP_TRACK_PLAYPAUSE:
					if (audioService != null) {
						// Pause and stop act only when the chosen row is the current index of the
						// playlist the service holds; on any other row they do nothing.
						boolean isCurrentOrNext = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (isCurrentOrNext)  {
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_TRACK_STOP:
					if (audioService != null) {
						boolean isCurrentOrNext = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (isCurrentOrNext)  {
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Removing the current track resets playback and clears its cache progress. For
				// any other track only the cache progress is cleared, and only when the cache
				// service is present. The list redraws only when one of these changed something.
				case CONTEXT_MENU_GROUP_TRACK_REMOVE:
					if ((audioService != null) && (playlist != null)) {
						boolean removed = false;
						boolean isCurrentOrNext = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (isCurrentOrNext) {
							audioService.playerType = 3;
							audioService.setCachingEnabled(false);
							audioService.resetPlayback();
							
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUrl(id), 0);
							}
							removed = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUrl(id), 0);
								removed = true;
							}
						}
						
						//update the recycler view
						if (removed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
					break;
				case CONTEXT_MENU_GROUP_TRACK_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						// Live streams and items that are not downloadable are skipped. A bound
						// cache service downloads directly; otherwise a DOWNLOAD intent starts the
						// cache service with autoplay off.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
								return true;
							}
							
							intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
							startService(intent);
							return true;
						}
					}
					break;
				case CONTEXT_MENU_GROUP_TRACK_DELETE:
					// Delete cancels the item's download; it needs the bound cache service and has
					// no intent fallback.
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
							return true;
						}
					}
					break;
				case CONTEXT_MENU_GROUP_TRACK_DELETE_FILE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.delete(audioItem.uri);
								return true;
							}
							
							intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioItem.uri);
							startService(intent);
							return true;
						}
					}
					break;
				// Downloads the track and then plays it. A play PendingIntent is built for the
				// download step to fire. It carries the track index, the playlist id, the manager
				// prefix, an optional title and a PendingIntent that reloads the saved playlist
				// JSON. Each PendingIntent gets a fresh RequestCodes.next() code, so the system
				// does not merge it with an earlier one that has the same action and component.
				case CONTEXT_MENU_GROUP_TRACK_DOWNLOAD_AND_PLAY:
					//as above but then play song
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							String title = audioItem.title;
							Intent playIntent = new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY",
								null, this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", id);
							playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
							if (playlist != null) playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID", playlist.id);
							playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX", Radio231936_PlaylistManager.getPrefix());
							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", title);
							}
							Intent loadIntent = Radio231936_PlaylistManager.createLoadIntent(this, "Radio231936_playlist.json");
							
							PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.downloadWithOptions(audioItem.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", audioItem.uri);
									intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				default:
					handled = false;
					break;
			}
			// Every listed group counts as handled, even when its guard skipped the action; only
			// the default case falls through to the superclass.
			if (handled) return true;
		}
		return super.onContextItemSelected(item);
		}
	
	/**
	 * Inflates the radio controls into the music_controls stub, wires the transport buttons and
	 * the recycler, and restores dialog and menu state from the bundle. It then obtains a playlist
	 * in one of three ways: a direct build, a load request to the manager, or waiting for a
	 * manager that is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio231936_activity_title);
		View.OnClickListener theListener = this;
		View view = null;
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(theListener);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(theListener);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(theListener);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (themeColor == -1) {
			themeColor = AppInfo.getAppNameResId(this);
		}
		
		//restore from bundle (if present)
		boolean fetchingOrShowingDialog = false;
		// Restores the info-dialog fields and the refresh and menu flags; fetchingOrShowingDialog
		// becomes true if either the info dialog or a pending fetch was active.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			fetchingOrShowingDialog = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null) {
				fetchingOrShowingDialog = true;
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
				//update title
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			//start playing with this track index
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		playFirstPending = false;
		//load playlist			
		if (!Radio231936_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio231936_track_types, R.array.Radio231936_track_files);
			if (playlistExpandable) {
				//there are url entries
				needRefreshAction = true;
				// 86400000 ms is 24 h: a saved playlist up to a day old is reused. With a dialog
				// restored, 0 is passed instead and handed to the manager as the maximum age.
				long maxAge = (!showingTrackInfo && !fetchingOrShowingDialog) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio231936/radio_playlist_795559_260045_231936";
				builder = builder.withResources(
				this,
				R.array.Radio231936_track_files,
				R.array.Radio231936_track_titles,
				R.array.Radio231936_track_descriptions,
				R.array.Radio231936_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.orderMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();			
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already busy, so its broadcast will deliver the playlist. Only on a
			// fresh start is the expandable flag computed; the spinner starts only if the manager
			// is expanding.
			if (savedInstanceState == null) {
				//first run - is the playlist expandable?
				playlistExpandable = Playlist.isExpandable(this, 
					R.array.Radio231936_track_types, R.array.Radio231936_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio231936_PlaylistManager.isExpanding(this)) {
				//playlist manager is working and will eventually send broadcast
				startRefreshAnimation();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//Load ad (if any)
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		

		//record orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		applyThemeColor(-1);

	}
	
	/**
	 * The info dialog clears showingTrackInfo when dismissed with OK or cancelled. Cancelling the
	 * progress dialog cancels the fetch and removes the dialog, so the next showDialog builds a
	 * new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog  = null;
		android.support.v7.app.AlertDialog.Builder builder;
		switch(id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					//dialog canceled. Cancel task.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);								
					}
				}
			});
			dialog = pd;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	/**
	 * Shows the share action on the toolbar when shareMenuVisible is set and removes it otherwise.
	 * The refresh item is kept only when needRefreshAction is set; keeping a reference to it lets
	 * a deferred refresh animation start here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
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
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.showBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any running metadata fetch and drops the service reference before the superclass
	 * tears the activity down.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		
		audioService = null;
				
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		
		switch (id) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// The shuffle items set handled to false, so after the mode changes the superclass
			// still gets the item.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.OrderMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.OrderMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Repeat items count as handled only when a playlist exists; otherwise the superclass
			// gets them.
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
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			// Saves the list position first, then asks the manager to expand again; the result
			// arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
			case R.id.refresh:
				savePlaybackState();
				
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				
				break;
			// Prefers the service's now-playing text, unless it is empty or equal to the no_track
			// string, and adds the item URI when it may be shared. For example, title X and URI u
			// give listening_to(X) + " u". Without a track it uses the playlist's current item,
			// and with nothing at all the app name.
			case R.id.share:
				String nowPlaying = "";
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasShareableUri()) {
						if (nowPlaying.length() > 0) nowPlaying =  nowPlaying + " ";
						nowPlaying += audioItem.uri;
					}
				} else
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				
				startActivity(intent);
	
				break;
			case R.id.goto_current_track:						
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				handled = false;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			return handled;
		}
		else return true;
	}
	
	/**
	 * Saves the first visible row and the playback state each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}
	
	/**
	 * Fills the info dialog from the trackInfo* fields. Each optional section (artist, album,
	 * year, stream info, description) shows its heading, divider and text only when the value is
	 * non-empty, and is gone otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView tv;
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (!showingTrackInfo) return;
				if (trackInfoView == null) return;
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				//artist
				View divider = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) divider.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				//album
				divider = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) divider.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				//year
				divider = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) divider.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				//shoutcast
				divider = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (divider != null) divider.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				//description
				divider = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (divider != null) divider.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The restore of the scroll offset is posted, so it runs after the new
						// text has been laid out and the scroll range exists.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0,  trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (divider != null) divider.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				break;
			// Starts the fetch for pendingItem. A live stream with a new URL uses
			// ShoutcastInfoTask; a live stream whose URL matches lastBadHtml shows at once without
			// metadata. Assets use AssetInfoTask and everything else uses StreamInfoTask. The
			// receiver closures handle the results.
			case DIALOG_GETTING_TRACK_INFO:
				//start getting track info for pendingItem
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						//radio stream
						if (isNewHtml(item.uri)) {
							pendingItem = item;
							Radio231936Closure15 receiver = new Radio231936Closure15(this, item);
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(receiver);
							metadataTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						} else {
							//this stream failed before, show the info without metadata
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingItem = item;
						Radio231936Closure16 receiver = new Radio231936Closure16(this, item);
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(receiver);
							metadataTask = assetTask;
							try {
								String fileName = item.uri;
								String path = playlist.folder;
								// Assets sit under the playlist folder when it has one. For
								// example, folder a and uri b.mp3 open a/b.mp3, while an empty
								// folder opens b.mp3 from the assets root.
								if ((path == null) || "".equals(path)) {
									//in root of assets folder
								} else {
									fileName = path + "/" + fileName;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException ioe) {
								ioe.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Radio231936Closure17(this, item));
								}
							}
						} else {
							StreamInfoTask streamTask = new StreamInfoTask(receiver);
							metadataTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}							
					}
				} else {
					// With no item to fetch, a posted closure handles the empty case instead of
					// starting a task.
					if (handler != null) {
						handler.post(new Radio231936Closure18(this));
					}
				}
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * The request code is the PERMISSION_REQUEST_CODE_* value, which maps back to the ringtone,
	 * notification or alarm type. Whatever the result, including other codes sent to the
	 * superclass, both pending fields are cleared afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, 
			int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_CODE_RINGTONE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				//reinitiate operation
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_CODE_NOTIFICATION:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_CODE_ALARM:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermission = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * On return to an expandable playlist, an EXPANDED status triggers a fresh expansion and a
	 * SAVED status reloads the file with the one-day age limit; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			//ensure playlist has been expanded
			AdManager.resume();
			PlaylistStatus status = Radio231936_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else
			if (status == PlaylistStatus.SAVED) {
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * The dialog's live scroll offset is read only while it is showing. The info fields are saved
	 * every time, so onCreate can rebuild the dialog text or resume a fetch.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		View scrollView;
		if (showingTrackInfo && (trackInfoView != null)) {
			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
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
	
	/**
	 * Re-reads the player type preference, binds the audio service once, and registers the three
	 * local receivers. The null checks keep a receiver from being registered twice; onStop
	 * unregisters them and sets them back to null.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarted) {
			//start audio service if not running
			serviceStarted = true;
			Intent intent = new Intent("net.mivorio.dev260045.app795559.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			//register broadcast receiver for events from audio service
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
			//register broadcast receiver for events from SetRingtoneService
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			//register broadcast receiver for events from Radio231936_PlaylistManager
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app795559.Radio231936.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231936.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231936.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, and unregisters every receiver. Clearing trackTitleView and seekBar
	 * makes the next update look the views up again and reapply the title.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio231936_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarted = false;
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
		
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	/**
	 * Paints the controls panel with the toolbar swatch colour when one is given, and always
	 * reapplies the text colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int panelColor, int textColor) {
		//color scheme refresh
		if (panelColor != -1) {
			this.toolbarColor = panelColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * A colour of -1 means the text colour comes from the toolbar theme attribute; any other value
	 * is used as it is. The play, pause and stop icons and the title and time text are all drawn
	 * in that colour.
	 */
	private void applyThemeColor(int color) {
		//update theme tint color
		if (color == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				//update themeTextColor
				Context swatch = ThemeUtils.getThemedContext(this, theme);
				themeTextColor = ThemeUtils.getTextColor(swatch);
			}
		} else {
			themeTextColor = color;
		}
		themeTintColor = themeTextColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			//update themeTintColor
			Context backgroundColor = ThemeUtils.getThemedContext(this, theme);
			themeTintColor = ThemeUtils.getTintColor(backgroundColor, themeTextColor);
		}
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(themeTextColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(themeTextColor);
			
		}
		image = (ImageView)findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Builds a share line. Present metadata goes in brackets after the title, for example Song
	 * (Artist, Album, 1999) or Song (1999), followed by a space and the URI when it may be shared.
	 * An item without a title falls back to its URI. Every result, even an empty message, is
	 * wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String message = "";
		if (audioItem != null) {
			String displayTitle = audioItem.title;
			if ((displayTitle != null) && (displayTitle.length() > 0)) {
				//look for artist, album and year
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					displayTitle = displayTitle + " (";
					if (hasArtist) {
						displayTitle = displayTitle + artist;
						if (hasAlbum) {
							displayTitle = displayTitle + ", " + album;
						}
						if (hasYear) {
							displayTitle = displayTitle + ", " + year;
						}
					} else if (hasAlbum) {
						displayTitle = displayTitle  + album;
						if (hasYear) {
							displayTitle = displayTitle + ", " + year;
						}
					} else {
						displayTitle = displayTitle + year;
					}
					displayTitle = displayTitle + ")";
				}
				String stream = "";
				if (audioItem.hasShareableUri()) {
					if (displayTitle.length() > 0) {
						stream += " ";
					}
					stream += audioItem.uri;
					displayTitle += stream;
				}
				message = displayTitle;
			} else {
				String stream = audioItem.uri;
				if ((stream != null) && (stream.length() > 0)) {
					message = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}
	
	/**
	 * From API 23 (M) writing system settings needs a separate user grant, checked with
	 * Settings.System.canWrite; older releases need no such grant.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return (Settings.System.canWrite(this));
		}
		return true;
	}
	
	/**
	 * Only a phone type of NONE counts as no telephony; a missing TelephonyManager is treated as
	 * having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int type = manager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Asks the manager service to load the saved playlist JSON if it is no older than
	 * maxAgeMillis. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231936.PlaylistManager.action.LOAD",
			null, this, Radio231936_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231936_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * separate cancel listener covers back-button dismissal.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Creates the adapter the first time, then scrolls to the saved listIndex (0 by default). With
	 * the service present it starts a waiting track when the service is stopped, or paused on a
	 * different playlist; && binds tighter than ||, so a paused service on this same playlist is
	 * left alone.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
			this,this, 
			this, playlist,
			R.layout.audio_list_row_radio231936));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		//scroll to last position, or top of list if there is no last position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean shouldStartPlaying = audioService.isStopped() ||
				audioService.isPaused() && !isCurrentPlaylist;
				
				if (shouldStartPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playFirstPending) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean shouldStartPlaying = audioService.isStopped() ||
				audioService.isPaused() && !isCurrentPlaylist;
				if (shouldStartPlaying) {
					//start playing at first track
					playTrack(0);
				}
			} else {
				// With no play request waiting, it returns here so that playFirstPending stays
				// untouched.
				return;
			}
			playFirstPending = false;
		}
	}
	
	/**
	 * Holds the running cache sync task; onStop cancels it and sets it back to null.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * the service's playback state. It returns true when it changed a record, and onPostExecute
	 * then redraws the list. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio231936 activity;
		
		@Override
		protected void onCancelled() {
			
		}
		
		@Override
		protected Object doInBackground(Object[] arg0) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				boolean external = FileUtils.isExternalStorageAvailable();
				boolean mounted = FileUtils.isExternalStorageWritable();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = 
					isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String streamUri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.cacheService.isTracked(streamUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(streamUri);
							// An item flagged as cached whose file is gone, or whose external
							// storage is unavailable, loses the flag.
							if (cacheItem.cached) {
								boolean fileOk = external && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!fileOk) {
									activity.cacheService.setItemFlag(streamUri, false);
									changed = true;
								}
							} else
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								//if file deleted, mark item cache state as NONE
								boolean fileOk = external && activity.isCachedFileAvailable(cacheItem.fileName);
								if (fileOk) {
									activity.cacheService.setItemFlag(streamUri, true);								
								} else {
									activity.cacheService.setItemState(streamUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads restart only when external storage is writable, and
							// never for live streams.
							if (mounted && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else
							if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								if (!isCurrentPlaylist || !isCurrentItem) {
									//items that are playing must be the current item in the current playlist
									activity.cacheService.setItemState(streamUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						//the currently playing item should be marked as playing, streaming or paused
						if (isCurrentPlaylist && isCurrentItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemState(streamUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemState(streamUri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else 
							if (activity.audioService.isPaused()) {
								activity.cacheService.setItemState(streamUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; playback states are left as they
					// are.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String streamUri = item.uri;
						if (activity.cacheService.isTracked(streamUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(streamUri);
							if (cacheItem.cached) {
								boolean fileOk = external && activity.isCachedFileAvailable(cacheItem.fileName);
								if (!fileOk) {
									activity.cacheService.setItemFlag(streamUri, false);
									changed = true;
								}
							} else
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								//if file deleted, mark item cache state as NONE
								boolean fileOk = external && activity.isCachedFileAvailable(cacheItem.fileName);
								if (fileOk) {
									activity.cacheService.setItemFlag(streamUri, true);							
								} else {
									activity.cacheService.setItemState(streamUri, CacheItem.CacheState.NONE);							
								}
								changed = true;
							}
						}
					}
				}
			} else
			if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task skips the redraw, because onStop may already have torn the screen
			// down.
			if (isCancelled()) return;
			if ((Boolean)result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * True only for a non-empty file name whose path, as resolved by the cache service, exists.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
	/**
	 * Hands the manager a playlist built with this screen's folder and modes, plus the resource
	 * array ids for files, titles, descriptions and types, and asks it to save after expanding.
	 * The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231936.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio231936_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio231936/radio_playlist_795559_260045_231936";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.orderMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Playlist playlist = expander.build();
		Radio231936_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(
			"net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231936_track_files);
		intent.putExtra(
			"net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231936_track_titles);
		intent.putExtra(
			"net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231936_track_descriptions);
		intent.putExtra(
			"net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231936_track_types);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME",
				"Radio231936_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		//start animation
		startRefreshAnimation();
	}
	
	private AudioServiceReceiver audioReceiver;
	
	/**
	 * Mirrors service events in the controls. Broadcasts are ignored unless the service holds this
	 * playlist, so another screen's playback never changes these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			//if anything else is playing, ignore broadcasts from audio service
			if (!isPlayingThisPlaylist()) return;
			if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(action)) {	
				String updatedState = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws for any other text.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(updatedState);
				switch (playbackState) {
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop the title is blanked, but an existing no_track message is kept.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					isPodcastPlayer();
					isRadioPlayer();
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// After any state change the list redraws, so each row's playing or paused look
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else
			if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				} else {
					isRadioPlayer();
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormat.format(seekPosition));	
				}
			} else
			if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isStatusTextEnabled();
				// The local statusText hides the field, and the field is reached as
				// Radio231936.this.statusText. Empty text becomes no_track. When the service is
				// stopped and the field holds something other than no_track, the new text is
				// replaced with an empty title.
				String statusText = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
				if((statusText == null) || (statusText.length() == 0)) {
					statusText = getString(R.string.no_track);
				} else
				if ((audioService != null) && 
				(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
					if ((Radio231936.this.statusText != null) && !Radio231936.this.statusText.equals(
					getString(R.string.no_track))) {
						statusText = "";
					}
				}
				setTrackTitle(statusText);
			} else
			if (!"net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app795559.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}

		}
	}
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app795559.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Applies playlists that the manager has loaded or expanded, falls back to expansion when
	 * nothing was loaded, and stops the spinner when expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean restartPlayback = false;
			if ("net.mivorio.dev260045.app795559.Radio231936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				//check if playerstate should be restored (if service has no playlist)
				restartPlayback = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				//refresh the UI
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.OrderMode orderMode = getPlaylistMode();
				// The loaded list always gets repeat OFF and the current order mode. It is synced
				// into the service, shown, and saved again through the manager.
				Playlist newPlaylist = Radio231936_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) { 
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.orderMode = orderMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					
					savePlaylist();
					
					if (restartPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isPodcastPlayer();
					isRadioPlayer();
					updatePlaybackUi();
					
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
					isCacheEnabled();
				}
			} else
			if ("net.mivorio.dev260045.app795559.Radio231936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else
			if ("net.mivorio.dev260045.app795559.Radio231936.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				//check if playerstate should be restored (if service has no playlist)
				restartPlayback = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				//refresh the UI
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.OrderMode orderMode = getPlaylistMode();
				Playlist newPlaylist = Radio231936_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.orderMode = orderMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (restartPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
			
				//stop animation
				stopRefreshAnimation();
			} else
			if (!"net.mivorio.dev260045.app795559.Radio231936.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app795559.Radio231936.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of SAVED and ERROR, only ERROR is handled, and only the ERROR_EXPANDING status
				// stops the spinner.
				String playlistStatus = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					switch (PlaylistStatus.valueOf(playlistStatus)) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}
	
	/**
	 * Installs newPlaylist in the service while keeping the track that is playing. If the
	 * service's list differs from the field playlist but equals the new one, the service index is
	 * kept when it still points at the playing item. Otherwise the playing item is looked up in
	 * the new list by item, then by URI. For example, a service at index 2 whose item now sits at
	 * 4 gets index 4. A service list that equals neither returns early, and nothing is installed.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.matches((Object)playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					//find the playing item in the new playlist
					int currentTrackIndex = serviceList.getCurrentIndex();
					if ((currentTrackIndex == -1) || !AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							currentTrackIndex = newPlaylist.indexOf(playingItem);
							if (currentTrackIndex == -1) {
								//no match, search by uri
								currentTrackIndex = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) newPlaylist.setCurrentIndex(currentTrackIndex);
				}
				// The new list takes over the service's playback state, so the rows show the right
				// playing or paused look.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * The manager's current playlist is set before the SAVE request starts, so the manager saves
	 * this list.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231936.PlaylistManager.action.SAVE",
			null, this, Radio231936_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231936_playlist.json");
		Radio231936_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private LocalBroadcastManager broadcastManager;
	
	private Playlist.OrderMode getPlaylistMode() {
		Playlist.OrderMode mode = Playlist.OrderMode.SEQUENTIAL;
		if (mode != null) return mode;
		if (playlist != null) {
			return playlist.orderMode;
		} else
		if (audioService != null) {
			return audioService.getOrderMode();
		} else {
			return Playlist.OrderMode.SEQUENTIAL;
		}
	}
	
	/**
	 * Private preferences file where the shuffle and repeat modes are stored, under PLAYLIST_MODE
	 * and REPEAT_MODE.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app795559.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Needs mounted external storage and a valid index. Live streams are refused, and so are
	 * ringtones on devices without telephony, each with a toast. Otherwise SetRingtoneService gets
	 * the item, the playlist folder and the RingtoneManager type.
	 */
	private void startSetRingtone(int trackIndex, int audioType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {	
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(audioType));
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					} else
					if (!hasTelephony() && (audioType == RingtoneManager.TYPE_RINGTONE)) {
						int resId = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", audioType);
					startService(intent);
				} else {
					int messageId = R.string.error_could_not_get_selected_item;
					Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				}
			} else {
				int messageId = R.string.error_no_playlist;
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(audioType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Stores the first fully visible row as listIndex, with NO_POSITION stored as 0, for
	 * refreshPlaylistView to scroll back to. The player state name and current index are stored
	 * too; nothing is written without a layout manager.
	 */
	private void savePlaybackState() {
		int firstItem = 0;
		if (layoutManager != null) {
			firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItem == RecyclerView.NO_POSITION) firstItem = 0;
			//save list state using activity preferences
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstItem);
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
	 * Looks up the time view lazily, because onStop and the first use of this method may happen
	 * before or after the view is known.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView!= null) currentTimeView.setText(text);
	}
	
	private void resetProgress() {
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	private void startBlinking() {
		if (blinker != null) blinker.start();
	}
	
	/**
	 * Makes the time view visible again after stopping, because the blinker may have stopped on an
	 * invisible tick; with no view known, nothing happens.
	 */
	private void stopBlinking() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before the options menu exists the request is only remembered, and onCreateOptionsMenu
	 * starts the animation once refreshMenuItem is set.
	 */
	private void startRefreshAnimation() {
		startProgressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Sets the order mode on both the activity's and the service's playlist, and persists it as
	 * PLAYLIST_MODE. The local playlist variable hides the field for the service copy.
	 */
	private void setShuffleMode(Playlist.OrderMode mode, String toastText) {
		if ((playlist != null)) {
			playlist.orderMode = mode;
		}
		Playlist playlist = null;
		if (audioService != null) playlist = audioService.getPlaylist();
		if (playlist != null) playlist.orderMode = mode;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}
	
	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int audioType) {
		int resId = 0;
		switch (audioType) {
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
			throw new IllegalArgumentException("Invalid type: " + audioType);
		}
		return getString(resId);
	}
	
	/**
	 * Acts only while the service holds this playlist. The title is reapplied only when
	 * trackTitleView has been cleared, as onStop and playTrack do. The time shows 0:00 when there
	 * is no position or no track, and polling starts once while playing.
	 */
	private void updatePlaybackUi() {
		if (audioService == null) return;
		if (isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				//update track title (if not already set)
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				//update time/progress bar
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					String time = TimeFormat.format(seekPosition);
					setCurrentTimeText(time);
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (currentTimeView != null) currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Shows pause instead of play only while this playlist is playing; the stop button is left as
	 * it is.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean useStop = playing && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (useStop) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (useStop) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
		}
		}
	}
	
	/**
	 * Returns radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	
	/**
	 * Records the item and shows the progress dialog. The fetch itself starts in onPrepareDialog,
	 * so it also restarts when a recreated activity shows that dialog again.
	 */
	private void updateTrackInfo(final int position) {
		if (playlist == null) return;
		final AudioItem item = playlist.getItem(position);
		if (item == null) return;
		
		item.type.isLiveStream();
		pendingItem = item;
		showDialog(DIALOG_GETTING_TRACK_INFO);
	}
	
	/**
	 * Clears the fetch state at once, then on the main thread closes the progress dialog and fills
	 * the dialog fields. Stream metadata that differs from the shared TrackInfo2.empty() instance,
	 * compared by reference, adds the song title and online, listener and bitrate lines. Artist,
	 * album and year are blanked and the scroll offset resets to 0.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingItem = null;
		metadataTask = null;

		if (handler != null) { 
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					if ((info != null) && (info != TrackInfo2.empty())) {
						String trackTitle;
						String LINE_SEPARATOR = System.getProperty("line.separator");
						trackTitle = item.title;
						if (info.getSongTitle().length() > 0) {
							trackTitle += LINE_SEPARATOR + LINE_SEPARATOR +
							info.getSongTitle();
						}
						trackInfoTitle = trackTitle;
						trackTitle = getString(info.online != 0 ? 
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + LINE_SEPARATOR;
						trackTitle += getString
						(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + LINE_SEPARATOR;
						trackTitle += getString
						(R.string.metadata_peak_listeners, info.peakListeners) + LINE_SEPARATOR;
						trackTitle += getString
						(R.string.metadata_max_listeners, info.maxListeners) + LINE_SEPARATOR;
						trackTitle += getString
						(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = trackTitle;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * A null URL counts as not new; any other URL is new unless it equals lastBadHtml.
	 */
	private boolean isNewHtml(String url) {
		if (url == null) return false;
		return !url.equals(lastBadHtml);
	}
	
	
	
	/**
	 * Reuses one Toast, so a quick second message replaces the first instead of queuing behind it.
	 */
	private void showToast(String message) {
		if ((message == null) || (message.length() == 0)) return;
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); 
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
	
	/**
	 * Stores the request, then shows the rationale. OK opens the system screen that lets this
	 * package write settings, and the result returns to onActivityResult under code 50. Cancel,
	 * back or any other button drops the request.
	 */
	private void requestWriteSettingsPermission(int permission, int trackIndex) {
		pendingPermission = permission;
		pendingTrackIndex = trackIndex;
		String rationale = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					Uri uri = Uri.parse("package:net.mivorio.dev260045.app795559");
					settingsIntent.setData(uri);
					startActivityForResult(settingsIntent, PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermission = -1;
					pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermission = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(rationale, clickListener, cancelListener);
	}
	
	/**
	 * Second permission step: checks WRITE_EXTERNAL_STORAGE. If it is missing, the permission is
	 * requested, after a rationale when the platform asks for one, with the sound-type code as
	 * request code, and onRequestPermissionsResult carries on. If granted, the matching sound type
	 * is set and the request is cleared.
	 */
	private void setRingtoneWithPermission(int permission, int trackIndex) {
		final String PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
		pendingPermission = permission;
		pendingTrackIndex = trackIndex;
		int permissionTest = ContextCompat.checkSelfPermission(this, PERMISSION);
		if (permissionTest != PackageManager.PERMISSION_GRANTED) {
			//request permission
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION);
			if (showRationale) {
				String rationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingPermission is read when OK is tapped, so it must still hold
							// the sound-type code that was stored above.
							ActivityCompat.requestPermissions(Radio231936.this, new String[]{PERMISSION}, pendingPermission);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermission = -1;
							pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermission = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(rationale, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{PERMISSION}, permission);
			}
			return;
		}
		switch (permission) {
		case PERMISSION_REQUEST_CODE_RINGTONE:
			startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case PERMISSION_REQUEST_CODE_NOTIFICATION:
			startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case PERMISSION_REQUEST_CODE_ALARM:
			startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingPermission = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Applies the mode to the service and the local playlist, persists it as REPEAT_MODE, and
	 * shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if ((audioService != null)) {
			audioService.setRepeatMode(mode);
		}
		if ((playlist != null)) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}
	
	/**
	 * statusText keeps the latest title, so onSaveInstanceState can store it and onCreate can
	 * restore it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) trackTitleView= (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}
	
	/**
	 * Moves the local cursor and reads the item through the adapter, so playback needs an adapter.
	 * With a service present it installs this playlist, turns caching off and sends the play
	 * action for the index. Clearing trackTitleView makes updatePlaybackUi reapply the title. When
	 * the service is not yet bound, the same intent is bound and the connection callback updates
	 * the UI later.
	 */
	private void playTrack(int index) {
		//update playlist
		if ((playlist != null)) {
			playlist.setCurrentIndex(index);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) audioItem = (AudioItem)adapter.getItem(index);
		if ((audioItem != null) && (audioService != null)) {
			//update audio service and start playing the requested track
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setCachingEnabled(false);
			Intent intent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", index);
			startService(intent);
	
			trackTitleView = null;

			if (!serviceBound) {
				//service hasn't connected yet
				serviceStarted = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
	
	/**
	 * True only when a service is connected and holds a playlist equal to this one, as judged by
	 * isSameAs; many methods use it to decide between service and local handling.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}
	
}
