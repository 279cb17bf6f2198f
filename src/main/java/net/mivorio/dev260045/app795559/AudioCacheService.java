/*
 * Keeps the in-memory map of cached audio items for one cache file at a time and coordinates four
 * helper services: a file downloader, a saver, a loader and an updater. Public methods and start
 * intents queue work by starting those services, and the results come back as local broadcasts to
 * four inner receivers. The receivers update the map, the set of pending downloads and the
 * foreground notification, then send app-level broadcasts. Shared fields record which file is
 * being saved, loaded or queued for loading, and two timestamps decide whether a save is due. Maps
 * are also kept in a static table keyed by file name, so switching back to a file reuses its
 * loaded map instead of reading it again.
 */
package net.mivorio.dev260045.app795559;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import net.mivorio.dev260045.app795559.AudioCacheMap.DeleteListener;
import net.mivorio.dev260045.app795559.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that holds the audio cache map and runs downloads, saves and loads
 * of the cache through helper services, reporting results as local broadcasts.
 */
public class AudioCacheService extends Service implements CacheConnectionHolder {
    // cache maps by file name, so they can be reused without reloading.
    private static Map<String, AudioCacheMap> cacheMaps;
    // the name of the file that holds the current cache.
    private String cacheFileName = "";
    /**
     * Number of downloads holding the foreground notification. downloadWithOptions raises it and
     * finishDownload lowers it, clamping at zero and leaving the foreground state when it gets
     * there.
     */
    private int activeDownloads;
    /**
     * Name of the cache file handed to the saver service and not yet reported back. startSaver
     * refuses a second save under the same name, and the saver receiver acts only on broadcasts
     * that match it, resetting it to "" afterwards.
     */
    private String savingFileName;
    /**
     * Name of the cache file handed to the loader service and not yet settled. loadFile skips a
     * repeat request for it, and the loader receiver matches CANCELLED, FILE_NOT_FOUND and ERROR
     * broadcasts against it.
     */
    private String loadingFileName;
    /**
     * A load to start once the current save ends. Every saver outcome that matches savingFileName
     * starts it through loadFile and resets it to "".
     */
    private String queuedLoadFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The four receivers are created and registered in onCreate, each only while still null, and
     * are unregistered and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // compared to decide whether the cache needs saving.
    private long lastSavedTime;
    /**
     * Stamped by the status listener and by completed loads. hasChanged compares it with
     * lastSavedTime, which the saver receiver stamps on SAVED.
     */
    private long lastChangeTime;
    /**
     * Held as null whenever nothing is pending: addPending creates the set on demand and
     * removePending drops it again once it empties.
     */
    private Set<String> pendingDownloads; // URIs with downloads in progress.
    // internal status change listener, which does our own processing and
    // then passes the change on.
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String from, CacheState state) {
            // Stamping the time first means each state change reported by the current map marks
            // the cache as needing a save.
            lastChangeTime = System.currentTimeMillis();

            // broadcast a 'private' status change.
            Intent intent = new Intent();
            // The app-level broadcast carries the state's enum name and the key the change came
            // from.
            intent.setAction("net.mivorio.dev260045.app795559.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev260045.app795559.extra.STATUS", state.name());
            intent.putExtra("net.mivorio.dev260045.app795559.extra.FILE", from);
            broadcastManager.sendBroadcast(intent);

            // Runs after the broadcast, so an external listener sees the change only after the app
            // has been told.
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(from, state);
            }
        }
    };
    // used for broadcasting messages about downloads, etc to the app.
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Optional second receiver of status changes, consulted only when it is not null.
     */
    private StatusListener externalStatusListener;

    /**
     * Handed to each AudioCacheMap this service creates or adopts, so a delete done by the map is
     * reported as a DELETED broadcast on success or as an ERROR broadcast naming the target path
     * on failure.
     */
    private DeleteListener deleteListener = (from, toPath, success) -> {
        if (success) {
            sendDeleted(from, toPath);
        } else {
            sendError(from, getString(R.string.unable_to_delete_file, toPath));
        }
    };
    /**
     * The map for the current cache file. Built here with only the delete listener; onCreate
     * attaches the status listener. switchCache and mergeCache replace it, and onDestroy sets it
     * to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Stores a map in the static table under a file name, or removes that name when the map is
     * null. The table is a ConcurrentHashMap created on first use, and null or empty names are
     * ignored; for example putCache("a.cache", null) drops any map kept for "a.cache".
     */
    public static void putCache(String filenameIn, AudioCacheMap cacheIn) {
        if (filenameIn != null && filenameIn.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheIn != null) {
                    cacheMaps.put(filenameIn, cacheIn);
                } else {
                    cacheMaps.remove(filenameIn);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been stored, or when no map is
     * kept under the name.
     */
    public static AudioCacheMap getCache(String filenameIn) {
        if (filenameIn != null && filenameIn.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filenameIn);
        }
        return null;
    }

    /**
     * Starts a save of the current map only when a change is newer than the last save. startSaver
     * ignores an empty name, so nothing is saved before a current file has been set.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long now = System.currentTimeMillis();
            startSaver(cacheFileName, cacheMap);
        }
    }

    /**
     * Example: lastChangeTime 5000 and lastSavedTime 4000 gives true; equal values give false.
     * Both start at 0, so a new service reports no change until its first status change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Built once and reused, so progress updates only change the text and the progress bar. It
     * uses the "audio_cache" channel that onCreate creates on API 26 and later, is ongoing, and
     * alerts only once however often it is posted.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String strTitle = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(strTitle)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Called once for each download that has ended or that never got started. With two downloads
     * running, the first call takes the count from 2 to 1 and keeps the notification; the second
     * takes it to 0, starts a save if anything changed, and removes the notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) { // test also for nonsensical negative!
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Records a URI whose download is in progress; the set ignores duplicates, so adding a URI
     * twice still needs only one removal.
     */
    private void addPending(String pendingIn) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(pendingIn);
    }

    /**
     * Removing a URI that is not in the set leaves everything unchanged.
     */
    private void removePending(String pendingIn) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(pendingIn);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Returns false for a null URI or when nothing is pending.
     */
    boolean isPending(String pendingIn) {
        if (pendingDownloads != null) {
            if (pendingIn != null && pendingDownloads.contains(pendingIn)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the text after the last '/' or, when there is none, after the last '\'. Examples:
     * "/data/cache/a.mp3" gives "a.mp3", "a.mp3" is returned unchanged, and null gives "".
     */
    private static String fileNameOf(String filenameIn) {
        if (filenameIn == null) return "";
        String retval = filenameIn;
        int pos = retval.lastIndexOf('/');
        if (pos < 0) { // for completeness' sake...
            pos = retval.lastIndexOf('\\');
        }
        if (pos >= 0) {
            retval = retval.substring(pos + 1);
        }
        return retval;
    }

    /**
     * Saves the current map under the given name, whatever cacheFileName is at the time.
     */
    private void saveCache(String filenameIn) {
        startSaver(filenameIn, cacheMap);
    }

    /**
     * Makes the map kept for filenameIn the current one and sets cacheFileName in both branches.
     * With no map kept, a fresh empty map becomes current, is stored under the name and a load is
     * started; the loader's LOADED broadcast then calls back in with merging enabled. With a map
     * kept, its listeners are rebound to this service and, when mergeExisting is set, the previous
     * current map is merged into it first.
     */
    private void switchCache(String filenameIn, boolean mergeExisting) {
        AudioCacheMap temp = getCache(filenameIn);
        if (temp == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener; // if we don't do it here we lose all status reports.
            // Storing the empty map now lets the LOADED handler and later switches find it by name
            // while the load is still running.
            putCache(filenameIn, cacheMap); // remember the cache even if we don't have it yet...
            loadFile(filenameIn);
        } else {
            temp.deleteListener = deleteListener;
            temp.statusListener = statusListener; // if we don't do it here we lose all status reports.
            // Merging a map into itself is skipped when the kept map is already the current one.
            if (mergeExisting && cacheMap != null) { // merge in the one we have
                if (temp != cacheMap) {
                    temp.merge(cacheMap);
                }
            }
            cacheMap = temp;
        }
        cacheFileName = filenameIn;
    }

    /**
     * Ignores a null or empty name, a null map, or a name already being saved. The intent carries
     * only the file name, so the map is stored in the static table under that name before the
     * saver is started; ContextCompat starts it as a foreground service on API 26 and later.
     */
    private void startSaver(String fileNameIn, AudioCacheMap mapIn) {
        if (fileNameIn != null && fileNameIn.length() > 0 && mapIn != null) {
            // make sure we are not currently saving
            if (!fileNameIn.equals(savingFileName)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(fileNameIn, mapIn);
                intent.putExtra("net.mivorio.dev260045.app795559.extra.FILENAME", fileNameIn);
                savingFileName = fileNameIn;
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // asks the updater service to record a finished download in a cache file other than the current one.
    private void startSetDownloaded(String cacheFileIn, String keyIn, String pathIn, Intent extrasIn) {
        // Returns without starting anything if the cache file name, the key or the path is null or
        // empty.
        if (cacheFileIn == null || cacheFileIn.isEmpty()) {
            return;
        }
        if (keyIn == null || keyIn.isEmpty()) {
            return;
        }
        if (pathIn == null || pathIn.isEmpty()) {
            return;
        }
        Intent intent = new Intent("net.mivorio.dev260045.app795559.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        // Copies every extra of the downloader's broadcast into the request; the three extras
        // written after it override any copied values with the same names. The updater receiver
        // reads AUTOPLAY and AUTOPLAY_INTENT from the SAVED broadcast it gets back.
        if (extrasIn != null) {
            intent.putExtras(extrasIn.getExtras());
        }
        intent.putExtra("net.mivorio.dev260045.app795559.extra.AUDIO_CACHE_FILENAME", cacheFileIn);
        intent.putExtra("net.mivorio.dev260045.app795559.extra.KEY", keyIn);
        intent.putExtra("net.mivorio.dev260045.app795559.extra.PATH", pathIn);
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Handles a merge-load that has finished. It acts only for a name other than the current file
     * whose map is already in the static table: the current map is merged into that map, the
     * merged map becomes current and is stored under the current name, the merged file is deleted
     * from disk, marked not found and dropped from the table. Returns true only then; an empty
     * name, the current name or a name with no map kept gives false.
     */
    private boolean mergeCache(String filenameIn) {
        boolean retval = false;
        if (filenameIn != null && filenameIn.length() > 0 && !filenameIn.equals(cacheFileName)) {
            final AudioCacheMap temp = getCache(filenameIn); // already loaded?
            if (temp != null) {
                if (temp != null) {
                    temp.deleteListener = deleteListener;
                    temp.statusListener = statusListener; // if we don't do it here we lose all status reports.
                    if (temp != cacheMap && cacheMap != null) {
                        temp.merge(cacheMap);
                    }
                    cacheMap = temp;
                    // Storing under cacheFileName, not filenameIn, keeps the merged result under
                    // the current file's name, replacing the entry for the previous current map.
                    putCache(cacheFileName, cacheMap);
                }
                // delete the merged file.
                final File targetFile = getFileStreamPath(filenameIn);
                final String pathTemp = targetFile.getAbsolutePath();
                if (targetFile.exists()) {
                    // The deletion finishes after this method has returned; a failure is reported
                    // as an error broadcast naming the path, and success sends nothing.
                    FileDeleter dlt = new FileDeleter(deleted -> {
                        if (!deleted) {
                            sendError(pathTemp, getString(R.string.unable_to_delete_file, pathTemp));
                        }
                    });
                    dlt.execute(pathTemp);
                }
                retval = true;
                // The flag stops loadAndMerge from asking for this file again after it has been
                // deleted.
                markNotFound(this, filenameIn);
                // we can now discard the file contents, after marking "file not found".
                if (filenameIn != null && filenameIn.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(filenameIn);
                    }
                }
            }
        }
        return retval;
    }

    /**
     * Writes "notfound_" plus the name, for example "notfound_old.cache", as true in the private
     * "AudioCacheService" preferences; apply() writes asynchronously. loadAndMerge reads the same
     * key, and a null or empty name is ignored.
     */
    private static void markNotFound(Context contextIn, String filenameIn) {
        if (filenameIn != null && filenameIn.length() > 0) {
            SharedPreferences prefs = contextIn.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filenameIn, true);
                    editor.apply();
                }
            }
        }
    }

    // fire a general error....
    final void sendError() {
        // Generic error with an empty FILE extra and no message text.
        Intent intentStatus = new Intent();
        intentStatus.setAction("net.mivorio.dev260045.app795559.AudioCache.broadcast.ERROR");
        intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
        intentStatus.putExtra("net.mivorio.dev260045.app795559.extra.FILE", "");
        broadcastManager.sendBroadcast(intentStatus);
    }

    /**
     * Error for a given file or key, with a message for the app to show.
     */
    final void sendError(String fileIn, String messageIn) {
        Intent intentStatus = new Intent();
        intentStatus.setAction("net.mivorio.dev260045.app795559.AudioCache.broadcast.ERROR");
        intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
        intentStatus.putExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE", messageIn);
        intentStatus.putExtra("net.mivorio.dev260045.app795559.extra.FILE", fileIn);
        broadcastManager.sendBroadcast(intentStatus);
    }

    /**
     * Tells the app that a URI has been downloaded to a local path.
     */
    final void sendDownloaded(String fromIn, String toIn) {
        Intent intentStatus = new Intent();
        intentStatus.setAction("net.mivorio.dev260045.app795559.AudioCache.broadcast.DOWNLOADED");
        intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
        intentStatus.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", fromIn);
        intentStatus.putExtra("net.mivorio.dev260045.app795559.extra.TO_PATH", toIn);
        broadcastManager.sendBroadcast(intentStatus);
    }

    /**
     * Tells the app that the local copy of a URI has been deleted.
     */
    final void sendDeleted(String fromIn, String toIn) {
        Intent intentStatus = new Intent();
        intentStatus.setAction("net.mivorio.dev260045.app795559.AudioCache.broadcast.DELETED");
        intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
        intentStatus.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", fromIn);
        intentStatus.putExtra("net.mivorio.dev260045.app795559.extra.TO_PATH", toIn);
        broadcastManager.sendBroadcast(intentStatus);
    }

    /**
     * Tells the app that a cache file has been loaded or merged.
     */
    final void sendLoaded(String filenameIn) {
        Intent intentStatus = new Intent();
        intentStatus.setAction("net.mivorio.dev260045.app795559.AudioCache.broadcast.LOADED");
        intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
        intentStatus.putExtra("net.mivorio.dev260045.app795559.extra.FILENAME", filenameIn);
        broadcastManager.sendBroadcast(intentStatus);
    }

    /**
     * Tells the app that a save or load of a cache file was cancelled.
     */
    final void sendCancelled(String filenameIn) {
        Intent intentStatus = new Intent();
        intentStatus.setAction("net.mivorio.dev260045.app795559.AudioCache.broadcast.CANCELLED");
        intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
        intentStatus.putExtra("net.mivorio.dev260045.app795559.extra.FILENAME", filenameIn);
        broadcastManager.sendBroadcast(intentStatus);
    }

    /**
     * Downloads without overwriting, autoplay or a callback intent.
     */
    public final boolean download(String fromIn) {
        return downloadWithOptions(fromIn, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its file is already cached and present
     * (unless overwrite is set), or when a download has been started; it returns false for a
     * missing map, a null or empty URI, or unwritable external storage. Past the pending check the
     * foreground notification is shown and activeDownloads raised, and the last step lowers the
     * count again whenever no download was left pending.
     */
    public final boolean downloadWithOptions(String fromIn, boolean overwrite, boolean play, PendingIntent intent) {
        boolean retval = false;
        // Returning before the counter is touched keeps a repeat request from adding a second
        // count for one download.
        if (isPending(fromIn)) {
            return true; // no need to do anything if it's already pending.
        }
        // display the service notification; finishDownload() removes it when the last download ends.
        String strTitle = "";
        // The text starts empty; PROGRESS broadcasts later fill in the file name.
        Notification notification = getNotificationBuilder().setContentText(strTitle).build();
        activeDownloads++;
        // Each call uses the same notification id, so several downloads share one notification.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && fromIn != null && fromIn.length() > 0) {
            boolean canDownload = true;
            if (!overwrite) {
                // A cached item whose file still exists is marked READY and announced as
                // ALREADY_IN_CACHE instead of being downloaded again; if the file is gone, the
                // request falls through to a new download.
                if (cacheMap.isCached(fromIn)) {
                    String toPath = cacheMap.getPath(fromIn);
                    File fileTest = new File(toPath);
                    if (fileTest.exists()) {
                        cacheMap.setState(fromIn, CacheState.READY); // move to ready state to allow future queries to see.
                        canDownload = false;
                        // if the file is already in the cache, send a "message".
                        Intent intentStatus = new Intent();
                        intentStatus.setAction("net.mivorio.dev260045.app795559.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
                        intentStatus.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", fromIn);
                        intentStatus.putExtra("net.mivorio.dev260045.app795559.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intentStatus);
                        retval = true;
                    }
                }
            }
            if (canDownload) {
                if (FileUtils.isExternalStorageWritable()) {
                    // Setting QUEUED goes through the status listener, which marks the cache as
                    // changed and tells the app.
                    cacheMap.setState(fromIn, CacheState.QUEUED);
                    // make sure our cache DIR exists first, or we get an error...
                    File cacheDir = new File(cacheMap.getCacheDir());
                    // Creates the cache directory and any missing parents before a path inside it
                    // is made.
                    final boolean madeDirs = cacheDir.mkdirs();
                    // The new path is stored in the map and read back for TO_PATH, so the map and
                    // the downloader use the same path.
                    String newPath = cacheMap.createPath(fromIn);
                    cacheMap.setPath(fromIn, newPath);
                    Intent intentDownload = new Intent(this, FileDownloader.class);
                    intentDownload.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", fromIn);
                    intentDownload.putExtra("net.mivorio.dev260045.app795559.extra.TO_PATH", cacheMap.getPath(fromIn));
                    intentDownload.putExtra("net.mivorio.dev260045.app795559.extra.ACCEPT_HEADER", "audio/*");
                    intentDownload.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", play);
                    // The downloader receiver compares AUDIO_CACHE_FILENAME in its broadcasts with
                    // cacheFileName to tell whether the download belongs to the current file,
                    // which may have changed in the meantime.
                    intentDownload.putExtra("net.mivorio.dev260045.app795559.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                    intentDownload.putExtra("net.mivorio.dev260045.app795559.extra.TIMESTAMP", System.currentTimeMillis());
                    if (intent != null) {
                        intentDownload.putExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT", intent);
                    }
                    // The overwrite argument only governs the cache check above; the downloader is
                    // sent false here in both cases.
                    intentDownload.putExtra("net.mivorio.dev260045.app795559.extra.OVERWRITE", false);
                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    badMimeTypes.add("text/html");
                    intentDownload.putStringArrayListExtra("net.mivorio.dev260045.app795559.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                    startService(intentDownload);
                    // Marked pending only once the download service has been started, so the final
                    // check keeps the notification count for it.
                    addPending(fromIn);
                    retval = true;
                }
            }
        }
        // When nothing was started, for example a file already in the cache, this balances the
        // increment made above.
        if (!isPending(fromIn)) finishDownload();
        return retval;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The request goes to the downloader, whose
     * CANCELLED broadcast then updates the state, clears the pending entry and calls
     * finishDownload through FileDownloaderReceiver.
     */
    public final void cancelDownload(String from) {
        if (cacheMap != null && from != null && from.length() > 0) {
            final CacheState state = cacheMap.getState(from);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                // let the FileDownloader handle the cancel internally.
                Intent downloadCancel = new Intent("net.mivorio.dev260045.app795559.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                downloadCancel.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", from);
                downloadCancel.putExtra("net.mivorio.dev260045.app795559.extra.TIMESTAMP", System.currentTimeMillis());
                downloadCancel.putExtra("net.mivorio.dev260045.app795559.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                startService(downloadCancel);
            }
        }
    }

    /**
     * Returns true once a cached item has been found with writable storage, before any
     * asynchronous delete finishes and even when its path is empty, in which case nothing changes.
     * An existing file is deleted asynchronously and the item reset to not cached and READY in the
     * callback; a missing file resets the item at once without a DELETED broadcast.
     */
    public final boolean delete(String from) {
        boolean success = false;
        if (cacheMap != null && from != null && from.length() > 0 && FileUtils.isExternalStorageWritable()) {
            if (cacheMap.isCached(from)) {
                final String path = cacheMap.getPath(from);
                if (path != null && path.length() > 0) {
                    File fileTest = new File(path);
                    if (fileTest.exists()) {
                        FileDeleter dlt = new FileDeleter(deleted -> {
                            if (deleted) {
                                cacheMap.setCached(from, false);
                                cacheMap.setState(from, CacheState.READY);
                                sendDeleted(from, path);
                            } else {
                                sendError(from, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        dlt.execute(path);
                    } else {
                        cacheMap.setCached(from, false);
                        cacheMap.setState(from, CacheState.READY);
                    }
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * The argument must not be null, since its length is read first. Files marked not found and
     * the current file are skipped; otherwise the loader is asked to load with MERGE_AND_DELETE,
     * and its LOADED broadcast leads to mergeCache.
     */
    public final void loadAndMerge(String from) {
        if (from.length() > 0) {
            boolean notFound = false;
            if (from.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + from, false);
                }
            }
            if (!notFound && !from.equals(cacheFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev260045.app795559.extra.FILENAME", from);
                intent.putExtra("net.mivorio.dev260045.app795559.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * The argument must not be null. Naming the current file does nothing. With no current file
     * yet, the map in use is merged into the one for the new file. Otherwise the current map is
     * stored and saved under its old name, then the switch happens without merging; with no map at
     * all, it switches directly.
     */
    public final void setCurrentFile(String from) {
        if (from.length() > 0) {
            if (cacheMap != null) {
                if (from.equals(cacheFileName)) {
                    return;
                }
                if (cacheFileName == null || cacheFileName.length() <= 0) {
                    // no current file yet, so the existing cache is merged into the new one.
                    switchCache(from, true);
                    return;
                }
                // save the current file before switching.
                putCache(cacheFileName, cacheMap);
                saveCache(cacheFileName);
            }
            switchCache(from, false);
        }
    }

    /**
     * Returns "" when there is no map, otherwise whatever the map holds for the key.
     */
    public final String getPath(String from) {
        if (cacheMap != null) {
            return cacheMap.getPath(from);
        }
        return "";
    }

    // the absolute path of a file name as kept in a CacheItem.
    public final String getFilePath(String fileName) {
        // Absolute names come back unchanged, as do all names when there is no map; a relative
        // name such as "a.mp3" is joined to the map's cache directory through
        // FileUtils.withTrailingSeparator.
        if (new File(fileName).isAbsolute() || cacheMap == null) {
            return fileName;
        }
        return FileUtils.withTrailingSeparator(cacheMap.getCacheDir()) + fileName;
    }

    /**
     * False when there is no map, otherwise the map's cached flag for the key.
     */
    public final boolean isInCache(String from) {
        if (cacheMap != null) {
            return cacheMap.isCached(from);
        }
        return false;
    }

    /**
     * False when there is no map, otherwise whether the map tracks the key.
     */
    public final boolean isTracked(String from) {
        if (cacheMap != null) {
            return cacheMap.isTracked(from);
        }
        return false;
    }

    public final CacheItem getItem(String from) {
        if (cacheMap != null) {
            return cacheMap.getItem(from);
        }
        // Without a map an empty item is returned, so callers never get null from this method.
        return CacheItem.empty();
    }

    /**
     * Sets the item's cached flag; does nothing when there is no map.
     */
    public final void setItemFlag(String from, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(from, flag);
        }
    }

    /**
     * Does nothing without a map; with one, the change reaches the status listener through the
     * map.
     */
    public final void setItemState(String from, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(from, state);
        }
    }

    /**
     * Does nothing when there is no map.
     */
    public final void setProgress(String from, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(from, progress);
        }
    }

    @Override
    public IBinder onBind(Intent intentIn) {
        // Bound clients get this service through ServiceBinder and call its public methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again, instead of
        // onBind.
        return true;
    }

    @Override
    public int onStartCommand(Intent intentIn, int flags, int startId) {
        // The action is read and compared directly, so every start intent must carry one.
        String action = intentIn.getAction();
        // START only brings the service up; onCreate has already done the setup.
        if (action.equals("net.mivorio.dev260045.app795559.AudioCache.action.START")) {
            // nothing to do.
        } else if (action.equals("net.mivorio.dev260045.app795559.AudioCache.action.SAVE_CACHE")) {
            final String fileNameTemp = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.FILENAME");
            String fileName = fileNameTemp;
            // Without a FILENAME extra the current cache file is used.
            if (fileName == null || fileName.length() == 0) {
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    fileName = cacheFileName;
                }
            }
            final boolean onlyIfChanged = intentIn.getBooleanExtra("net.mivorio.dev260045.app795559.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set and no change since the last save nothing is written;
            // without it the save always starts.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("net.mivorio.dev260045.app795559.AudioCache.action.LOAD_CACHE")) {
            final String fileNameTemp = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.FILENAME");
            String fileName = fileNameTemp;
            // Without a FILENAME extra the current cache file is reloaded.
            if (fileName == null || fileName.length() == 0) {
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    fileName = cacheFileName;
                }
            }
            loadFile(fileName);
        } else if (action.equals("net.mivorio.dev260045.app795559.AudioCache.action.SET_ITEM")) {
            // no longer handled here.
        } else if (action.equals("net.mivorio.dev260045.app795559.AudioCache.action.DOWNLOAD")) {
            final String from = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.FROM_URI");
            final boolean overwrite = intentIn.getBooleanExtra("net.mivorio.dev260045.app795559.extra.OVERWRITE", false);
            final boolean autoplay = intentIn.getBooleanExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intentIn.getParcelableExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT");
            // Missing extras default to no overwrite, no autoplay and no callback intent.
            downloadWithOptions(from, overwrite, autoplay, pendingIntent);
        } else if (action.equals("net.mivorio.dev260045.app795559.AudioCache.action.DELETE")) {
            final String from = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.FROM_URI");
            delete(from);
        }
        // START_NOT_STICKY: the system does not restart the service after killing it, so pending
        // start intents are not redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything broadcasts or registers; every send and receiver below goes
        // through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26, and the notification builder needs the
        // "audio_cache" channel there.
        if (Build.VERSION.SDK_INT >= 26) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Low importance, hidden on the lock screen, with no badge, lights or vibration keeps
            // download progress quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY map is replaced too, so listeners are never attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Without this the initial map's state changes would neither mark the cache as changed nor
        // reach the app.
        cacheMap.statusListener = statusListener; // as soon as we have a cacheMap its safe to attach the status listener
        if (downloaderReceiver == null) {
            // Downloader results, which FileDownloaderReceiver turns into map updates and app
            // broadcasts.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev260045.app795559.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev260045.app795559.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.mivorio.dev260045.app795559.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app795559.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Saver results; savingFileName starts as "" so no saver broadcast matches until a
            // save has been started.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev260045.app795559.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app795559.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // Loader results, including FILE_NOT_FOUND for merge-loads; loadingFileName starts as
            // "" for the same reason.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev260045.app795559.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.mivorio.dev260045.app795559.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app795559.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // Updater results for downloads recorded in cache files other than the current one.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app795559.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.mivorio.dev260045.app795559.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev260045.app795559.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no results arrive at a service being destroyed.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A pending change starts a save in the separate saver service.
        saveIfChanged();
        if (cacheMap != null) {
            // NULLIFY all status and delete listeners.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null; // destroy the personal reference to this cache
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Ignores a null or empty name and a repeat request for the file being loaded; otherwise
     * records the name, starts the loader and clears a queued load for the same name.
     */
    final void loadFile(String filenameIn) {
        if (filenameIn != null && filenameIn.length() > 0) {
            // make sure we are not currently loading it
            if (!filenameIn.equals(loadingFileName)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev260045.app795559.extra.FILENAME", filenameIn);
                loadingFileName = filenameIn;
                startService(intent);
                if (filenameIn.equals(queuedLoadFileName)) {
                    queuedLoadFileName = "";
                }
            }
        }
    }

    /**
     * Receives the results of startSetDownloaded. SAVED fires the autoplay callback when one was
     * requested, then always sends DOWNLOADED, and a pending key is also cleared and
     * finishDownload called. CANCELLED and ERROR only clear a pending key, without any app
     * broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context contextIn, Intent intentIn) {
            String action = intentIn.getAction();
            if ("net.mivorio.dev260045.app795559.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String keyEntry = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.KEY");
                if (keyEntry != null && keyEntry.length() > 0) {
                    final String path = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.PATH");
                    final boolean autoplay = intentIn.getBooleanExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent intent = intentIn.getParcelableExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT");
                        if (intent != null) {
                            try {
                                // A cancelled callback intent is ignored, so the DOWNLOADED
                                // broadcast below still goes out.
                                intent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // not much we can do....
                            }
                        }
                    }
                    if (isPending(keyEntry)) {
                        removePending(keyEntry);
                        sendDownloaded(keyEntry, path);
                        finishDownload();
                    } else {
                        // not pending, but still send downloaded event.
                        sendDownloaded(keyEntry, path);
                    }
                }
            } else if ("net.mivorio.dev260045.app795559.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String keyEntry = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.KEY");
                if (keyEntry != null && keyEntry.length() > 0) {
                    if (isPending(keyEntry)) {
                        removePending(keyEntry);
                        finishDownload();
                    }
                }
            } else if ("net.mivorio.dev260045.app795559.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String keyEntry = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.KEY");
                if (keyEntry != null && keyEntry.length() > 0) {
                    if (isPending(keyEntry)) {
                        removePending(keyEntry);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Turns downloader broadcasts into map updates, pending-set changes and app broadcasts. Each
     * action is handled only for a non-empty URI that belongs to the current cache file or is
     * tracked by the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context contextIn, Intent intentIn) {
            String action = intentIn.getAction();
            final String fileForIntent = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.AUDIO_CACHE_FILENAME");
            final boolean sameFile;
            // A null file name counts as another file; the comparison uses cacheFileName at
            // arrival time, not when the download was started.
            if (fileForIntent != null && fileForIntent.equals(cacheFileName)) {
                sameFile = true;
            } else {
                sameFile = false;
            }
            if ("net.mivorio.dev260045.app795559.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (sameFile || cacheMap.isTracked(from)) {
                        String to = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.TO_PATH");
                        cacheMap.setState(from, CacheState.DOWNLOADING);
                        // Also records downloads started outside downloadWithOptions, so their
                        // later outcome calls finishDownload.
                        addPending(from);
                        Intent intentStatus = new Intent();
                        intentStatus.setAction("net.mivorio.dev260045.app795559.AudioCache.broadcast.DOWNLOADING");
                        intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
                        intentStatus.putExtra("net.mivorio.dev260045.app795559.extra.FROM_URI", from);
                        intentStatus.putExtra("net.mivorio.dev260045.app795559.extra.TO_PATH", to);
                        broadcastManager.sendBroadcast(intentStatus);
                    }
                }
            }
            if ("net.mivorio.dev260045.app795559.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (sameFile || cacheMap.isTracked(from)) {
                        String to = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.TO_PATH");
                        // The cached flag is set before the DOWNLOADED state, so a status change
                        // handler sees the item as cached.
                        cacheMap.setCached(from, true);
                        cacheMap.setState(from, CacheState.DOWNLOADED);
                        final boolean autoplay = intentIn.getBooleanExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent intent = intentIn.getParcelableExtra("net.mivorio.dev260045.app795559.extra.AUTOPLAY_INTENT");
                            if (intent != null) {
                                try {
                                    intent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // not much we can do....
                                }
                            }
                        }
                        // Decided before removePending, which would otherwise make isPending
                        // false.
                        boolean finish = false;
                        if (sameFile || isPending(from)) {
                            finish = true;
                        }
                        removePending(from);
                        sendDownloaded(from, to);
                        if (finish) {
                            finishDownload();
                        }
                    }
                    // Runs even when the current map tracks the URI, so the cache file named in
                    // the request always records it through the updater.
                    if (!sameFile) {
                        // the download belongs to another cache file, so another service
                        // records it in that file.
                        String to = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.TO_PATH");
                        startSetDownloaded(fileForIntent, from, to, intentIn);
                    }
                }
            }
            if ("net.mivorio.dev260045.app795559.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (sameFile || cacheMap.isTracked(from)) {
                        long current = intentIn.getLongExtra("net.mivorio.dev260045.app795559.extra.PROGRESS_BYTES", 0);
                        long max = intentIn.getLongExtra("net.mivorio.dev260045.app795559.extra.TOTAL_BYTES", 0);
                        String to = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.TO_PATH");
                        String title = "";
                        if (to != null) {
                            title = fileNameOf(to);
                        }

                        // Reusing the foreground notification's id replaces it in place; a zero
                        // total from a missing extra gives an empty progress bar.
                        Notification notification = getNotificationBuilder().setContentText(title).setProgress((int) max, (int) current, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("net.mivorio.dev260045.app795559.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (sameFile || cacheMap.isTracked(from)) {
                        // The state is set even when the URI is not pending; the count is only
                        // lowered for the current file or a pending URI.
                        cacheMap.setState(from, CacheState.CANCELLED);
                        if (sameFile || isPending(from)) {
                            removePending(from);
                            finishDownload();
                        }
                    }
                }
            }
            if ("net.mivorio.dev260045.app795559.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (sameFile || cacheMap.isTracked(from)) {
                        // The downloader's message travels in the FILE extra of the app ERROR
                        // broadcast; without a message a generic error is sent.
                        cacheMap.setState(from, CacheState.ERROR);
                        final String message = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent intentStatus = new Intent();
                            intentStatus.setAction("net.mivorio.dev260045.app795559.AudioCache.broadcast.ERROR");
                            intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
                            intentStatus.putExtra("net.mivorio.dev260045.app795559.extra.FILE", message);
                            broadcastManager.sendBroadcast(intentStatus);
                        } else {
                            sendError();
                        }
                        if (sameFile || isPending(from)) {
                            removePending(from);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on broadcasts for the file in savingFileName. SAVED stamps the save time and tells
     * the app; CANCELLED and ERROR report to the app. Each of the three clears savingFileName and
     * then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context contextIn, Intent intentIn) {
            String action = intentIn.getAction();
            if ("net.mivorio.dev260045.app795559.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String intentFile = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.FILENAME");
                if (intentFile != null && intentFile.equals(savingFileName)) {
                    // Example: a change at 5000 and this save ending at 6000 make hasChanged false
                    // until the next change.
                    lastSavedTime = System.currentTimeMillis();
                    Intent intentStatus = new Intent();
                    intentStatus.setAction("net.mivorio.dev260045.app795559.AudioCache.broadcast.SAVED");
                    intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
                    intentStatus.putExtra("net.mivorio.dev260045.app795559.extra.FILENAME", intentFile);
                    broadcastManager.sendBroadcast(intentStatus);
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
            if ("net.mivorio.dev260045.app795559.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String intentFile = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.FILENAME");
                if (intentFile != null && intentFile.equals(savingFileName)) {
                    sendCancelled(intentFile);
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }

            }
            if ("net.mivorio.dev260045.app795559.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String from = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.FILENAME");
                if (from != null && from.equals(savingFileName)) {
                    sendError();
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        loadFile(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }

        }
    }

    /**
     * LOADED with MERGE_AND_DELETE goes to mergeCache. A plain LOADED is used only while its file
     * is still current: switchCache with merging keeps changes made during the load, the change is
     * stamped and the app told. A load for a file no longer current leaves loadingFileName set.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context contextIn, Intent intentIn) {
            String action = intentIn.getAction();
            if ("net.mivorio.dev260045.app795559.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String intentFile = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.FILENAME");
                if (intentFile != null && intentFile.length() > 0) {
                    if (intentIn.getBooleanExtra("net.mivorio.dev260045.app795559.extra.MERGE_AND_DELETE", false)) {
                        final boolean merged = mergeCache(intentFile);
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(intentFile);
                        }
                    } else {
                        if (intentFile.equals(cacheFileName)) {
                            switchCache(intentFile, true);
                            if (intentFile.equals(queuedLoadFileName)) {
                                queuedLoadFileName = "";
                            }
                            // mark the change, which can lead to an autosave.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(intentFile);
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ("net.mivorio.dev260045.app795559.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String intentFile = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.FILENAME");
                if (intentFile != null && intentFile.equals(loadingFileName)) {
                    sendCancelled(intentFile);
                    loadingFileName = "";
                }
            }
            // A missing merge file is marked quietly so loadAndMerge skips it later; a missing
            // plain load is reported as a generic error only when it matches loadingFileName.
            if ("net.mivorio.dev260045.app795559.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String from = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.FILENAME");
                if (intentIn.getBooleanExtra("net.mivorio.dev260045.app795559.extra.MERGE_AND_DELETE", false)) {
                    // quiet not found...
                    markNotFound(AudioCacheService.this, from);
                } else {
                    if (from != null && from.equals(loadingFileName)) {
                        sendError(); // reported as a generic error.
                        loadingFileName = "";
                    }
                }
            }
            // Errors from merge-loads are ignored; a plain load error is reported only when it
            // matches loadingFileName.
            if ("net.mivorio.dev260045.app795559.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String from = intentIn.getStringExtra("net.mivorio.dev260045.app795559.extra.FILENAME");
                if (!intentIn.getBooleanExtra("net.mivorio.dev260045.app795559.extra.MERGE_AND_DELETE", false)) {
                    if (from != null && from.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

}
