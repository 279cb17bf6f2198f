/*
 * Tests Playlist and AudioItem on their own: building from resources, expanding over HTTP, saving
 * and loading JSON through PlaylistLoader, stepping under the order and repeat modes, identity
 * versus content comparison, lookups, and AudioItem parceling and type rules. Most playlists come
 * from the playlist helper, which expands plain url entries. Only the expansion test starts a
 * RadioServer, on a free port. The stepping tests depend on state a playlist keeps between calls:
 * the current index, and under shuffle an order for each round that previous walks back.
 */
package net.mivorio.dev260045.app795559;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.mivorio.dev260045.app795559.AudioItem.TrackType;
import net.mivorio.dev260045.app795559.Playlist.AdvanceReason;
import net.mivorio.dev260045.app795559.Playlist.OrderMode;
import net.mivorio.dev260045.app795559.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app795559.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app795559.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import radio.RadioServer;

/** Building, expanding, stepping, comparing, saving and loading playlists, and AudioItem's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application; save and load use its private files directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A playlist of n plain URL items, built without network. */
    private static Playlist playlist(String id, int n) {
        String[] files = new String[n];
        String[] texts = new String[n];
        String[] types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "http://localhost/" + i + ".wav";
            texts[i] = "Track " + i;
            types[i] = "url";
        }
        return new PlaylistExpander(id, id).expand(files, texts, texts, types).build();
    }

    @Test
    public void stationArraysBuildAStaticPlaylistOrNeedExpanding() {
        // Radio231724's arrays build a playlist directly, while Radio231731's need an expansion
        // step.
        assertFalse(Playlist.isExpandable(context, R.array.Radio231724_track_types, R.array.Radio231724_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Radio231731_track_types, R.array.Radio231731_track_files));
        // lengths differ, or a missing array
        assertFalse(Playlist.isExpandable(context, R.array.Radio231724_track_types, R.array.Radio231731_track_files));
        // Resource id 0 counts as a missing array.
        assertFalse(Playlist.isExpandable(context, R.array.Radio231724_track_types, 0));

        // The context constructor takes the context's class name as both id and name, as the
        // asserts below check.
        PlaylistExpander builder = new PlaylistExpander(context);
        builder.folder = "Radio231724/radio_playlist_795559_260045_231724";
        Playlist p = builder.withResources(context, R.array.Radio231724_track_files, R.array.Radio231724_track_titles,
                R.array.Radio231724_track_descriptions, R.array.Radio231724_track_types).build();
        assertEquals(context.getClass().getName(), p.id);
        assertEquals(context.getClass().getName(), p.name);
        assertEquals(builder.folder, p.folder);
        assertEquals(2, p.size());
        // A new playlist has no current item and starts Stopped.
        assertEquals(-1, p.getCurrentIndex());
        AudioItem live = p.getItem(0);
        assertEquals("http://localhost:8000/231724/stream", live.uri);
        assertEquals("Radio 231724", live.title);
        assertEquals("Live stream", live.description);
        assertEquals(TrackType.STREAM, live.type);
        assertEquals(TrackType.URL, p.getItem(1).type);
        assertEquals(AudioService.PlaybackState.Stopped, p.playbackState);
    }

    @Test
    public void expandFetchesPlsAndM3uEntries() throws Exception {
        // Port 0 picks a free port, which getPort reports.
        RadioServer server = RadioServer.start(0);
        try {
            String base = "http://localhost:" + server.getPort() + "/";
            PlaylistExpander expander = new PlaylistExpander("id", "owner");
            // The expander is pending before expand and has left every one of its states
            // afterwards.
            assertTrue(expander.isPending());
            long before = System.currentTimeMillis();
            Playlist p = expander.expand(
                    new String[] {base + "231731.pls", base + "231738.m3u", base + "231724/show.wav"},
                    new String[] {"A", "B", "D"}, new String[] {"a", "b", "d"},
                    new String[] {"playlist", "playlist", "url"}).build();
            assertFalse(expander.isPending() || expander.isRunning() || expander.isCancelled());
            // The timestamp is taken during expansion, between before and now.
            assertTrue(p.timestamp >= before && p.timestamp <= System.currentTimeMillis());
            assertEquals(3, p.size());
            // Each pls and m3u entry becomes the stream it lists, with the title taken from the
            // fetched file, the description "a" kept from the input, and the type turned into
            // STREAM.
            assertEquals(base + "231731/stream", p.getItem(0).uri);
            assertEquals("Radio 231731", p.getItem(0).title);
            assertEquals("a", p.getItem(0).description);
            assertEquals(TrackType.STREAM, p.getItem(0).type);
            assertEquals(base + "231738/stream", p.getItem(1).uri);
            assertEquals("Radio 231738", p.getItem(1).title);
            assertEquals(TrackType.STREAM, p.getItem(1).type);
            assertEquals(TrackType.URL, p.getItem(2).type);

            // a failed fetch (404) builds no playlist
            assertNull(new PlaylistExpander("id", "owner").expand(new String[] {base + "231731.pls", base + "999999.pls"},
                    new String[] {"A", "C"}, new String[] {"a", "c"}, new String[] {"playlist", "playlist"}).build());

            // unequal arrays, and a cancelled expander, give no items
            assertEquals(0, new PlaylistExpander("id", "owner").expand(new String[] {base + "231731.pls"},
                    new String[0], new String[0], new String[0]).build().size());
            PlaylistExpander cancelled = new PlaylistExpander("id", "owner");
            // Cancelling before expand leaves the playlist empty, and the expander stays
            // cancelled.
            cancelled.cancel();
            assertEquals(0, cancelled.expand(new String[] {base + "231731.pls"}, new String[] {"A"},
                    new String[] {"a"}, new String[] {"playlist"}).build().size());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop();
        }
    }

    @Test
    public void saveThenLoadGivesBackThePlaylistAndItsAge() throws Exception {
        // Shuffle, repeat-all and index 1 are saved along with the items, since matches compares
        // the current index and repeat mode.
        Playlist p = playlist("Radio231759", 3);
        p.folder = "Radio231759/radio_playlist_795559_260045_231759";
        p.orderMode = OrderMode.SHUFFLE;
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(1);
        new PlaylistLoader(p).save(context, "Radio231759_playlist.json");

        PlaylistLoader loader = new PlaylistLoader();
        loader.load(context, "Radio231759_playlist.json");
        assertFalse(loader.isCancelled() || loader.hasFailed() || loader.isRunning());
        // The loader exposes the saved timestamp before building the playlist, so a caller can
        // judge its age; here it is under 60 s.
        assertEquals(p.timestamp, loader.timestamp);
        long age = System.currentTimeMillis() - loader.timestamp;
        assertTrue(age >= 0 && age < 60000);
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.matches(p));
        assertEquals(p.timestamp, loaded.timestamp);

        PlaylistLoader missing = new PlaylistLoader();
        try {
            // A missing file throws FileNotFoundException and marks the loader failed.
            missing.load(context, "Radio000000_playlist.json");
            fail();
        } catch (FileNotFoundException e) {
            assertTrue(missing.hasFailed());
        }
        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("{not json".getBytes("UTF-8"));
        out.close();
        try {
            // Malformed content throws an IOException other than FileNotFoundException.
            new PlaylistLoader().load(context, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException e) {
            // malformed content
        }
        // a cancel from the main thread is never overwritten
        PlaylistLoader cancelled = new PlaylistLoader();
        // The state is set directly, as a cancel would set it, before load runs.
        cancelled.state = PlaylistLoader.LoaderState.CANCELLED;
        cancelled.load(context, "Radio231759_playlist.json");
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void advanceAndPreviousFollowOrderAndRepeatModes() {
        Playlist empty = playlist("e", 0);
        // With no items, advance returns false, and previous leaves the index at -1.
        assertFalse(empty.advance(AdvanceReason.MANUAL));
        empty.previous();
        assertEquals(-1, empty.getCurrentIndex());

        Playlist p = playlist("p", 3);
        p.repeatMode = RepeatMode.OFF;
        // From -1, a manual advance goes to index 0.
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // The manual step goes from 0 to 1, then the completion goes from 1 to 2.
        p.advance(AdvanceReason.MANUAL);
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        // At the last item with repeat OFF, a completion returns false and keeps index 2.
        assertFalse(p.advance(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 on completion.
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0 on completion.
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.repeatMode = RepeatMode.OFF;
        p.setCurrentIndex(2);
        // A manual advance wraps from 2 to 0 even with repeat OFF; previous wraps from 0 to 2,
        // then goes to 1.
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
        // An out-of-range index becomes -1, and previous from -1 goes to the last item, 2.
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        // shuffle visits every item once per round, and previous walks the same order back
        Playlist s = playlist("s", 5);
        // Repeat mode stays at its default here.
        s.orderMode = OrderMode.SHUFFLE;
        int[] order = new int[5];
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 5; i++) {
            assertTrue(s.advance(AdvanceReason.MANUAL));
            order[i] = s.getCurrentIndex();
            seen.add(order[i]);
        }
        assertEquals(5, seen.size());
        // At the end of a round, a completion returns false and stays on the last shuffled item.
        assertFalse(s.advance(AdvanceReason.COMPLETED));
        assertEquals(order[4], s.getCurrentIndex());
        // A manual advance starts the next round with order[0], so the same order is used again.
        s.advance(AdvanceReason.MANUAL);
        assertEquals(order[0], s.getCurrentIndex());
        // Previous from order[0] wraps to order[4], then goes to order[3].
        s.previous();
        assertEquals(order[4], s.getCurrentIndex());
        s.previous();
        assertEquals(order[3], s.getCurrentIndex());
    }

    @Test
    public void isSameAsComparesIdsWhileMatchesComparesContent() {
        Playlist a = playlist("Radio232012", 3);
        Playlist b = playlist("Radio232012", 3);
        Playlist shorter = playlist("Radio232012", 2);
        // isSameAs looks only at ids, so a shorter list with the same id counts; matches compares
        // content.
        assertTrue(a.isSameAs(shorter));
        assertFalse(a.matches(shorter));
        assertTrue(a.matches(b));
        // matches ignores the playback state but compares the current index and the repeat mode.
        b.playbackState = AudioService.PlaybackState.Playing;
        assertTrue(a.matches(b));
        b.setCurrentIndex(1);
        assertFalse(a.matches(b));
        a.setCurrentIndex(1);
        a.repeatMode = RepeatMode.ONE_TRACK;
        assertFalse(a.matches(b));
        assertFalse(a.isSameAs(playlist("Radio231717", 3)));
        assertFalse(a.isSameAs(null));
        // A non-Playlist argument never matches.
        assertFalse(a.matches("Radio232012"));

        // lookups by item and uri
        assertEquals(2, a.indexOf(playlist("x", 3).getItem(2)));
        // The URI lookup ignores case, so the upper-case URI finds index 1.
        assertEquals(1, a.indexOfUri("HTTP://LOCALHOST/1.wav"));
        assertEquals(-1, a.indexOfUri("http://localhost/9.wav"));
        // Out-of-range lookups give "" for the URL and null for the item.
        assertEquals("", a.getItemUrl(3));
        assertNull(a.getItem(-1));
        assertTrue(a.isCurrentIndex(1));
        // getCurrentItem returns the very instance at the current index.
        assertSame(a.getItem(1), a.getCurrentItem());
    }

    @Test
    public void audioItemRulesAndParcel() {
        AudioItem item = new AudioItem("http://localhost:8000/231724/show.wav", "Show", "Remote file", "Artist",
                "Album", "2001", TrackType.URL);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel before reading; the copy must be equal and hash the same.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(item, copy);
        assertEquals(item.hashCode(), copy.hashCode());
        parcel.recycle();
        Parcel emptyParcel = Parcel.obtain();
        AudioItem.empty().writeToParcel(emptyParcel, 0);
        emptyParcel.setDataPosition(0);
        // The empty item reads back as the same instance.
        assertSame(AudioItem.empty(), AudioItem.CREATOR.createFromParcel(emptyParcel));
        emptyParcel.recycle();

        AudioItem upper = new AudioItem("HTTP://LOCALHOST:8000/231724/show.wav", "", "", "", "", "", TrackType.URL);
        // isSameAs ignores URI case and the other fields, while equals does not.
        assertTrue(item.isSameAs(upper));
        assertFalse(item.equals(upper));
        assertFalse(AudioItem.areSame(item, null));

        // A URL item is downloadable and shareable, is not an asset, and is not a live stream;
        // STREAM and PLAYLIST count as live.
        assertTrue(item.isDownloadable() && item.hasShareableUri() && !item.isAsset());
        assertFalse(item.type.isLiveStream());
        assertTrue(TrackType.STREAM.isLiveStream() && TrackType.PLAYLIST.isLiveStream());
        // An asset with an https URI is shareable but not downloadable.
        AudioItem remoteAsset = new AudioItem("https://localhost/a.mp3", "", "", "", "", "", TrackType.ASSET);
        assertTrue(remoteAsset.hasShareableUri() && remoteAsset.isAsset());
        assertFalse(remoteAsset.isDownloadable());
        // An asset given by a bare file name is neither shareable nor downloadable.
        AudioItem asset = new AudioItem("jingle.mp3", "", "", "", "", "", TrackType.ASSET);
        assertFalse(asset.hasShareableUri() || asset.isDownloadable());
    }
}
