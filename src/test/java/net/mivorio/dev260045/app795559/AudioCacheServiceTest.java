/*
 * Exercises AudioCacheService against a local RadioServer and runs the helper IntentServices it
 * starts by hand. deliverStarted passes each recorded start intent to one live instance per helper
 * class. await repeats delivery, looper idling and a short sleep until the receiver registered in
 * setUp has recorded a broadcast of the wanted action. Tests check results through those
 * broadcasts, the service's items and cache maps, files on disk and whether foreground was
 * stopped. Every service built is kept in controllers or helpers, so tearDown can destroy it
 * before the receiver is unregistered and the server stopped.
 */
package net.mivorio.dev260045.app795559;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app795559.CacheItem.CacheState;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import radio.RadioServer;

/** AudioCacheService with its helper services: download, save and load of the index, delete, cancel, errors. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the app uses; await, statuses and the assertions
     * prepend it to the short names.
     */
    private static final String X = "net.mivorio.dev260045.app795559.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order: await removes only the one it returns, while statuses empties
     * the list.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Keyed by helper class, so a later intent for the same class reaches the same object through
     * onStartCommand.
     */
    private final Map<Class<?>, IntentService> helpers = new HashMap<Class<?>, IntentService>();
    /**
     * Every AudioCacheService built by newService, so destroyServices can destroy each one.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<ServiceController<?>>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private RadioServer server;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, which url() reads back through getPort().
        server = RadioServer.start(0);
        // Storage starts out writable for every test; storageServerAndIndexErrors switches it to
        // read-only to make download refuse.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "AudioCache.broadcast.STATUS_CHANGE", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.CANCELLED", "AudioCacheLoader.broadcast.ERROR"}) {
            filter.addAction(X + action);
        }
        // An IntentFilter matches only intents whose categories it all holds, so the default
        // category is added here for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager's instance outlives the test: leave no receiver behind
        destroyServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop();
    }

    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    private void destroyServices() {
        // Helpers are not kept as controllers, so their onDestroy is called directly after the
        // controllers are destroyed.
        for (int i = 0; i < controllers.size(); i++) {
            controllers.get(i).destroy();
        }
        controllers.clear();
        for (IntentService helper : helpers.values()) {
            helper.onDestroy();
        }
        helpers.clear();
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    /** Hands the intents the app started to the helper services, one live instance per service as the system does. */
    private void deliverStarted() throws Exception {
        Intent intent;
        // getNextStartedService pops the recorded start intents in order and returns null once
        // none are left, which ends the loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            IntentService service = helpers.get(type);
            if (service == null) {
                service = Robolectric.buildIntentService(type, intent).create().get();
                helpers.put(type, service);
            }
            // startId grows on each delivery, so every intent reaches the service as a distinct
            // start.
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs started services and the main looper until a broadcast of that action arrives, and takes it. */
    private Intent await(String action) throws Exception {
        // Downloads run on threads talking to the real server, beside the looper, so this polls
        // for up to ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            deliverStarted();
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < received.size(); i++) {
                // The whole list is searched, not just its head, so earlier broadcasts of other
                // actions stay for later awaits or for statuses().
                if ((X + action).equals(received.get(i).getAction())) {
                    return received.remove(i);
                }
            }
            Thread.sleep(10);
        }
        // fail throws, so the return after it is never reached.
        fail("No broadcast " + action);
        return null;
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<String>();
        for (int i = 0; i < received.size(); i++) {
            if ((X + "AudioCache.broadcast.STATUS_CHANGE").equals(received.get(i).getAction())) {
                // Status names in order, for example "QUEUED", then "DOWNLOADING", then
                // "DOWNLOADED".
                statuses.add(received.get(i).getStringExtra(X + "extra.STATUS"));
            }
        }
        // Every recorded broadcast is cleared, not only the status ones, so later checks start
        // from an empty list.
        received.clear();
        return statuses;
    }

    @Test
    public void downloadIsCachedSavedLoadedBackAndDeleted() throws Exception {
        String index = "Radio231717_cache.dat";
        AudioCacheService service = newService();
        service.setCurrentFile(index);
        await("AudioCache.broadcast.ERROR"); // no index file yet

        String uri = url("/231717/show.wav");
        assertTrue(service.download(uri));
        Intent progress = await("FileDownloader.broadcast.PROGRESS");
        // The server sends 16044 bytes for this path, and the file on disk must end up the same
        // length.
        assertEquals(16044, progress.getLongExtra(X + "extra.TOTAL_BYTES", 0));
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
        String path = service.getPath(uri);
        assertEquals(path, downloaded.getStringExtra(X + "extra.TO_PATH"));
        assertEquals(16044, new File(path).length());
        assertTrue(path.startsWith(Environment.getExternalStorageDirectory() + "/Android/data/"));
        CacheItem item = service.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // Going through the item's fileName gives the same path as looking up the URI directly.
        assertEquals(path, service.getFilePath(item.fileName));

        await("AudioCache.broadcast.SAVED"); // the last download's end saves the index
        // Once the save ends, both the cache service and the saver helper have left the
        // foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(helpers.get(AudioCacheSaver.class)).isForegroundStopped());
        assertTrue(app.getFileStreamPath(index).exists());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());

        // a new service, with nothing in memory, loads the index back
        destroyServices();
        // Dropping the in-memory map for this index makes the new service read the file written by
        // the saver.
        AudioCacheService.putCache(index, null);
        AudioCacheService restarted = newService();
        restarted.setCurrentFile(index);
        await("AudioCache.broadcast.LOADED");
        // The item read back from the file equals the one held before the restart.
        assertEquals(item, restarted.getItem(uri));
        assertEquals(path, restarted.getPath(uri));
        // downloading it again finds it in the cache: no download, the index is saved, the notification goes
        assertTrue(restarted.download(uri));
        assertEquals(CacheState.READY, restarted.getItem(uri).state);
        // Only the saver is started, and no downloader, because the file is already cached.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        // Foreground is stopped at once, with no looper run, since nothing is downloading.
        assertTrue(shadowOf(restarted).isForegroundStopped());

        assertTrue(restarted.delete(uri));
        Intent deleted = await("AudioCache.broadcast.DELETED");
        assertEquals(path, deleted.getStringExtra(X + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(restarted.isInCache(uri));
        // After delete the item is still tracked, but its state is back to READY and it is no
        // longer in the cache.
        assertEquals(CacheState.READY, restarted.getItem(uri).state);
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnIndex() throws Exception {
        AudioCacheService service = newService();
        service.setCurrentFile("Radio231752_cache.dat");
        await("AudioCache.broadcast.ERROR");
        String uri = url("/231752/show.wav");
        assertTrue(service.download(uri));
        service.setCurrentFile("Radio231759_cache.dat"); // before the download ends
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(X + "extra.FROM_URI"));
        // getCache reads the in-memory map for an index name, here the one that was current when
        // the download began.
        AudioCacheMap first = AudioCacheService.getCache("Radio231752_cache.dat");
        assertTrue(first.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, first.getState(uri));
        assertEquals(first.getPath(uri), downloaded.getStringExtra(X + "extra.TO_PATH"));
        // The index that is now current never saw this URI.
        assertFalse(service.isTracked(uri));
        assertTrue(shadowOf(helpers.get(AudioCacheUpdater.class)).isForegroundStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService service = newService();
        // The download of this path is still running when its first progress broadcast arrives, so
        // the cancel lands mid-transfer.
        String uri = url("/231724/stream");
        assertTrue(service.download(uri));
        Intent progress = await("FileDownloader.broadcast.PROGRESS");
        Notification notification = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The notification's progress equals the byte count in the progress broadcast, and its
        // text is the URI's last path segment.
        assertEquals(progress.getLongExtra(X + "extra.PROGRESS_BYTES", 0), notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("stream", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        service.cancelDownload(uri);
        await("FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheState.CANCELLED, service.getItem(uri).state);
        // Cancel leaves neither the final file nor its ".part" file behind.
        assertFalse(new File(service.getPath(uri)).exists());
        assertFalse(new File(service.getPath(uri) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void storageServerAndIndexErrors() throws Exception {
        AudioCacheService service = newService();
        // With read-only storage, download returns false and starts no service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        String uri = url("/231731/show.wav");
        assertFalse(service.download(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.isTracked(uri));
        assertTrue(shadowOf(service).isForegroundStopped()); // no download started, so the notification goes

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String missing = url("/231731/missing.wav");
        assertTrue(service.download(missing));
        Intent error = await("AudioCache.broadcast.ERROR");
        // The server's 404 reply shows up in the error broadcast's FILE extra, and the item's
        // state becomes ERROR.
        assertTrue(error.getStringExtra(X + "extra.FILE").contains("404"));
        assertEquals(CacheState.ERROR, service.getItem(missing).state);
        assertTrue(shadowOf(service).isForegroundStopped());

        // a garbled index file is a load error
        FileOutputStream out = app.openFileOutput("Radio231738_cache.dat", Context.MODE_PRIVATE);
        out.write(new byte[] {0, 0, 0, 1, 0, 1, 'x', 0, 0, 0, 1, 'X'});
        out.close();
        service.setCurrentFile("Radio231738_cache.dat");
        // The loader reports the file it failed on first, and the service's own ERROR broadcast
        // follows.
        assertEquals("Radio231738_cache.dat", await("AudioCacheLoader.broadcast.ERROR").getStringExtra(X + "extra.FILENAME"));
        await("AudioCache.broadcast.ERROR");
    }

    @Test
    public void legacyIndexIsMergedOnceAndDeleted() throws Exception {
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setState("http://example.com/a.mp3", CacheState.QUEUED);
        // AudioCacheSaver.write puts a one-entry map under the legacy file name.
        AudioCacheSaver.write(app, "audio_cache.dat", legacy);
        AudioCacheService service = newService();
        service.setCurrentFile("Radio231745_cache.dat");
        await("AudioCache.broadcast.ERROR"); // no station index yet
        // loadAndMerge merges the legacy file into the current index; LOADED names the merged
        // file, not the current one.
        service.loadAndMerge("audio_cache.dat");
        assertEquals("audio_cache.dat", await("AudioCache.broadcast.LOADED").getStringExtra(X + "extra.FILENAME"));
        assertEquals(CacheState.QUEUED, service.getItem("http://example.com/a.mp3").state);
        // The legacy file is deleted through work the looper runs, so this idles until the file is
        // gone.
        while (app.getFileStreamPath("audio_cache.dat").exists()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The preference marks the legacy file as gone, so a second loadAndMerge finds nothing to
        // do.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_audio_cache.dat", false));
        service.loadAndMerge("audio_cache.dat");
        // No service is started on the second call.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
