/*
 * Drives AudioService under Robolectric by calling onStartCommand with play, pause, next, previous
 * and stop intents, then advancing the main looper so the shadow MediaPlayer can prepare, play,
 * complete or fail. A local broadcast receiver records each state, now-playing text and error
 * broadcast in the shared events list, and each test compares that list with the expected
 * sequence. Media info must be registered for a URI before it is played, because the shadow player
 * takes its duration and preparation delay from it. Each test starts from a new service holding a
 * two-stream playlist.
 */
package net.mivorio.dev260045.app795559;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService plays a station's playlist through MediaPlayer and reports through local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by every action, broadcast and extra name that the service uses.
     */
    private static final String P = "net.mivorio.dev260045.app795559.";
    /**
     * Nothing listens on these URIs in these tests; the shadow player answers from the media info
     * that media() registers.
     */
    private static final String A = "http://localhost:8000/1/stream";
    private static final String B = "http://localhost:8000/2/stream";

    /**
     * Each entry is a state name, or "ACTION:text" for broadcasts without a STATE extra; tests
     * clear it between phases.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Strips the prefix, so P + "broadcast.ERROR" gives "ERROR".
                        String name = intent.getAction().substring((P + "broadcast.").length());
                        String state = intent.getStringExtra(P + "extra.STATE");
                        // A STATE extra wins; otherwise ERROR reads ERROR_MESSAGE and the other
                        // actions read NOW_PLAYING_TEXT, giving entries such as
                        // "NOW_PLAYING_TEXT_CHANGED:One".
                        events.add(state != null ? state : name + ":" + intent.getStringExtra(P + "extra."
                                + (name.equals("ERROR") ? "ERROR_MESSAGE" : "NOW_PLAYING_TEXT")));
                    }
                }, filter);
        // The receiver is registered first, so broadcasts sent during creation are recorded as
        // well.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Two stream items titled One and Two, with empty descriptions.
        playlist = new Playlist.PlaylistExpander("Station", "Station")
                .expand(new String[] { A, B }, new String[] { "One", "Two" }, new String[] { "", "" },
                        new String[] { "stream", "stream" })
                .build();
        service.setPlaylist(playlist);
    }

    /**
     * Duration is in milliseconds, and preparation takes 100 ms.
     */
    private void media(String uri, int duration) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(duration, 100));
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        // Idling 150 ms lets the 100 ms preparation finish, so the Preparing and Playing
        // broadcasts arrive before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    private void play(int index) {
        // After a pause, the tests pass -1 and expect only Playing, so the current track resumes
        // without being prepared again.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    @Test
    public void playsPausesSkipsAndStopsAStream() {
        media(A, 60000);
        media(B, 60000);
        play(0);
        // Order matters: state changes come first, then the text of the new track.
        assertEquals("[Preparing, Playing, NOW_PLAYING_TEXT_CHANGED:One]", events.toString());
        // A loaded track has a position other than -1, and stop resets it to -1.
        assertTrue(service.isPlaying() && service.isStreaming() && service.getPosition() != -1);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // The foreground notification's title follows the current track.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("One", n.extras.getString(Notification.EXTRA_TITLE));

        events.clear();
        send(service.getPauseAction());
        play(-1);
        assertEquals("[Paused, Playing]", events.toString());

        // Next moves the playlist index from 0 to 1; previous returns it to 0 and keeps playing.
        send(service.getNextAction());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Two", service.getNowPlayingText());
        send(service.getPreviousAction());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        events.clear();
        send(service.getStopAction());
        // After Stopped, the text of the first track is broadcast again.
        assertEquals("[Stopped, NOW_PLAYING_TEXT_CHANGED:One]", events.toString());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void completionAdvancesAndStopsAfterTheLastTrack() {
        // With 1000 ms tracks, A plays until about 1100 ms, B is prepared by about 1200 ms and
        // ends near 2200 ms, well inside the 3 s idle.
        media(A, 1000);
        media(B, 1000);
        play(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The last track ends with Stopped, and the text stays Two.
        assertEquals("[Preparing, Playing, NOW_PLAYING_TEXT_CHANGED:One, Preparing, Playing, "
                + "NOW_PLAYING_TEXT_CHANGED:Two, Stopped, NOW_PLAYING_TEXT_CHANGED:Two]", events.toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void playerFailuresAreReportedAsErrors() {
        // The shadow player throws this when the data source is set, and the service reports it as
        // "Unable to open <uri>: <message>".
        ShadowMediaPlayer.addException(DataSource.toDataSource(A), new IOException("refused"));
        play(0);
        assertEquals("[Stopped, ERROR:Unable to open " + A + ": refused]", events.toString());

        events.clear();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 100);
        // Raises an error 500 ms into playback; both numbers appear in the reported message.
        info.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), info);
        play(1);
        // One second passes the 500 ms error offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[Preparing, Playing, NOW_PLAYING_TEXT_CHANGED:Two, Stopped, "
                + "ERROR:Unable to play Two (error 1, -1004)]", events.toString());
        assertFalse(service.hasTrack());
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsLoad() {
        media(B, 60000);
        Playlist other = new Playlist.PlaylistExpander("Other", "Other")
                .expand(new String[] { A, B }, new String[] { "One", "Two" }, new String[] { "", "" },
                        new String[] { "stream", "stream" })
                .build();
        Intent play = new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Other");
        service.onStartCommand(play, 0, 1);
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());

        // Loading Other switches the service to it and starts the requested index 1, titled Two.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // isSameAs compares ids only.
        assertTrue(other.isSameAs(service.getPlaylist()));
        assertEquals("Two", service.getNowPlayingText());
        assertNotEquals(-1, service.getPosition());
    }
}
