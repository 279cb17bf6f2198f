/*
 * Runs every station screen listed in stations() through the same user actions: opening, playing
 * and pausing, track info, sharing, repeat and shuffle, refresh, and up navigation. Before each
 * test, a radio server is started on port 8000, an AppHost is created and the screen is fully set
 * up. After each action, run() lets the host process the queued work. After each test, the screen
 * is torn down along with the host's audio and the server. Resources are looked up by prefixing
 * the station's class name, so each screen's titles, track files and types come from its own
 * arrays.
 */
package net.mivorio.dev260045.app795559;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import radio.RadioServer;

/**
 * Each station screen doing its jobs as a user would, against the stand-in radio server on port 8000, with
 * {@link AppHost} running the services.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {
    private static final String P = "net.mivorio.dev260045.app795559.";

    /** The station screens under test, by class name. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        // Each name is both the activity class under P and the prefix of that screen's resources,
        // so a new row here needs matching resources.
        return Arrays.asList(new Object[][] {
            {"Radio231717"}, {"Radio231724"}, {"Radio231731"}, {"Radio231738"}, {"Radio231745"}, {"Radio231752"}, {"Radio231759"},
            {"Radio231773"}, {"Radio231784"}, {"Radio231799"}, {"Radio231806"}, {"Radio231838"}, {"Radio231845"}, {"Radio231852"},
            {"Radio231866"}, {"Radio231873"}, {"Radio231880"}, {"Radio231894"}, {"Radio231901"}, {"Radio231915"}, {"Radio231922"},
            {"Radio231929"}, {"Radio231936"}, {"Radio231950"}, {"Radio231972"}, {"Radio231998"}, {"Radio232005"}, {"Radio232012"},
        });
    }

    private final String station;
    private final Application app = RuntimeEnvironment.getApplication();
    private RadioServer server;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public StationScreenTest(String station) {
        this.station = station;
    }

    private void startServer() throws Exception {
        server = RadioServer.start(8000);
    }

    private void stopServer() {
        server.stop();
        server = null;
    }

    @Before
    public void openScreen() throws Exception {
        startServer();
        host = new AppHost(app);
        // setup() drives the activity through create, start and resume, so its views and options
        // menu exist before the first test step.
        controller = Robolectric.buildActivity(Class.forName(P + station).asSubclass(Activity.class)).setup();
        screen = controller.get();
        // Lets the host handle the work started while the screen came up, such as the manager
        // actions that the first test checks.
        run();
    }

    @After
    public void closeScreen() throws Exception {
        // The activity is taken down first and run() called again, so work queued by its teardown
        // is handled before the audio is destroyed and the server stopped.
        controller.pause().stop().destroy();
        run();
        host.audio.destroy();
        stopServer();
    }

    private void run() throws Exception {
        host.run();
    }

    private int res(String type, String name) {
        // Looks up a resource named after the station, e.g. array Radio231717_track_titles;
        // getIdentifier gives 0 when no such resource exists.
        return app.getResources().getIdentifier(station + name, type, app.getPackageName());
    }

    private String[] titles() {
        return app.getResources().getStringArray(res("array", "_track_titles"));
    }

    private boolean expandable() {
        // True when the station's tracks are ones the manager expands; such a screen records LOAD
        // and EXPAND on opening and is the only kind offering refresh.
        return Playlist.isExpandable(app, res("array", "_track_types"), res("array", "_track_files"));
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // An explicit 480 by 800 measure and layout makes the RecyclerView bind and attach its
        // rows, which getChildCount and getChildAt depend on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The text the user sees in the view, "" when it is hidden. */
    private String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // isShown also checks every ancestor, so text inside a hidden parent reads as "" too.
        return view.isShown() ? view.getText().toString() : "";
    }

    /** Long-presses the first row and picks the context menu item of the group. */
    private void pickRowMenu(int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Building the menu from the row lets the screen add its context items as a long press
        // would.
        list().getChildAt(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Every item in the group is selected, in menu order.
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
            }
        }
        run();
    }

    /** Picks Track info on the first row and waits for the info dialog. */
    private AlertDialog trackInfo() throws Exception {
        pickRowMenu(6);
        // The info lookup runs in the background, so this polls every 25 ms, up to 400 times or
        // about 10 seconds, until an AlertDialog is the latest dialog.
        for (int i = 0; i < 400 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(25);
            run();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        run();
    }

    @Test
    public void opensWithItsTitleAndOneRowPerTrack() {
        assertEquals(app.getString(res("string", "_activity_title")), screen.getTitle().toString());
        String[] titles = titles();
        RecyclerView list = list();
        assertEquals(titles.length, list.getAdapter().getItemCount());
        // All rows fit in the 800-pixel layout, so the attached children equal the adapter count.
        assertEquals(titles.length, list.getChildCount());
        assertEquals(titles[0], text(list.getChildAt(0), R.id.row_title));
        assertEquals(expandable() ? "[LOAD, EXPAND]" : "[]", host.managerActions.toString());
    }

    @Test
    public void playPauseAndStopSwitchTheButtons() throws Exception {
        // the last row: for Radio231717 the asset track, played from a file descriptor
        RecyclerView list = list();
        // Clicking a row starts that track.
        list.getChildAt(list.getChildCount() - 1).performClick();
        run();
        assertTrue(host.audio.get().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertFalse(screen.findViewById(R.id.play).isShown());
        String[] titles = titles();
        assertTrue(text(screen.getWindow().getDecorView(), R.id.track_title).contains(titles[titles.length - 1]));
        click(R.id.pause);
        assertTrue(host.audio.get().isPaused());
        assertTrue(screen.findViewById(R.id.play).isShown());
        click(R.id.play);
        // Play resumes first, so stop is checked from the playing state.
        click(R.id.stop);
        assertTrue(host.audio.get().isStopped());
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void trackInfoShowsTheStatusPageAndAFailedLookupSaysSo() throws Exception {
        AlertDialog dialog = trackInfo();
        String status = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        // The running server's page must report the station online at 128 kbps; the status text
        // doubles as the failure message.
        assertTrue(status, status.contains("Status: online") && status.contains("Bitrate: 128 kbps"));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        run();
        screen.removeDialog(2); // Robolectric's showDialog prepares a dialog only when it creates it
        // With the server down the lookup fails, yet the dialog still opens, showing the row title
        // and hiding the status text.
        stopServer();
        try {
            dialog = trackInfo();
            assertEquals("", text(dialog.getWindow().getDecorView(), R.id.shoutcast_text));
            assertEquals(titles()[0], text(dialog.getWindow().getDecorView(), R.id.title_text));
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        } finally {
            // Restarted in finally because stopServer leaves server null and closeScreen calls
            // server.stop().
            startServer();
        }
        // no track left to look up: the lookup fails with a toast (231717 only closes the progress dialog)
        screen.showDialog(3);
        run();
        // Radio231717 shows no toast here, so its latest toast is null.
        assertEquals(station.equals("Radio231717") ? null : app.getString(R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrack() throws Exception {
        pickRowMenu(4);
        // The share item starts an ACTION_SEND whose text includes the first row's title.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(titles()[0]));
    }

    @Test
    public void repeatAndShuffleAreKeptInThePreferences() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // The screen keeps both modes as enum names in the AudioActivity preferences file under P.
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // Pressing play hands the saved modes to the audio service's playlist.
        click(R.id.play);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.get().getPlaylist().repeatMode);
        assertEquals(Playlist.OrderMode.SHUFFLE, host.audio.get().getOrderMode());
    }

    @Test
    public void refreshExpandsAgain() throws Exception {
        // Cleared so only the actions caused by refresh are compared.
        host.managerActions.clear();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // only a playlist that the manager expands can be refreshed
        assertEquals(expandable(), refresh != null);
        if (refresh != null) {
            screen.onOptionsItemSelected(refresh);
            run();
            // Refresh repeats only the expand step, not LOAD, and the list still has one row per
            // title.
            assertEquals("[EXPAND]", host.managerActions.toString());
            assertEquals(titles().length, list().getAdapter().getItemCount());
        }
    }

    @Test
    public void upReturnsToTheDashboard() {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up starts the Dashboard and finishes the station screen.
        assertEquals(Dashboard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
