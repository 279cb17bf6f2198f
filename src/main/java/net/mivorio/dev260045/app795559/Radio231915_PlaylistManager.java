/*
 * Runs playlist load, expand and save requests one at a time on a background worker, choosing the
 * work by the intent's action. Each step records its progress as a status that is kept in a field
 * and also committed to shared preferences, so the static query helpers can read it from any
 * context without the service instance. A loaded or expanded playlist is kept in a static field,
 * other code is told through local broadcasts carrying the file name, playlist id or status, and
 * AudioService is notified directly of loads and expansions. A cancel request is caught in
 * onStartCommand, where it sets a flag and cancels the active loader or expander, and the worker
 * checks these after each step.
 */
package net.mivorio.dev260045.app795559;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio231915_PlaylistManager
  extends IntentService
{
  /**
   * Set in onCreate; every result and error broadcast is sent through it.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by a cancel request and read on the worker thread, hence volatile;
   * nothing in this class sets it back to false.
   */
  private volatile boolean cancelled;
  /**
   * Kept in a field so onStartCommand and onDestroy can cancel an expansion running on the worker
   * thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Replaced by each load and each save; onDestroy leaves it running while the status is SAVING.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Static, so it outlives one service instance; it is the input of EXPAND and SAVE requests.
   */
  private static Playlist loadedPlaylist = null;
  /**
   * Broadcasts read this field rather than preferences, so it must be set before broadcastError or
   * the not-loaded broadcast is sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  public Radio231915_PlaylistManager()
  {
    super("Radio231915_PlaylistManager");
  }

  /**
   * A max age of 0 turns the staleness check in loadPlaylist off, whereas a LOAD intent without
   * this extra gets one day (86400000 ms).
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("net.mivorio.dev260045.app795559.Radio231915.PlaylistManager.action.LOAD", null,
      context, Radio231915_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  public static String actionPrefix()
  {
    return "net.mivorio.dev260045.app795559.Radio231915.PlaylistManager.";
  }

  /**
   * Returns null with STALE, NOT_FOUND or ERROR_LOADING set, or null with the status untouched
   * when the loader reports cancelled or failed; only a fresh playlist reaches AudioService.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistStatus failure;
      try
      {
        // Read before loading, so the time the load itself takes is not counted in the age.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // A positive maximum age rejects playlists that are too old or dated in the future
          long age = now - loader.timestamp;
          // With maxAge 86400000 and a timestamp two days old, age is 172800000 > maxAge, so
          // STALE; a timestamp one minute ahead gives a negative age, also STALE; maxAge 0 skips
          // the test.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only after one of the exceptions above.
      setStatus(failure);
    }
    return playlist;
  }

  /**
   * Mode 0 is a private preferences file; a stored name that matches no constant would make
   * valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("net.mivorio.dev260045.app795559.Radio231915.PlaylistManager", 0);
    return ((preferences != null) && (preferences.contains("STATUS")))
      ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : defaultStatus;
  }

  /**
   * Sends the current status field, so callers set the status first; a null file name or id is
   * left out of the extras.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("net.mivorio.dev260045.app795559.Radio231915.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  /**
   * These helpers read the last committed status, which stays in preferences after the service has
   * stopped.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    boolean bool = false;
    if (readStatus(wrapper) == PlaylistStatus.EXPANDING) {
      bool = true;
    }
    return bool;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  /**
   * commit writes synchronously, so a readStatus right after this call sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences("net.mivorio.dev260045.app795559.Radio231915.PlaylistManager", 0);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is still running or pending is marked cancelled, unless a save is in progress,
    // so a save is not cut off when the service ends.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app795559.Radio231915.PlaylistManager.action.LOAD".equals(action))
      {
        // Committed first, so isLoadingOrExpanding is true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // A cancel from any source overrides the result, even a playlist that did load.
          if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("net.mivorio.dev260045.app795559.Radio231915.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Set before the broadcast so receivers calling getLoadedPlaylist see the new
                // playlist.
                loadedPlaylist = playlist;
                loadedIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
              }
              return;
            }
            // The status extra gives the reason, such as STALE or NOT_FOUND, or LOADING when the
            // loader failed without an exception.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("net.mivorio.dev260045.app795559.Radio231915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Null or empty file name.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("net.mivorio.dev260045.app795559.Radio231915.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Without an earlier load or expansion this request ends in ERROR_EXPANDING below.
        Playlist current = loadedPlaylist;
        if (current != null)
        {
          String playlistId = current.id;
          boolean saveAfterExpanding = false;
          // Each resource id defaults to 0 when its extra is absent.
          int filesResId = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME");
          // A null file name passes this test; savePlaylist then rejects it with ERROR_SAVING.
          if ((!"".equals(fileName))
            && (intent.getBooleanExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            expanded = null;
          }
          else if (current != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field before expanding, so a cancel arriving meanwhile reaches this
              // expander.
              expander = new Playlist.PlaylistExpander(current.id, current.name);
              if (expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander currentExpander = expander;
                // Copied from the current playlist so the expanded one keeps its folder and modes.
                currentExpander.folder = current.folder;
                currentExpander.expandMode = current.expandMode;
                currentExpander.orderMode = current.orderMode;
                currentExpander.repeatMode = current.repeatMode;
                expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // Checked after expand returns, so a cancelled expansion is discarded even if it
          // produced a playlist.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion; loadedPlaylist
            // switches to the expanded one just below.
            AudioService.onPlaylistExpanded(current);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("net.mivorio.dev260045.app795559.Radio231915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              loadedPlaylist = expanded;
              expandedIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding)
            {
              // Runs on the same worker thread, moving the status on to SAVING and then SAVED or
              // ERROR_SAVING.
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("net.mivorio.dev260045.app795559.Radio231915.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever loadedPlaylist holds; a null playlist ends in ERROR_SAVING.
        savePlaylist(loadedPlaylist, intent.getStringExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME"));
        return;
      }
      // Cancellation itself is handled in onStartCommand
      "net.mivorio.dev260045.app795559.Radio231915.PlaylistManager.action.CANCEL".equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread as each request arrives, while queued requests wait for the
    // worker, so a cancel can reach work already in progress.
    if ((intent != null) && ("net.mivorio.dev260045.app795559.Radio231915.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // The worker thread is not interrupted; the running task stops only through the flag and the
      // loader and expander states.
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty file name skips straight to ERROR_SAVING.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the loader field while the status is SAVING, so onDestroy does not cancel it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("net.mivorio.dev260045.app795559.Radio231915.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("net.mivorio.dev260045.app795559.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached on invalid arguments or after an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
}
