/*
 * Exercises each station's PlaylistManager IntentService: each test builds the service with
 * Robolectric, calls its onHandleIntent directly through reflection, then idles the main looper so
 * the local broadcasts are delivered. For every name in activity_000_classes it sends LOAD, hands
 * a template playlist to the manager's static setter, sends EXPAND with four resource ids and the
 * save flag, then sends LOAD again. Each broadcast is recorded as the last part of its action name
 * plus its STATUS extra. A RadioServer on port 8000 runs for the whole class, because expansion
 * fetches over HTTP; the failure test stops it to force an error.
 */
package net.mivorio.dev260045.app795559;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import radio.RadioServer;

/** The LOAD / EXPAND / SAVE protocol of the 28 station playlist managers, as the station screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Actions use a prefix for each station, built in the tests, while the extra names share this
     * one prefix.
     */
    private static final String PKG = "net.mivorio.dev260045.app795559.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * The failure test reassigns this field when it restarts the server, so stopServer stops the
     * live instance.
     */
    private static RadioServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = RadioServer.start(8000);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void loadNotFoundThenExpandAndSaveThenLoadFresh() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String name : app.getResources().getStringArray(R.array.activity_000_classes)) {
            String prefix = PKG + name + ".PlaylistManager.";
            String file = name + "_playlist.json";
            List<String> received = new ArrayList<String>();
            // Unregistered after each station, so receivers do not pile up over the loop.
            BroadcastReceiver receiver = listen(app, prefix, received);
            // Each station's manager class is named "<name>_PlaylistManager" in this package.
            Class<?> manager = Class.forName(PKG + name + "_PlaylistManager");

            // With no saved file yet, the first LOAD is expected to answer NOT_FOUND.
            run(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
            expand(name, manager);
            // The save writes into the application's private files directory.
            assertTrue(name, app.getFileStreamPath(file).exists());

            // The second LOAD reads the file just saved and is expected to answer PLAYLIST_LOADED.
            run(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

            assertEquals(name, "[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]",
                    received.toString());
        }
    }

    @Test
    public void aFailedExpansionSavesNothingAndTheNextOpenExpandsAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String prefix = PKG + "Radio231731.PlaylistManager.";
        String file = "Radio231731_playlist.json";
        List<String> received = new ArrayList<String>();
        listen(app, prefix, received);
        // Without the server, the expansion's fetches fail; the finally block restarts the server
        // even if expand throws, so later tests still find it.
        server.stop();
        try {
            expand("Radio231731", Radio231731_PlaylistManager.class);
        } finally {
            server = RadioServer.start(8000);
        }
        // Only the error is broadcast: no EXPANDED and no SAVED.
        assertEquals("[ERROR ERROR_EXPANDING]", received.toString());
        assertFalse(app.getFileStreamPath(file).exists());

        received.clear();
        // Since nothing was saved, the next LOAD again finds nothing, and a new expansion with the
        // server back succeeds.
        run(Radio231731_PlaylistManager.class, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
        expand("Radio231731", Radio231731_PlaylistManager.class);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received.toString());
        // The expanded item's title comes from the fetched entry, not from the template.
        assertEquals("Radio 231731", Radio231731_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }

    /** Registers a receiver that notes each broadcast of the manager as its last name part and status. */
    private static BroadcastReceiver listen(Application app, String prefix, final List<String> received) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, action "...broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND
                // becomes "PLAYLIST_NOT_LOADED NOT_FOUND".
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (status == null ? "" : " " + status));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return receiver;
    }

    /** As the screen does: hands its template over, then asks for the expansion of its four arrays, saved after. */
    private static void expand(String name, Class<?> manager) throws Exception {
        // Id and owner are both the station's full class name.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(PKG + name, PKG + name);
        // substring(5) drops "Radio", so Radio231731 gives
        // ".../radio_playlist_795559_260045_231731".
        template.folder = name + "/radio_playlist_795559_260045_" + name.substring(5);
        setTemplate(manager, template.build());
        // SAVE_AFTER_EXPANDING asks the manager to write the result to FILENAME once expanded.
        Intent expand = new Intent(PKG + name + ".PlaylistManager.action.EXPAND")
                .putExtra(EXTRA + "FILENAME", name + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[] arrays = {"files", "titles", "descriptions", "types"};
        // Looks up each id by reflection, so FILES_RES_ID gets R.array.<name>_track_files, and so
        // on for titles, descriptions and types.
        for (int i = 0; i < extras.length; i++) {
            expand.putExtra(EXTRA + extras[i] + "_RES_ID",
                    R.array.class.getField(name + "_track_" + arrays[i]).getInt(null));
        }
        run(manager, expand);
    }

    /** Delivers the intent to a new manager instance as the framework's worker thread would. */
    private static void run(Class<?> manager, Intent intent) throws Exception {
        // Robolectric creates the service but does not run onHandleIntent, so the intent is
        // handled here on the calling thread.
        IntentService service = (IntentService) Robolectric.buildIntentService(manager.asSubclass(IntentService.class), intent)
                .create().get();
        Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        service.onDestroy();
        // LocalBroadcastManager delivers through the main looper, so broadcasts reach the
        // receivers only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setTemplate(Class<?> manager, Playlist template) throws Exception {
        // Calls every setter that takes a single Playlist, with a null receiver, so the matched
        // setters must be static; if several match, each of them gets the template.
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().startsWith("set") && m.getParameterTypes().length == 1
                    && m.getParameterTypes()[0] == Playlist.class) {
                m.setAccessible(true);
                m.invoke(null, template);
            }
        }
    }
}
