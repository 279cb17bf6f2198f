/*
 * Runs the screen for one fixed radio playlist. The screen shows the list in a RecyclerView,
 * drives a bound AudioService through start intents, and updates its play controls from the
 * service's local broadcasts. The playlist is either built at once from resource arrays or loaded,
 * expanded and saved by Radio231873_PlaylistManager. That manager hands playlists over through its
 * static current-playlist slot and reports back through PlaylistManagerReceiver. onStart binds the
 * audio service and registers three receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Setting a track as a ringtone goes through the write-settings and storage
 * permission steps, and the pending fields carry the user's choice across them. Track info uses a
 * progress dialog and an info dialog whose text fields survive instance-state saves.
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

public class Radio231873 extends MivorioActivity implements View.OnClickListener,
PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen for the
	 * "material" key can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Taken from the binder in audioConnection and cleared only in onDestroy; nearly every caller
	 * null-checks it because it is null until the first bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound and audioCacheService are set by cacheConnection. While the service is null, the
	 * download and delete actions fall back to start intents aimed at AudioCacheService.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so a cache sweep never outlives the visible screen.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is saved from the live scroll view in
	 * onSaveInstanceState and restored after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog (id 2). They are written by showTrackInfo, read by
	 * onPrepareDialog and carried across recreation through the saved bundle.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
	trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3. A non-null value after restore makes onCreate
	 * treat the info flow as still pending, and onPrepareDialog reads it to choose a fetch task.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch task; cancelled by the progress dialog's cancel listener and by onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with a live stream's uri by differsFromLastHtml; when they are equal, dialog 3
	 * shows empty stream info without starting a fetch. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays call for expansion. Only then are the manager's load, save and
	 * expand paths used; otherwise onCreate builds the list directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to start track 0 once both the playlist and the service exist; cleared after its
	 * first use.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, kept only while needRefreshAction is set, so the spinner methods can
	 * expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
	 * it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheConnectionHolder cacheTracker;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The value -1 means unset; onCreate fills it from AppInfo.getAppNameResId, and the share code
	 * passes it to AppInfo.getAppName for the fallback text.
	 */
	int accentColor = -1;
	/**
	 * Context-menu sound type (1, 2 or 3) waiting on a permission step, or -1. Every exit path of
	 * that flow resets both pending fields to -1.
	 */
	private int pendingSoundType = -1;
	/**
	 * Playlist position waiting on the same permission flow, or -1; onActivityResult resumes only
	 * when both pending fields are set.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences each time the screen starts.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused so that rapid messages replace the text in place rather than queuing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * Foreground color last applied to the controls by applyThemeColors; it keeps its earlier
	 * value when no toolbar theme resolves.
	 */
	private int currentColor = -536870913;
	/**
	 * Derived from currentColor by ThemeUtils.getTintColor whenever a toolbar theme resolves.
	 */
	private int tintedColor = -536870913;
	/**
	 * serviceBound is true once audioConnection has connected. serviceBinding blocks a second
	 * bindService call while a bind is still pending; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both adding and handling the context-menu entries; the starting values
	 * enable only the share entries.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	// Called by the track info callbacks that live in their own files.
	static void access$3100(Radio231873 radio, AudioItem item, TrackInfo2 info) {
		radio.showTrackInfo(item, info);
	}

	/**
	 * Clears the saved dialog scroll offset for the callbacks and returns the new value, zero.
	 */
	static int access$5000(Radio231873 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * Lets a callback drop the pending item so a later instance-state save no longer marks the
	 * info fetch as in progress.
	 */
	static AudioItem access$5300(Radio231873 radio) {
		radio.pendingItem = null;
		return null;
	}

	/**
	 * Lets a callback drop the finished task so onDestroy and the dialog's cancel listener have
	 * nothing to cancel.
	 */
	static TrackInfoTask access$5500(Radio231873 radio) {
		radio.infoTask = null;
		return null;
	}

	/**
	 * Builds share text formatted through R.string.listening_to. A title gets any non-empty
	 * artist, album and year in parentheses, and the uri is appended only when the item has a
	 * shareable uri. For example, title "Song", artist "A", no album and year "1999" gives "Song
	 * (A, 1999)". With no title the bare uri is used, and a null item formats an empty text.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details are joined with ", " in the fixed order artist, album, year, so any
				// present subset stays comma-separated with no leading comma.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, text);
	}

	/**
	 * Stores the choice first so the dialog buttons, permission result and settings result can
	 * find it. Without storage permission it shows a rationale or asks directly, using the menu
	 * type as the request code, which onRequestPermissionsResult maps back. With permission it
	 * starts the service at once, mapping menu types 1, 2, 3 to ringtone types 1, 2, 4.
	 */
	private void requestSoundPermission(final int type, final int selectedIndex) {
		this.pendingSoundType = type;
		this.pendingTrackIndex = selectedIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							// Case -1 is the positive button, so the permission request goes out
							// with the stored menu type as its request code.
							case -1: {
								ActivityCompat.requestPermissions(Radio231873.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio231873.this.pendingSoundType);
								break;
							}
							// Case -2 (the negative button) and any other button drop the pending
							// choice, so a later result cannot act on it.
							case -2: {
								Radio231873.this.pendingSoundType = -1;
								Radio231873.this.pendingTrackIndex = -1;
								break;
							}
							default: {
								Radio231873.this.pendingSoundType = -1;
								Radio231873.this.pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener(){

					public final void onCancel(DialogInterface dialogInterface) {
						Radio231873.this.pendingSoundType = -1;
						Radio231873.this.pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// The service type differs from the menu type only for alarms: menu 3 becomes 4, which
			// getSoundTypeName also expects.
			int n;
			switch (type) {
				case 1: {
					n = 1;
					this.startSetRingtoneService(selectedIndex, n);
					break;
				}
				case 2: {
					n = 2;
					this.startSetRingtoneService(selectedIndex, n);
					break;
				}
				case 3: {
					n = 4;
					this.startSetRingtoneService(selectedIndex, n);
					break;
				}
			}
			// The service has been started synchronously here, so nothing remains pending.
			this.pendingSoundType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, with a maximum age in
	 * milliseconds; onCreate and onRestart pass one day (86400000). The outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long l) {
		Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231873.PlaylistManager.action.LOAD", null, this, Radio231873_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231873_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
		this.startService(intent);
	}

	private void showPermissionRationale(String string, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the button code; dismissing
		// by back or outside touch goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(string).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Called from the fetch callbacks. It clears the task and pending item at once so a save made
	 * after this point does not restart the fetch. The UI work is posted to the main-thread
	 * handler because dialogs and fields must be touched there.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable(){

				@Override
				public final void run() {
					// Removes the progress dialog (id 3) before the info dialog appears.
					Radio231873.this.removeDialog(3);
					String string2 = "";
					// The shared empty TrackInfo2 instance means no stream data, so only the item
					// title is shown.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String string3 = System.getProperty("line.separator");
						// When the stream reports a song title it goes below the item title after
						// a blank line, for example "Radio X", two separators, then "Song".
						Radio231873.this.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + string3 + string3 + trackInfo.getSongTitle() : audioItem.title;
						// Status, listeners, peak, maximum and bitrate become one block joined by
						// the platform line separator and stored in trackInfoShoutcast.
						string2 = Radio231873.this.getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + string3 + Radio231873.this.getString(R.string.metadata_current_listeners, new Object[]{trackInfo.currentListeners, trackInfo.uniqueListeners}) + string3 + Radio231873.this.getString(R.string.metadata_peak_listeners, new Object[]{trackInfo.peakListeners}) + string3 + Radio231873.this.getString(R.string.metadata_max_listeners, new Object[]{trackInfo.maxListeners}) + string3 + Radio231873.this.getString(R.string.metadata_bitrate, new Object[]{trackInfo.bitrate});
					} else {
						Radio231873.this.trackInfoTitle = audioItem.title;
					}
					Radio231873.this.trackInfoShoutcast = string2;
					// Artist, album and year are emptied so onPrepareDialog hides those sections
					// for stream info.
					Radio231873.this.trackInfoArtist = "";
					Radio231873.this.trackInfoAlbum = "";
					Radio231873.this.trackInfoYear = "";
					Radio231873.this.trackInfoDescription = audioItem.description;
					Radio231873.this.trackInfoScrollY = 0;
					Radio231873.this.showingTrackInfo = true;
					// showDialog(2) reaches onPrepareDialog, which copies the fields above into
					// the view, so the fields must be set before this call.
					Radio231873.this.showDialog(2);
					Radio231873.this.differsFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Applies the order to the activity's playlist and to the service's playlist, which may be a
	 * different object. It then stores the mode name under PLAYLIST_MODE in the player
	 * preferences. A toast appears only for a non-empty message; options-menu callers pass null.
	 */
	private void setShuffleMode(Playlist.OrderMode orderMode, String message) {
		if (this.playlist != null) {
			this.playlist.orderMode = orderMode;
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.orderMode = orderMode;
		}
		SharedPreferences sharedPreferences = this.getPlayerPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", orderMode.name());
				// commit writes synchronously, so the mode is stored before any later read in this
				// method's callers.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Same steps as setShuffleMode, but the service receives the mode through its own setter and
	 * the stored key is REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences = this.getPlayerPrefs();
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Shows pause when the flag is true and the service holds this playlist; otherwise play.
	 * Playback of another playlist therefore leaves play visible. Buttons are looked up lazily,
	 * and 8 and 0 are GONE and VISIBLE.
	 */
	private void updatePlayPauseButtons(boolean bl) {
		boolean playing = bl && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(8);
			} else {
				this.playButton.setVisibility(0);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(0);
			} else {
				this.pauseButton.setVisibility(8);
			}
		}
	}

	/**
	 * True only for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean differsFromLastHtml(String string) {
		return string != null && !string.equals(this.lastBadHtml);
	}

	/**
	 * False whenever the cache service is not bound or the name is empty; otherwise the name is
	 * resolved to a path by the cache service and checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its current track. If the
	 * service's list neither matches the old activity list nor is the same list as the new one,
	 * the method returns and the service keeps its list. Otherwise the current index is carried
	 * over and the playback state is copied. A service with no playlist gets the new one directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service still holds the activity's previous list, the index remapping
				// is skipped.
				if (!servicePlaylist.matches((Object)this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only if its item is the service's current
					// item. Otherwise the current item is searched by identity and then by uri.
					// For example, an index of 4 pointing at another item leads to a search, and a
					// miss gives -1, which isValidIndex rejects so the new list keeps its index.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when the index was left alone, so row
				// highlighting follows the service.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Stores the choice and explains the need for the write-settings permission. On the positive
	 * button it opens the system screen for this package with request code 50, which
	 * onActivityResult checks before continuing to the storage step.
	 */
	private void requestWriteSettingsPermission(final int n, final int n2) {
		this.pendingSoundType = n;
		this.pendingTrackIndex = n2;
		this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case -1: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app795559"));
						Radio231873.this.startActivityForResult(intent, 50);
						break;
					}
					case -2: {
						Radio231873.this.pendingSoundType = -1;
						Radio231873.this.pendingTrackIndex = -1;
						break;
					}
					default: {
						Radio231873.this.pendingSoundType = -1;
						Radio231873.this.pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener(){

			public final void onCancel(DialogInterface dialogInterface) {
				Radio231873.this.pendingSoundType = -1;
				Radio231873.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Empty text is ignored. The single Toast is created once with an empty text and short
	 * duration (0), then retexted and reshown.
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
	 * An argument of -1 means take the text color of the toolbar theme; if that attribute does not
	 * resolve, currentColor keeps its previous value. The tint color is recomputed from
	 * currentColor. The color is then applied with SRC_IN to the play, pause and stop icons and as
	 * the text color of the title and time views.
	 */
	private void applyThemeColors(int n) {
		if (n == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				n = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				this.currentColor = n;
			}
		} else {
			this.currentColor = n;
		}
		this.tintedColor = this.currentColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.tintedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), this.currentColor);
		}
		ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
		}
		if ((imageView = (ImageView)this.findViewById(R.id.pause)) != null) {
			imageView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.currentColor);
		}
		if ((textView = (TextView)this.findViewById(R.id.time_current)) != null) {
			textView.setTextColor(this.currentColor);
		}
		if ((imageView = (ImageView)this.findViewById(R.id.stop)) != null) {
			imageView.setColorFilter(this.currentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The first argument is a playlist position and the second a ringtone type of 1, 2 or 4.
	 * External storage must be mounted, the playlist and item must exist, and the item must not be
	 * a live stream; each failure shows a long toast. Success starts SetRingtoneService with the
	 * item, folder and type.
	 */
	private void startSetRingtoneService(int n, int n2) {
		String string;
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem = null;
				if (this.playlist.isValidIndex(n)) {
					audioItem = this.playlist.getItem(n);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(n2)}), 1).show();
					} else if (this.hasPhoneService() || n2 != 1) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_TYPE", n2);
						this.startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else {
			string = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(n2)});
			Toast.makeText(this, string, 1).show();
		}
	}

	private void setTimeText(String string) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(string);
		}
	}

	/**
	 * The text is also kept in statusText so it is saved across recreation and compared against
	 * the no_track string by the receiver.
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
	 * Moves the cursor and reads the item through the adapter. With an item and a service, it
	 * gives the service this playlist with caching off and starts it with the play action and
	 * index, so playback does not depend on the binding. Clearing trackTitleView makes
	 * syncPlaybackUi fetch the new now-playing text. An unbound service is bound here, and
	 * onServiceConnected then refreshes the UI.
	 */
	private void playTrack(int n) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(n);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(n) : null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setCachingEnabled(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", n);
			this.startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.audioConnection, 1);
			} else {
				this.syncPlaybackUi();
			}
		}
	}

	/**
	 * Accepts only ringtone types 1, 2 and 4 and throws IllegalArgumentException for anything
	 * else, so callers must pass the mapped type, not the menu group.
	 */
	private String getSoundTypeName(int n) {
		int n2;
		switch (n) {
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
			default: {
				throw new IllegalArgumentException("Invalid type: " + n);
			}
		}
		return this.getString(n2);
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes an empty playlist with the folder, order, repeat and id in the manager's static
	 * slot before sending EXPAND. The intent carries the four resource arrays and asks for a save
	 * afterwards. The spinner runs until a PLAYLIST_EXPANDED or ERROR broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231873.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio231873_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Radio231873/radio_playlist_795559_260045_231873";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.orderMode = this.getShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = this.getClass().getName();
		Radio231873_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID", R.array.Radio231873_track_files);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio231873_track_titles);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio231873_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio231873_track_types);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231873_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call, with this activity as click and context-menu
	 * listener, and later only swaps its playlist. It scrolls to the listIndex stored by
	 * savePlaybackState. With both playlist and service present, it then runs any pending
	 * auto-play.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio231873));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences sharedPreferences = this.getPreferences(0);
		if (sharedPreferences != null) {
			int n = sharedPreferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(n);
			}
		}
		boolean bl;
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				bl = this.playlist.isSameAs(this.audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on a different
				// list. For example, AutoPlayTrack 2 with the service paused on this same list
				// plays nothing. The request is cleared either way, so it runs at most once.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !bl) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.autoPlayFirst = false;
			} else if (this.autoPlayFirst) {
				bl = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || this.audioService.isPaused() && !bl) {
					this.playTrack(0);
				}
				this.autoPlayFirst = false;
			}
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes, separate from the per-activity
	 * store used for list position.
	 */
	private SharedPreferences getPlayerPrefs() {
		return this.getSharedPreferences("net.mivorio.dev260045.app795559.AudioActivity", 0);
	}

	private Playlist.OrderMode getShuffleMode() {
		Playlist.OrderMode orderMode = Playlist.OrderMode.SEQUENTIAL;
		if (orderMode == null) {
			if (this.playlist != null) {
				orderMode = this.playlist.orderMode;
			} else if (this.audioService != null) {
				orderMode = this.audioService.getOrderMode();
			} else {
				orderMode = Playlist.OrderMode.SEQUENTIAL;
			}
		}
		return orderMode;
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible and the call returns
	 * -1. With a playlist it also saves the playback state name and current index. Runs from
	 * onPause and before a refresh, and only once the layout manager exists.
	 */
	private void savePlaybackState() {
		if (this.layoutManager != null) {
			int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (n == -1) {
				n = 0;
			}
			SharedPreferences sharedPreferences = this.getPreferences(0);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", n);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Compares only the playlists, not the playback state, so a stopped service holding this list
	 * still counts; an unbound service or missing playlist gives false.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean bl = false;
		if (this.audioService != null && this.playlist != null) {
			bl = this.playlist.isSameAs(this.audioService.getPlaylist());
		}
		return bl;
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean bl = true;
		if (Build.VERSION.SDK_INT >= 23) {
			bl = Settings.System.canWrite(this);
		}
		return bl;
	}

	/**
	 * Phone type 0 (PHONE_TYPE_NONE) means no telephony radio; a missing TelephonyManager is
	 * treated as having one.
	 */
	private boolean hasPhoneService() {
		boolean bl = true;
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		if (telephonyManager != null && telephonyManager.getPhoneType() == 0) {
			bl = false;
		}
		return bl;
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it records the
	 * request, and onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner() {
		boolean startLater;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			startLater = false;
		} else {
			startLater = true;
		}
		this.startProgressWhenReady = startLater;
	}

	/**
	 * Also drops any deferred request, so a menu created afterwards does not restart the spinner.
	 */
	private void stopRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Acts only when the service holds this playlist. The title is fetched only when the cached
	 * title view was dropped, as playTrack and onStop do. A position of -1 shows "0:00". While
	 * playing, it schedules progressUpdater one second later.
	 */
	private void syncPlaybackUi() {
		if (this.audioService != null && this.isPlayingThisPlaylist()) {
			if (this.audioService.hasTrack()) {
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				int n = this.audioService.getPosition();
				this.setTimeText(n != -1 ? TimeFormat.format(n) : "0:00");
				if (this.audioService.isPlaying() && this.timeCurrentView != null) {
					this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.setTimeText("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The playlist must be placed in the manager's static slot before SAVE is sent, since the
	 * service reads it from there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231873.PlaylistManager.action.SAVE", null, this, Radio231873_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", "Radio231873_playlist.json");
		Radio231873_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Takes the service from the binder's serviceRef, refreshes the UI and restarts the blinking
	 * time if the service is paused on this list. A service with an empty playlist is given ours.
	 * A service holding the same list has its instance adopted here and in the adapter, so both
	 * sides share one cursor and state. Any pending auto-play then starts without the stopped or
	 * paused check used by refreshPlaylistView.
	 */
	private ServiceConnection audioConnection = new ServiceConnection(){

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder serviceBinder = (ServiceBinder)iBinder;
			Radio231873.this.audioService = (AudioService)serviceBinder.serviceRef.get();
			Radio231873.this.serviceBound = true;
			Radio231873.this.syncPlaybackUi();
			if (Radio231873.this.audioService != null && Radio231873.this.isPlayingThisPlaylist() && Radio231873.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio231873.this.blinkTimer != null) {
				Radio231873.this.blinkTimer.start();
			}
			if (Radio231873.this.playlist != null && Radio231873.this.audioService != null) {
				Playlist playlist = Radio231873.this.audioService.getPlaylist();
				if (playlist == null || playlist.size() == 0) {
					Radio231873.this.audioService.setPlaylist(Radio231873.this.playlist);
					Radio231873.this.audioService.playerType = 3;
					Radio231873.this.audioService.setCachingEnabled(false);
				} else if (Radio231873.this.playlist.isSameAs(playlist)) {
					Radio231873.this.playlist = playlist;
					Radio231873.this.audioService.playerType = 3;
					Radio231873.this.audioService.setCachingEnabled(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio231873.this.recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(playlist);
					}
				}
				if (Radio231873.this.autoPlayTrack >= 0) {
					Radio231873.this.playTrack(Radio231873.this.autoPlayTrack);
					Radio231873.this.autoPlayTrack = -1;
					Radio231873.this.autoPlayFirst = false;
				} else if (Radio231873.this.autoPlayFirst) {
					Radio231873.this.playTrack(0);
					Radio231873.this.autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			Radio231873.this.serviceBound = false;
		}

	};
	/**
	 * After binding, merges the shared "audio_cache.dat" records and then selects this screen's
	 * own cache file, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection(){

		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder serviceBinder = (ServiceBinder)iBinder;
			Radio231873.this.audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			Radio231873.this.cacheBound = true;
			Radio231873.this.audioCacheService.loadAndMerge("audio_cache.dat");
			Radio231873.this.audioCacheService.setCurrentFile("Radio231873_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			Radio231873.this.cacheBound = false;
			Radio231873.this.cacheTracker = null;
		}

	};
	/**
	 * Created on the main thread with the activity, so posted work runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible = false;
	/**
	 * Toggles the time view between VISIBLE (0) and INVISIBLE (4) on each tick. It starts on pause
	 * and stops with the view forced visible on Playing, Stopped and Preparing.
	 */
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable(){

		@Override
		public final void run() {
			if (Radio231873.this.timeCurrentView != null) {
				TextView textView = Radio231873.this.timeCurrentView;
				int n = Radio231873.this.blinkVisible ? 0 : 4;
				textView.setVisibility(n);
				Radio231873.this.blinkVisible = !Radio231873.this.blinkVisible;
			}
		}
	});
	/**
	 * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends on
	 * the first tick after playback stops. It posts through the seek bar when one is cached, else
	 * through the time view. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable(){

		@Override
		public final void run() {
			if (Radio231873.this.audioService != null) {
				if (Radio231873.this.seekBar != null) {
					int n = Radio231873.this.audioService.getPosition();
					if (n != -1) {
						Radio231873.this.seekBar.setProgress(n);
						Radio231873.this.setTimeText(TimeFormat.format(n));
					} else {
						Radio231873.this.seekBar.setProgress(n);
						Radio231873.this.setTimeText("0:00");
					}
					if (Radio231873.this.audioService.isPlaying()) {
						Radio231873.this.seekBar.postDelayed(Radio231873.this.progressUpdater, 1000L);
					}
				} else {
					int n = Radio231873.this.audioService.getPosition();
					if (n != -1) {
						Radio231873.this.setTimeText(TimeFormat.format(n));
					} else {
						Radio231873.this.setTimeText("0:00");
					}
					if (Radio231873.this.audioService.isPlaying()) {
						Radio231873.this.timeCurrentView.postDelayed(Radio231873.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};
	/**
	 * Display rotation recorded at creation.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the intent extra AutoPlayTrack, or -1. It is consumed once by
	 * refreshPlaylistView or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem audioItem = this.playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && this.hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio231873_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
					this.requestSoundPermission(this.pendingSoundType, this.pendingTrackIndex);
				}
			} else {
				this.pendingSoundType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// With no playlist the service is asked for index 0.
					intent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
					this.startService(intent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					return;
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					return;
				}
			} else {
				if (id == R.id.prev) {
					if (this.isPlayingThisPlaylist()) {
						this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
						return;
					}
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
					return;
				}
				if (id == R.id.next) {
					if (this.isPlayingThisPlaylist()) {
						this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
						return;
					}
					if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
					return;
				}
				if (id == R.id.indicator_shuffle) {
					// Shuffle toggles between sequential and shuffled order and shows a toast
					// naming the new state.
					if (this.getShuffleMode() == Playlist.OrderMode.SEQUENTIAL) {
						this.setShuffleMode(Playlist.OrderMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
						return;
					}
					this.setShuffleMode(Playlist.OrderMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
					return;
				}
				if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
							return;
						default:
							return;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				int removed = 0;
				groups: switch (groupId) {
					case 1:
						if (this.ringtoneMenuEnabled) {
							// Without the write-settings grant the choice goes through the system
							// settings screen first.
							if (this.canWriteSettings()) {
								this.requestSoundPermission(1, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(1, itemId);
							return true;
						}
						break;
					case 2:
						if (this.notificationMenuEnabled) {
							if (this.canWriteSettings()) {
								this.requestSoundPermission(2, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(2, itemId);
							return true;
						}
						break;
					case 3:
						if (this.alarmMenuEnabled) {
							if (this.canWriteSettings()) {
								this.requestSoundPermission(3, itemId);
								return true;
							}
							this.requestWriteSettingsPermission(3, itemId);
							return true;
						}
						break;
					case 4:
						if (this.shareMenuEnabled) {
							int messageId;
							if (this.playlist != null) {
								AudioItem selected = this.playlist.getItem(itemId);
								if (selected != null) {
									String text = this.describeItem(selected);
									// An item whose description is empty is shared as the app name
									// formatted with listening_to.
									String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", shareText);
								} else {
									messageId = R.string.error_could_not_get_selected_item;
									Toast.makeText(this, messageId, 1).show();
								}
							} else {
								messageId = R.string.error_no_playlist;
								Toast.makeText(this, messageId, 1).show();
							}
							if (intent != null) {
								this.startActivity(intent);
								return true;
							}
						}
						break;
					default: {
						switch (groupId) {
							case 11:
								if (this.playlist != null) {
									AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
										// The play intent and the playlist-load intent each get a
										// fresh code from RequestCodes.next(). PendingIntents with
										// the same code and equal intents would otherwise be
										// shared.
										int requestCode = RequestCodes.next();
										Playlist currentPlaylist = this.playlist;
										String title = selected.title;
										Intent playIntent = new Intent("net.mivorio.dev260045.app795559.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
										if (currentPlaylist != null) {
											playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_MANAGER_PREFIX", Radio231873_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty()) {
											playIntent.putExtra("net.mivorio.dev260045.app795559.extra.TITLE", title);
										}
										// Wraps a reload of the saved playlist file as a
										// PendingIntent inside the play intent, so the player can
										// restore this list after the download.
										Intent loadIntent = Radio231873_PlaylistManager.createLoadIntent(this, "Radio231873_playlist.json");
										playIntent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
										PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (service != null) {
											if (this.audioCacheService != null) {
												// A bound cache service downloads directly and fires
												// the play PendingIntent afterwards; otherwise the
												// same request goes to AudioCacheService as a start
												// intent with AUTOPLAY extras.
												this.audioCacheService.downloadWithOptions(selected.uri, false, true, service);
												break;
											}
											Intent downloadIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", selected.uri);
											downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", true);
											downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", service);
											this.startService(downloadIntent);
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
										return true;
									}
								}
								break groups;
							case 12:
								if (this.playlist != null) {
									// Same download, with no play afterwards.
									AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
										if (this.audioCacheService != null) {
											this.audioCacheService.download(selected.uri);
											return true;
										}
										Intent downloadIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", selected.uri);
										downloadIntent.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
										this.startService(downloadIntent);
										return true;
									}
								}
								break groups;
							case 13:
								if (this.playlist != null && this.audioCacheService != null) {
									AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null) {
										this.audioCacheService.cancelDownload(selected.uri);
										return true;
									}
								}
								break groups;
							case 14:
							case 15:
								this.playTrack(itemId);
								break;
							case 16:
								// Pause and stop act only when the row is the current track of the
								// service's playlist, which is this one.
								if (this.audioService != null && this.playlist != null
										&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.playerType = 3;
									this.audioService.setCachingEnabled(false);
									this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break groups;
							case 17:
								if (this.audioService != null && this.playlist != null
										&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
									this.audioService.playerType = 3;
									this.audioService.setCachingEnabled(false);
									this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break groups;
							case 18:
								// Sets the saved progress for the row's url to zero. For the
								// service's current track it also resets playback. Rows are
								// redrawn only when something was reset and an adapter exists.
								if (this.audioService != null && this.playlist != null) {
									if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
										this.audioService.playerType = 3;
										this.audioService.setCachingEnabled(false);
										this.audioService.resetPlayback();
										if (this.audioCacheService != null) {
											this.audioCacheService.setProgress(this.playlist.getItemUrl(itemId), 0);
										}
										removed = 1;
									} else if (this.audioCacheService != null) {
										this.audioCacheService.setProgress(this.playlist.getItemUrl(itemId), 0);
										removed = 1;
									}
									if (removed != 0) {
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;
							case 19:
								if (this.playlist != null) {
									AudioItem selected = this.playlist.getItem(itemId);
									if (selected != null) {
										if (this.audioCacheService != null) {
											this.audioCacheService.delete(selected.uri);
											return true;
										}
										Intent deleteIntent = new Intent("net.mivorio.dev260045.app795559.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", selected.uri);
										this.startService(deleteIntent);
										return true;
									}
								}
								break groups;
							default:
								return super.onContextItemSelected(item);
						}
						getAnalyticsEventName();
						this.getActivityTitleForAnalytics();
						return true;
					}
				}
			} else if (this.playlist != null) {
				AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null) {
					selected.type.isLiveStream();
					// Must be set before showDialog(3), because onPrepareDialog reads it to choose
					// the fetch task.
					this.pendingItem = selected;
					this.showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio231873_activity_title);
		ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID (-1) lets the inflated layout keep its own id, which onToolbarSwatchReady
			// looks up.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(8);
			}
		}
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
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.accentColor == -1) {
			this.accentColor = AppInfo.getAppNameResId(this);
		}
		// True while the track info dialog is shown or still being fetched.
		boolean trackInfoPending;
		if (bundle != null) {
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			// A restored pending item means a fetch was running, so the playlist is loaded with a
			// maximum age of 0 rather than one day.
			if (this.pendingItem != null) {
				trackInfoPending = true;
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
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayFirst = false;
		// Loading or expanding starts only when the manager is idle; a busy manager's result
		// arrives later through PlaylistManagerReceiver.
		if (!Radio231873_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio231873_track_types, R.array.Radio231873_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Radio231873/radio_playlist_795559_260045_231873";
				// A list that needs no expansion is built at once from the four resource arrays.
				Playlist.PlaylistExpander loaded = playlistExpander.withResources(this, R.array.Radio231873_track_files, R.array.Radio231873_track_titles, R.array.Radio231873_track_descriptions, R.array.Radio231873_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.orderMode = this.getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = this.getClass().getName();
				this.playlist = loaded.build();
				this.refreshPlaylistView();
			}
		} else {
			// With the manager already busy, only a fresh start recomputes the flags; a restored
			// bundle already carries them, and a running expansion shows the spinner.
			if (bundle == null) {
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio231873_track_types, R.array.Radio231873_track_files);
			}
			if (Radio231873_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpinner();
			}
		}
		// Stream 3 is the music stream, so the volume keys adjust playback volume on this screen.
		this.setVolumeControlStream(3);
		AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Radio231873.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Radio231873.this.showingTrackInfo = false;
					}
				}).create();
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancel acts only while a task exists; once a callback has cleared the
						// task, the dialog is removed by showTrackInfo.
						if (Radio231873.this.infoTask != null) {
							Radio231873.this.infoTask.cancel(true);
							Radio231873.this.infoTask = null;
							Radio231873.this.pendingItem = null;
							Radio231873.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.startRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.OrderMode orderMode;
		Playlist.RepeatMode repeatMode;
		int handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, 1).show();
				handled = 1;
				break;
			case R.id.refresh: {
				this.savePlaybackState();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				handled = 1;
				break;
			}
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					this.setRepeatMode(repeatMode, null);
					handled = 1;
					break;
				}
				handled = 0;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					this.setRepeatMode(repeatMode, null);
					handled = 1;
					break;
				}
				handled = 0;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					this.setRepeatMode(repeatMode, null);
					handled = 1;
					break;
				}
				handled = 0;
				break;
			case R.id.share: {
				String text = "";
				// The share text prefers the service's now-playing text unless it is the no_track
				// placeholder, plus the current item's shareable uri. Without a service track it
				// describes the playlist's current item. Empty text becomes the app name.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, title);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.describeItem(this.playlist.getCurrentItem());
				}
				String shareText = text.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor)) : text;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = 1;
				break;
			}
			case R.id.shuffle_mode_off:
				orderMode = Playlist.OrderMode.SEQUENTIAL;
				this.setShuffleMode(orderMode, null);
				handled = 0;
				break;
			case R.id.shuffle_mode_on:
				orderMode = Playlist.OrderMode.SHUFFLE;
				this.setShuffleMode(orderMode, null);
				handled = 0;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = 1;
				break;
			default:
				handled = 0;
				break;
		}
		if (handled == 0) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list position every time the screen leaves the foreground.
		this.savePlaybackState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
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
				} else {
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
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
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
				} else {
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
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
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
				} else {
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
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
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
				} else {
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
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the text is laid out; an
							// immediate scrollTo would be limited by the old content height.
							scrollView.post(new Runnable(){

								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio231873.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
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
				return;
			}
		} else if (id == 3) {
			// A live stream uses ShoutcastInfoTask unless its uri equals lastBadHtml, which shows
			// empty info at once. An asset uses AssetInfoTask on an opened file descriptor.
			// Anything else uses StreamInfoTask on the uri.
			AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (this.differsFromLastHtml(item.uri)) {
						this.pendingItem = item;
						Radio231873Closure15 callback = new Radio231873Closure15(this, item);
						ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(callback);
						this.infoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
						return;
					}
					this.showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				this.pendingItem = item;
				Radio231873Closure16 callback = new Radio231873Closure16(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					this.infoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = this.playlist.folder;
						// The folder prefixes the asset path, for example folder "F" and uri
						// "a.mp3" give "F/a.mp3"; a null or empty folder leaves the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the fetch state is cleared and a
						// closure carrying the item is posted to the main thread.
						e.printStackTrace();
						this.infoTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Radio231873Closure17(this, item));
						}
						return;
					}
				}
				StreamInfoTask urlTask = new StreamInfoTask(callback);
				this.infoTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, for example after a restore that lost it, a closure is posted
			// to the main thread.
			if (this.handler != null) {
				this.handler.post(new Radio231873Closure18(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int trackIndex;
		int soundType;
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					trackIndex = this.pendingTrackIndex;
					soundType = 1;
					this.startSetRingtoneService(trackIndex, soundType);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					trackIndex = this.pendingTrackIndex;
					soundType = 2;
					this.startSetRingtoneService(trackIndex, soundType);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					trackIndex = this.pendingTrackIndex;
					soundType = 4;
					this.startSetRingtoneService(trackIndex, soundType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingSoundType = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio231873_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set before a configuration-change retention and cleared again in onPause.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		this.streamType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app795559.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioConnection, 1);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED");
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
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app795559.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app795559.Radio231873.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231873.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app795559.Radio231873.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}
		this.syncPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio231873_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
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
		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Background sweep that reconciles cache records with files on storage and with current
	 * playback. owner must be set before execute, since it is read without a check. The result is
	 * a Boolean telling whether any record changed, and onPostExecute redraws rows when it did.
	 */
	final class CacheSyncTask
	extends AsyncTask {
		Radio231873 owner;

		@Override
		protected final Object doInBackground(Object ... arrobject) {
			Playlist playlist = this.owner.playlist;
			boolean changed = false;
			if (playlist != null && this.owner.audioCacheService != null) {
				boolean storageAvailable = FileUtils.isExternalStorageAvailable();
				boolean storageWritable = FileUtils.isExternalStorageWritable();
				if (this.owner.audioService != null) {
					boolean samePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another list, so no row
					// matches as current.
					AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem audioItem = this.owner.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (this.owner.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									// A record flagged as cached loses the flag when storage is
									// unavailable or its file is gone.
									if (!(storageAvailable && this.owner.cachedFileExists(cacheItem.fileName))) {
										this.owner.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
										this.owner.audioCacheService.setItemFlag(uri, true);
									} else {
										this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With writable storage, queued records start downloading, but
								// only for downloadable items that are not live streams.
								if (storageWritable && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.owner.audioCacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's record follows the service: streaming or playing
							// while playing, paused while paused. When the service is neither, the
							// record is left as is.
							if (samePlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (this.owner.audioService.isPlaying()) {
									if (this.owner.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.owner.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.owner.audioCacheService.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file flags are reconciled; playback states are
					// left unchanged.
					int count = this.owner.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem audioItem = this.owner.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (this.owner.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									this.owner.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && this.owner.cachedFileExists(cacheItem.fileName)) {
										this.owner.audioCacheService.setItemFlag(uri, true);
									} else {
										this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.owner.playlist != null) {
				AudioCacheService audioCacheService = this.owner.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean result = (Boolean)object;
			// A cancelled sweep does not redraw rows even if records changed.
			if (!this.isCancelled() && result && this.owner.recyclerView != null) {
				RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service holds this playlist. STATE_CHANGED updates
	 * buttons, time, seek bar, blinking and title per state and then redraws rows.
	 * POSITION_CHANGED updates the seek bar and time. NOW_PLAYING_TEXT_CHANGED and ERROR update
	 * the title row.
	 */
	public class AudioServiceReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String string = intent.getAction();
			if (!Radio231873.this.isPlayingThisPlaylist()) {
				return;
			}
			if ("net.mivorio.dev260045.app795559.broadcast.STATE_CHANGED".equals(string)) {
				String string2 = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app795559.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(string2)) {
					case Playing: {
						Radio231873.this.syncPlaybackUi();
						Radio231873.this.updatePlayPauseButtons(true);
						if (Radio231873.this.blinkTimer != null && Radio231873.this.timeCurrentView != null) {
							Radio231873.this.blinkTimer.stop();
							Radio231873.this.timeCurrentView.setVisibility(0);
						}
						break;
					}
					case Stopped: {
						if (Radio231873.this.seekBar == null) {
							Radio231873.this.seekBar = (SeekBar)Radio231873.this.findViewById(R.id.seekbar);
						}
						if (Radio231873.this.seekBar != null) {
							Radio231873.this.seekBar.setProgress(0);
						}
						Radio231873.this.setTimeText("0:00");
						Radio231873.this.updatePlayPauseButtons(false);
						if (Radio231873.this.blinkTimer != null && Radio231873.this.timeCurrentView != null) {
							Radio231873.this.blinkTimer.stop();
							Radio231873.this.timeCurrentView.setVisibility(0);
						}
						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						if (Radio231873.this.statusText != null && !Radio231873.this.statusText.equals(Radio231873.this.getString(R.string.no_track))) {
							Radio231873.this.setTrackTitle("");
						}
						break;
					}
					case Paused: {
						Radio231873.this.updatePlayPauseButtons(false);
						if (Radio231873.this.blinkTimer != null) {
							Radio231873.this.blinkTimer.start();
						}
						break;
					}
					case Preparing: {
						if (Radio231873.this.audioService != null) {
							Radio231873.this.setTrackTitle(Radio231873.this.audioService.getNowPlayingText());
						}
						Radio231873.this.updatePlayPauseButtons(true);
						if (Radio231873.this.blinkTimer != null && Radio231873.this.timeCurrentView != null) {
							Radio231873.this.blinkTimer.stop();
							Radio231873.this.timeCurrentView.setVisibility(0);
						}
						if (Radio231873.this.seekBar != null) {
							Radio231873.this.seekBar.setProgress(0);
						}
						Radio231873.this.setTimeText("0:00");
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = Radio231873.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				if ("net.mivorio.dev260045.app795559.broadcast.POSITION_CHANGED".equals(string)) {
					String string3;
					int n;
					if (Radio231873.this.seekBar != null) {
						n = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
						Radio231873.this.seekBar.setProgress(n);
						string3 = TimeFormat.format(n);
					} else {
						n = intent.getIntExtra("net.mivorio.dev260045.app795559.extra.SEEK_POSITION", 0);
						string3 = TimeFormat.format(n);
					}
					Radio231873.this.setTimeText(string3);
					return;
				}
				if ("net.mivorio.dev260045.app795559.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(string)) {
					string = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. A new text arriving while the service is
					// stopped and the title shows anything other than the placeholder is blanked
					// instead.
					if (string != null && string.length() != 0) {
						if (Radio231873.this.audioService != null && Radio231873.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio231873.this.statusText != null && !Radio231873.this.statusText.equals(Radio231873.this.getString(R.string.no_track))) {
							string = "";
						}
					} else {
						string = Radio231873.this.getString(R.string.no_track);
					}
					Radio231873.this.setTrackTitle(string);
					return;
				}
				if ("net.mivorio.dev260045.app795559.broadcast.TRACK_CHANGED".equals(string)) {
					return;
				}
				if ("net.mivorio.dev260045.app795559.broadcast.ERROR".equals(string) && (string = intent.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE")) != null) {
					Radio231873.this.setTrackTitle(string);
					return;
				}
			}
		}
	}

	/**
	 * Applies the manager's results. On LOADED and EXPANDED it adopts the playlist from the
	 * manager's static slot with repeat OFF and the current order, passes it to the service and
	 * refreshes the list. NOT_LOADED falls back to expansion from resources. An expansion error
	 * only stops the spinner.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String string = intent.getAction();
			if ("net.mivorio.dev260045.app795559.Radio231873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(string)) {
				// Computed before the playlist is replaced, because the check compares the
				// service's list with the previous activity list.
				boolean reattach = Radio231873.this.audioService != null && (Radio231873.this.audioService.getPlaylist() == null || Radio231873.this.audioService.getPlaylist().isSameAs(Radio231873.this.playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.OrderMode orderMode = Radio231873.this.getShuffleMode();
				Playlist playlist = Radio231873_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio231873.this.playlist = playlist;
					Radio231873.this.playlist.repeatMode = repeatMode;
					Radio231873.this.playlist.orderMode = orderMode;
					Radio231873.this.syncServicePlaylist(Radio231873.this.playlist);
					Radio231873.this.refreshPlaylistView();
					// A loaded playlist is saved again at once; the expanded path skips this
					// because the expand request already asks for a save.
					Radio231873.this.savePlaylist();
					if (reattach) {
						Radio231873.this.audioService.setPlaylist(Radio231873.this.playlist);
						Radio231873.this.audioService.playerType = 3;
					}
					Radio231873.this.syncPlaybackUi();
					if (Radio231873.this.audioService != null && Radio231873.this.isPlayingThisPlaylist() && Radio231873.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio231873.this.blinkTimer != null) {
						Radio231873.this.blinkTimer.start();
					}
				}
			} else {
				if ("net.mivorio.dev260045.app795559.Radio231873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(string)) {
					Radio231873.this.expandPlaylist();
					return;
				}
				if ("net.mivorio.dev260045.app795559.Radio231873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(string)) {
					boolean reattach = Radio231873.this.audioService != null && (Radio231873.this.audioService.getPlaylist() == null || Radio231873.this.audioService.getPlaylist().isSameAs(Radio231873.this.playlist));
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					Playlist.OrderMode orderMode = Radio231873.this.getShuffleMode();
					Playlist playlist = Radio231873_PlaylistManager.getCurrentPlaylist();
					if (playlist != null) {
						Radio231873.this.playlist = playlist;
						Radio231873.this.playlist.repeatMode = repeatMode;
						Radio231873.this.playlist.orderMode = orderMode;
						Radio231873.this.syncServicePlaylist(Radio231873.this.playlist);
						Radio231873.this.refreshPlaylistView();
						if (reattach) {
							Radio231873.this.audioService.setPlaylist(Radio231873.this.playlist);
							Radio231873.this.audioService.playerType = 3;
						}
					}
					// The spinner stops even when the manager returned no playlist.
					Radio231873.this.stopRefreshSpinner();
					return;
				}
				if ("net.mivorio.dev260045.app795559.Radio231873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(string)) {
					return;
				}
				if ("net.mivorio.dev260045.app795559.Radio231873.PlaylistManager.broadcast.ERROR".equals(string) && (string = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS")) != null) {
					switch (PlaylistStatus.valueOf(string)) {
						case ERROR_EXPANDING: {
							Radio231873.this.stopRefreshSpinner();
							return;
						}
						case ERROR_SAVING:
						case ERROR_LOADING: {
							return;
						}
						default:
							return;
					}
				}
			}
		}

	}

	public class SetRingtoneReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String string = intent.getAction();
			if (!"net.mivorio.dev260045.app795559.SetRingtoneService.RINGTONE_SET".equals(string)) {
				"net.mivorio.dev260045.app795559.SetRingtoneService.ERROR".equals(string);
			}
		}
	}

}
