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
 * This class manages Playlists
 *    - loading from a disk file
 *    - saving to a file
 *    - expanding playlist entries
 * 
 * The class extends Android IntentService. Tasks are performed in a worker thread, so slow 
 * processes like loading the playlist from internal storage are performed here.
 *
 * UI components can send the following REQUESTs ...
 *     net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.action.LOAD
 *     net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.action.SAVE
 *     net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.action.EXPAND
 *     net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.action.CANCEL
 * 
 * UI components can receive the following local broadcasts ...
 * 
 *     net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.PLAYLIST_LOADED,
 *     net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED, 
 *     net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.PLAYLIST_SAVED,
 *     net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.PLAYLIST_EXPANDED,
 *     net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.ERROR
 * 
 * A copy of the playlist is kept here for easy sharing between UI components. It is replaced
 * when a new playlist is loaded or expanded. Any UI component interested in the current playlist 
 * should use the Radio231998_PlaylistManager.getCurrentPlaylist() method
 * 
 * The class is NOT responsible for displaying the playlist.
 * 
 */
public class Radio231998_PlaylistManager extends IntentService
{
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
	/**
	 * Constructor.  Just invokes the IntentService constructor and does nothing else.
	 */
    public Radio231998_PlaylistManager()
	{
		super("Radio231998_PlaylistManager");
	}
    
    // Constants
    
    /**
     * Static INTENT ACTION constants
     */
    static final String ACTION_LOAD = "net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.action.CANCEL";

    /**
     * Static broadcast TYPE constants
     */
    static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = "net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.broadcast.ERROR";
    
    /**
     * Static Intent extra constants for the playlist id and the status
     */
    private static final String PLAYLIST_ID_KEY = "PLAYLIST_ID";
    static final String PLAYLIST_ID_EXTRA = "net.mivorio.dev260045.app795559.PlaylistManager.extra." + PLAYLIST_ID_KEY;
    private static final String STATUS_KEY = "STATUS";
    static final String STATUS_EXTRA = "net.mivorio.dev260045.app795559.PlaylistManager.extra." + STATUS_KEY;

    // Extras for LOAD
    private static final String FILENAME_KEY = "FILENAME";
    static final String FILENAME_EXTRA = "net.mivorio.dev260045.app795559.PlaylistManager.extra." + FILENAME_KEY;
    private static final String MAX_AGE_MS_KEY = "MAX_AGE_MILLISECS";
    static final String MAX_AGE_MS_EXTRA = "net.mivorio.dev260045.app795559.PlaylistManager.extra." + MAX_AGE_MS_KEY;

    // Extras for EXPAND
    public static final String SAVE_AFTER_EXPANDING_KEY = "SAVE_AFTER_EXPANDING";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "net.mivorio.dev260045.app795559.PlaylistManager.extra." + SAVE_AFTER_EXPANDING_KEY;
    private static final String FILES_ID_KEY = "FILES_RES_ID";
    static final String FILES_ID_EXTRA = "net.mivorio.dev260045.app795559.PlaylistManager.extra." + FILES_ID_KEY;
    private static final String TITLES_ID_KEY = "TITLES_RES_ID";
    static final String TITLES_ID_EXTRA = "net.mivorio.dev260045.app795559.PlaylistManager.extra." + TITLES_ID_KEY;
    private static final String DESCRIPTIONS_ID_KEY = "DESCRIPTIONS_RES_ID";
    static final String DESCRIPTIONS_ID_EXTRA = "net.mivorio.dev260045.app795559.PlaylistManager.extra." + DESCRIPTIONS_ID_KEY;
    private static final String TRACK_TYPES_ID_KEY = "TRACK_TYPES_RES_ID";
    static final String TRACK_TYPES_ID_EXTRA = "net.mivorio.dev260045.app795559.PlaylistManager.extra." + TRACK_TYPES_ID_KEY;
    
    // Used for storing status in SharedPreferences
    static final private String PREFS_NAME = "net.mivorio.dev260045.app795559.Radio231998.PlaylistManager";
    static final private String PREFS_STATUS_KEY = "STATUS";
    
    private static Playlist currentPlaylist;
    
    // ---------------------------------------------------------------------
    // Accessors
    // ---------------------------------------------------------------------

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent localIntent = new Intent(ACTION_LOAD, null, context, Radio231998_PlaylistManager.class);
        // Adds the data to the Intent
        localIntent.putExtra(FILENAME_EXTRA, filename);
        localIntent.putExtra(MAX_AGE_MS_EXTRA, 0L);
        return localIntent;
    }

    public static String getActionPrefix()
    {
    	return "net.mivorio.dev260045.app795559.Radio231998.PlaylistManager.";
    }

    /**
     * Loads a playlist from a file (internal storage). If the file is older than
     * the maxAge parameter, it is not used, and the null is returned. 
     * Note this means that this method should not be called from the UI thread.
     * 
     * @param filename Name of the playlist file.
     * @param maxAge Maximum age (milli secs) of the playlist file. If the file 
     *        is older than this, no playlist is loaded.
     * @return A Playlist object, or null if the file does not exist, or the file age
     *         is greater than maxAge.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
        		long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (loader.isCancelled() || loader.hasFailed())
        		{
        			// Load is cancelled or error loading file. Do nothing
        			return playlist;
        		}
        		long fileAge = now - loader.timestamp;
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
        		
            	playlist = loader.getPlaylist(this);
            	
            	setStatus(PlaylistStatus.FRESH);
            	
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
			}
            catch (FileNotFoundException e)
            {
            	setStatus(PlaylistStatus.NOT_FOUND);
			}
            catch (IOException e)
            {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Gets a handle to the stored SharedPreferences
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = context.getSharedPreferences(
    		    Radio231998_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

    	if (prefs != null && prefs.contains(PREFS_STATUS_KEY))
    	{
    		status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    /**
     * Broadcast a BROADCAST_PLAYLIST_ERROR to listeners. In the Intent, the filename 
     * and the playlistId are included when they are not null.
     * 
     * @param filename Name of the playlist file
     * @param playlistId The playlist id (from the playlist object itself)
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Creates a new Intent
        Intent localIntent = new Intent();
        
        // The Action sets the broadcast
        localIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        
        // Sets the broadcast Category to DEFAULT 
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Adds the status as an extra 
        localIntent.putExtra(STATUS_EXTRA, status.name());
        
        if (filename != null)
        {
            // Adds the data to the Intent
            localIntent.putExtra(FILENAME_EXTRA, filename);        	
        }
        if (playlistId != null)
        {
            // Adds the data to the Intent
            localIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);        	
        }
        
        // Broadcasts the Intent to receivers in this application. 
        broadcastManager.sendBroadcast(localIntent); 
    }
    
    /**
     * Saves the Playlist to internal storage. If the playlist or filename is null or the
     * filename is empty, ERROR_SAVING is set and an error is broadcast.
     * 
     * @param playlist Playlist to be saved.
     * @param filename Filename to save the Playlist in.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);
    		
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null)
			{
				return;
			}
    		try
			{
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
	            // Creates a new Intent
	            Intent localIntent = new Intent();
	            
	            // The Action sets the broadcast
	            localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            
	            // Sets the broadcast Category to DEFAULT 
	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            
	            // Adds the data to the Intent
	            localIntent.putExtra(FILENAME_EXTRA, filename);
	            
	            // Broadcasts the Intent to receivers in this application. 
	            broadcastManager.sendBroadcast(localIntent); 

	            return;
			}
    		catch (IOException e)
			{
				e.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	final SharedPreferences prefs = getSharedPreferences(Radio231998_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS_KEY, status.name());
				
				// Writes the stored status to disk (synchronously)
				editor.commit();
			}
    	}
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // ---------------------------------------------------------------------
    // Lifecycle and onXxxx() methods.
    // onCreate() gets a reference to the local broadcastManager instance.
    // onHandleIntent() is the heart of the class. It handles all REQUESTs
    //
    // ---------------------------------------------------------------------

    @Override
    public void onCreate ()
    {
		super.onCreate();
		
        // Gets the broadcastManager instance for issuing local broadcasts
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this); 
    }
    
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String intentAction = intent.getAction();
		if (ACTION_LOAD.equals(intentAction))
		{
	   		// Indicate LOADING is in process
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			// Defaults to one day
			long maxAge = intent.getLongExtra(MAX_AGE_MS_EXTRA, 86400000L);
	   		if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
				return;
			}
			Playlist currentPlaylist = loadPlaylist(filename, maxAge);
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
				return;
			}
			else if (currentPlaylist == null)
			{
				String action = BROADCAST_PLAYLIST_NOT_LOADED;
				
				// Creates a new Intent
				Intent hlocalIntent = new Intent();
	            
				// The Action sets the broadcast
	            hlocalIntent.setAction(action);
	            
	            // Sets the broadcast Category to DEFAULT 
	            hlocalIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            
	            // Adds the data to the Intent
	            hlocalIntent.putExtra(STATUS_EXTRA, status.name());
	            hlocalIntent.putExtra(FILENAME_EXTRA, filename);
	            
	            // Broadcasts the Intent to receivers in this application. 
	            broadcastManager.sendBroadcast(hlocalIntent);
	            
				return;
			}
			if (currentPlaylist != null)
			{
				// Creates a new Intent
	            Intent localIntent = new Intent();
	            
	            // The Action sets the broadcast
	            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            
	            // Sets the broadcast Category to DEFAULT 
	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
	            Radio231998_PlaylistManager.currentPlaylist = currentPlaylist;
	            
	            // Adds the data to the Intent
	            localIntent.putExtra(FILENAME_EXTRA, filename);
	            localIntent.putExtra(PLAYLIST_ID_EXTRA, currentPlaylist.id);
	            
	            // Broadcasts the Intent to receivers in this application. 
	            broadcastManager.sendBroadcast(localIntent);
	            
				return;
			}
		}
		else if (ACTION_EXPAND.equals(intentAction))
		{
	   		// Indicate EXPANDING is in process
			setStatus(PlaylistStatus.EXPANDING);
			
			// Get expanded playlist from current playlist.
			Playlist currentPlaylist = Radio231998_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = currentPlaylist.id;
			int filesResId = intent.getIntExtra(FILES_ID_EXTRA, 0);
			int titlesResId = intent.getIntExtra(TITLES_ID_EXTRA, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_ID_EXTRA, 0);
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_ID_EXTRA, 0);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
			Playlist expandedPlaylist = null;
			if (cancelled)
			{
	   	   		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	   	   		broadcastError(null, playlistId);
			}
			else if (currentPlaylist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
		    		expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
		    		if (expander != null)
		    		{		
		    			String[] files = resources.getStringArray(filesResId);
		    			String[] titles = resources.getStringArray(titlesResId);
		    			String[] descriptions = resources.getStringArray(descriptionsResId);
		    			String[] trackTypes = resources.getStringArray(trackTypesResId);
		    			
		    			expander.folder = currentPlaylist.folder;
		    			expander.expandMode = currentPlaylist.expandMode;
		    			expander.orderMode = currentPlaylist.orderMode;
		    			expander.repeatMode = currentPlaylist.repeatMode;
		    			
		    			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		    		}
				}
			}
			if (expander != null && expander.isCancelled())
			{
		    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	   	   		broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null)
			{
				// Successfully expanded the playlist, broadcast it is ready and optionally save it
		    	setStatus(PlaylistStatus.EXPANDED);
		    	
		    	AudioService.onPlaylistExpanded(currentPlaylist);

		    	if (expandedPlaylist != null)
		    	{
		    		// Creates a new Intent
		            Intent localIntent = new Intent();
		            
		            // The Action sets the broadcast
		            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            
		            // Sets the broadcast Category to DEFAULT 
		            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
		            Radio231998_PlaylistManager.currentPlaylist = expandedPlaylist;
		            
		            // Adds the data to the Intent
		            localIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
		            
		            // Broadcasts the Intent to receivers in this application. 
		            broadcastManager.sendBroadcast(localIntent);
		            
	        	    if (saveAfterExpanding)
	        	    {
	        		    savePlaylist(expandedPlaylist, filename);
	        	    }
		    	}
			}
			else
			{
				// Error expanding the playlist. 
		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	
	   	   		broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(intentAction))
		{
	   		// Indicate SAVING is in process
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(intentAction))
		{
			// Cancelling is handled in onStartCommand()
		}
	}
    
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId)
	{
	    if (intent != null)
	    {
	        String action = intent.getAction();
    		if (action != null)
    		{
    			if (ACTION_CANCEL.equals(action))
    			{
    				cancelled = true;
    	      	    if (loader != null)
    	      	    {
    	      	        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	      	    }
    	      	    if (expander != null)
    	      	    {
    	        	    expander.cancel();
    	      	    }
    	      		stopSelf();
    			}
    		}
	    }
	    return super.onStartCommand(intent, flags, startId);
	}


}
