package net.mivorio.dev260045.app795559;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for loading and expanding Playlists
 * on a background thread and broadcasting the fact when complete.
 */
public class Radio231773_PlaylistManager extends IntentService {
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private static Playlist loadedPlaylist;

	/**
	 * @return The loaded Playlist or null.
	 */
	static Playlist getLoadedPlaylist() {
		return Radio231773_PlaylistManager.loadedPlaylist;
	}
	
	/**
	 * @param playlist The Playlist to make available via getLoadedPlaylist().
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Radio231773_PlaylistManager.loadedPlaylist = playlist;		
	}
	
	/**
	 * @return The prefix used for all the intent actions supported by this IntentService.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app795559.Radio231773.PlaylistManager.";
	}

	/**
	 * @param receiver A context to query for the PlaylistStatus.
	 * @return The current PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper receiver) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = receiver.getSharedPreferences("net.mivorio.dev260045.app795559.Radio231773.PlaylistManager", MODE_PRIVATE);		
		
		if(prefs != null && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			retval  = PlaylistStatus.valueOf(status);
		}

		return retval;
	}
	
	/**
	 * @param receiver A context to query for the PlaylistStatus.
	 * @return true if a Playlist is loading or being expanded in the background.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper receiver) {
		PlaylistStatus status = Radio231773_PlaylistManager.getStatus(receiver);
		
		return  status ==  PlaylistStatus.LOADING ||
				status ==  PlaylistStatus.EXPANDING;
	}

	/**
	 * @param receiver A context to query for the PlaylistStatus.
	 * @return true if a Playlist is being expanded in the background.
	 */
	static boolean isExpanding(ContextWrapper receiver) {
		PlaylistStatus status = Radio231773_PlaylistManager.getStatus(receiver);
		return  status ==  PlaylistStatus.EXPANDING;
	}

	/**
	 * @param receiver A context to query for the PlaylistStatus.
	 * @return true if a Playlist is being saved or expanded in the background.
	 */
	static boolean isSavingOrExpanding(ContextWrapper receiver) {
		PlaylistStatus status = Radio231773_PlaylistManager.getStatus(receiver);
		
		return  status ==  PlaylistStatus.SAVING ||
				status ==  PlaylistStatus.EXPANDING;
	}

	
	
	/**
	 * @param context A convenience method for creating the Intent
	 * to load a playlist file using this Intent service.
	 * 
	 * @param filename The filename of a playlist file.
	 * 
	 * @return The load Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent retval = new Intent(
				getActionPrefix() + "action.LOAD", 
				null, 
				context, 
				Radio231773_PlaylistManager.class
			);
			
			
		retval.putExtra(
				"net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", 
				filename
			);
		
		retval.putExtra(
				"net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				0L
			);
		
		return retval;
	}

	
	/**
	 * Constructor
	 */
	public Radio231773_PlaylistManager() {
		super("Radio231773_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Create broadcast manager.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if(this.status != PlaylistStatus.SAVING
				&& this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	
	/**
	 * IntentService overrides
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();

			if((getActionPrefix() + "action.LOAD").equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(
						"net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME"
					);

				// Defaults to one day.
				long maxAge = intent.getLongExtra(
						"net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L
				);
				
				Playlist playlist = null;
				
				if(filename != null && !"".equals(filename)) {
					playlist = this.loadPlaylist(filename, maxAge);			
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);					
					this.broadcastError(filename, null);
					return;
				}	
	
				if(this.cancelled || 
						(this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())
					) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else if(playlist != null) {
					this.broadcastFilename(filename, playlist);
				} else {
					this.broadcastNotLoadedFilename(filename);
				}
				
			} else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist loadedPlaylist = getLoadedPlaylist();
				String loadedPlaylistId = null;
				
				if(loadedPlaylist != null) {
					loadedPlaylistId = loadedPlaylist.id;
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);					
					this.broadcastError(null, null);
					return;					
				}
	
				int filesResId = intent.getIntExtra(
						"net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID",
						0
					);

				int titlesResId = intent.getIntExtra(
						"net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID",
						0
				);
				
				int descriptionsResId = intent.getIntExtra(
						"net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0
					);

				int trackTypesResId = intent.getIntExtra(
						"net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0
					);

				String filename = intent.getStringExtra(
						"net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME"
					);

				boolean saveAfterExpand = (!"".equals(filename)) && (intent.getBooleanExtra(
						"net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false
					));

				if(this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, loadedPlaylist.id);
				} else if(loadedPlaylist != null) {
					Resources res = this.getResources(); 
					
					if(res != null) {
						// Create expander.
						this.expander 
							= new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
						
						if(this.expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							Playlist.PlaylistExpander expander = this.expander;
							expander.folder = loadedPlaylist.folder;
							expander.expandMode = loadedPlaylist.expandMode;
							expander.orderMode = loadedPlaylist.orderMode;
							expander.repeatMode = loadedPlaylist.repeatMode;
							playlist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();			
						}
					}				
				}
					
				if(this.expander == null || !this.expander.isCancelled()) {
					if(playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(loadedPlaylist);
						this.broadcastExpandedPlaylist(playlist);
						
						if(saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
						
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, loadedPlaylistId);
					}				
				} else {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, loadedPlaylistId);
				}
			} else if((getActionPrefix() + "action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
						"net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME"
					);
				
				Playlist playlist = getLoadedPlaylist();
				savePlaylist(
							playlist, 
							filename
						);
				
			} else if((getActionPrefix() + "action.CANCEL").equals(action)) {
				//	Done in onStartCommand().
			}
		}
	}
		
	/**
	 * IntentService overrides
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		if(intent != null) {
			String action = intent.getAction();
			
			if((getActionPrefix() + "action.CANCEL").equals(action))  {
				this.cancelled = true;

				if(this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(this.expander != null) {
					this.expander.cancel();
				}
				
				this.stopSelf();
			}
		}

		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Load a whole playlist file.
	 * 
	 * @param filename The playlist filename
	 * @return A loaded Playlist or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist retval = null;
		this.loader = new Playlist.PlaylistLoader();
		
		if(this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);

				if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
				
					if(
							maxAge <= 0
							||
							(
								age >= 0L
								&&
								age <= maxAge
							)
					) {
						retval = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retval);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retval;
	}

	/**
	 * Do the actual playlist saving on a background thread.
	 * 
	 * @param playlist The playlist to save
	 * @param filename The filename to save it to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if(playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);

			this.loader = new Playlist.PlaylistLoader(playlist);
			
			if(this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast the fact that the playlist is saved.
					
					Intent broadcastIntent = new Intent();
			
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", filename);
			
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}	
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);					
		this.broadcastError(filename, null);
	}
	
	/**
	 * Broadcast the fact that a playlist expansion has completed.
	 * 
	 * @param playlist The expanded playlist.
	 */
	private void broadcastExpandedPlaylist(Playlist playlist) {
		if(playlist != null) {
			Intent broadcastIntent = new Intent();
			
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(playlist);
			broadcastIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Broadcast the fact that a playlist of the given
	 * filename has been loaded and is ready for expanding.
	 * 
	 * @param filename The filename as passed in the original Intent.
	 */
	private void broadcastFilename(String filename, Playlist playlist) {
		if(filename != null && playlist != null) {
			Intent broadcastIntent = new Intent();
			
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			setLoadedPlaylist(playlist);
			
			broadcastIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * Broadcast the fact that a playlist of the given
	 * filename was not loaded.
	 * 
	 * @param filename The filename as passed in the original Intent.
	 */
	private void broadcastNotLoadedFilename(String filename) {
		if(filename != null) {
			Intent broadcastIntent = new Intent();
			
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS", this.status.name());
			broadcastIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", filename);
			
			this.broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Broadcast an error with the current status.
	 * 
	 * @param filename The filename as passed in the original Intent, or null.
	 * @param playlistId The ID of the affected playlist, or null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS", this.status.name());

		if(filename != null) {
			broadcastIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(broadcastIntent);

	}


	/**
	 * Set the current PlaylistStatus and persist it in the shared preferences.
	 * 
	 * @param status The current PlaylistStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences sp = getSharedPreferences("net.mivorio.dev260045.app795559.Radio231773.PlaylistManager", MODE_PRIVATE);		
		
		if(sp != null) {
			SharedPreferences.Editor e = sp.edit();

			if(e != null) {
				e.putString("STATUS", status.name());
				e.commit();
			}
		}	
	}
	
}
