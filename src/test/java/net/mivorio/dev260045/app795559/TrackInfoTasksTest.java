/*
 * Runs the three track info tasks as AsyncTasks and checks the callbacks they make. The status
 * task is tested against live HTTP servers, and the asset and stream tag tasks against metadata
 * registered on Robolectric's MediaMetadataRetriever shadow. Each task is started with execute;
 * deliver waits for its background work and then idles the main looper, so every callback is
 * recorded in Recorder, in order, before the assertions read it. A failed status lookup yields an
 * error code followed by the shared empty info, while a failed tag read yields a single null.
 */
package net.mivorio.dev260045.app795559;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import radio.RadioServer;

/** The track info tasks: the SHOUTcast status page of a stream's server and the tags of asset and other files. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** Records the callbacks in the order they arrive. */
    private static final class Recorder implements ShoutcastInfoTask.PlaylistCallback, TrackInfoCallback {
        /**
         * Holds status info, tag info, and error strings made of the URL, a space and the code, in
         * call order.
         */
        final List<Object> calls = new ArrayList<Object>();

        public void onError(String streamUrl, int code) {
            calls.add(streamUrl + " " + code);
        }

        public void onTrackInfo(TrackInfo2 info) {
            calls.add(info);
        }

        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }
    }

    /** Waits for the started task's background work, then delivers its result on the main looper. */
    private static void deliver(AsyncTask<?, ?, ?> task, Recorder recorder) throws Exception {
        // Blocks up to 20 seconds for doInBackground; callbacks are posted to the main looper, so
        // none may have arrived yet, and the idle below delivers them.
        task.get(20, TimeUnit.SECONDS);
        assertTrue("no callback before the main looper runs", recorder.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Object> shoutcast(String streamUrl) throws Exception {
        Recorder recorder = new Recorder();
        deliver(new ShoutcastInfoTask(recorder).execute(streamUrl), recorder);
        return recorder.calls;
    }

    @Test
    public void statusLineOfTheStationServerArrives() throws Exception {
        // Port 0 lets the server take any free port, which getPort then reports.
        RadioServer server = RadioServer.start(0);
        String url = "http://localhost:" + server.getPort() + "/231717/stream";
        // An open connection to the stream makes the server count one current listener, which its
        // status page then reports.
        HttpURLConnection listener = (HttpURLConnection) new URL(url).openConnection();
        try {
            assertEquals(200, listener.getResponseCode());
            List<Object> calls = shoutcast(url);
            assertEquals(1, calls.size());
            TrackInfo2 info = (TrackInfo2) calls.get(0);
            assertEquals(1, info.online);
            assertEquals(1, info.currentListeners);
            assertEquals(128, info.bitrate);
            // The song title on the page is the station's name.
            assertEquals("Radio 231717", info.getSongTitle());
        } finally {
            listener.disconnect();
            server.stop();
        }
    }

    @Test
    public void badPagesServerErrorsAndDeadServersGiveErrorCodes() throws Exception {
        // One-element arrays let the anonymous handler read the page and status that the test
        // changes between calls.
        final String[] page = new String[1];
        final int[] status = new int[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only /7.html is served, so the task must request that path on the stream URL's host and
        // port, whatever the stream path is.
        server.createContext("/7.html", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page[0].getBytes("UTF-8");
                exchange.sendResponseHeaders(status[0], body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/station/stream";
        try {
            status[0] = 200;
            // Fields 0, 2, 3 and 4 become the current, peak, max and unique listeners, and the
            // title keeps everything after the sixth comma, commas included.
            page[0] = "<html><body>4,1,9,32,3,128,Artist, Title, Live</body></html>";
            TrackInfo2 info = (TrackInfo2) shoutcast(url).get(0);
            assertEquals("Artist, Title, Live", info.getSongTitle());
            assertEquals("4 9 32 3", info.currentListeners + " " + info.peakListeners + " " + info.maxListeners
                    + " " + info.uniqueListeners);
            // A page with no comma list, and one with x where a number belongs, each give error -1
            // followed by the shared empty info.
            for (String bad : new String[] {"<html><body>Server is down</body></html>", "4,1,9,32,x,128,Title"}) {
                page[0] = bad;
                List<Object> calls = shoutcast(url);
                assertEquals(url + " -1", calls.get(0));
                assertSame(TrackInfo2.empty(), calls.get(1));
            }
            status[0] = 500;
            // An HTTP 500 answer gives error -3.
            assertEquals(url + " -3", shoutcast(url).get(0));
        } finally {
            server.stop(0);
        }

        // Opening and then closing a socket on port 0 yields a free port with nothing listening,
        // so the connection fails and the task reports -2.
        ServerSocket closed = new ServerSocket(0);
        String deadUrl = "http://localhost:" + closed.getLocalPort() + "/station/stream";
        closed.close();
        List<Object> calls = shoutcast(deadUrl);
        assertEquals(deadUrl + " -2", calls.get(0));
        assertSame(TrackInfo2.empty(), calls.get(1));
    }

    @Test
    public void tagsComeFromAnAssetOrAUrlAndNullOnFailure() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Radio231717/radio_playlist_795559_260045_231717/station_id.wav");
        // The shadow matches metadata by source, so this DataSource must use the same descriptor,
        // offset and length the task passes.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        Recorder recorder = new Recorder();
        deliver(new AssetInfoTask(recorder).execute(afd), recorder);
        TrackInfo info = (TrackInfo) recorder.calls.get(0);
        assertEquals("Mivorio", info.artist);
        // A tag with no registered value comes back as an empty string, not null.
        assertEquals("", info.album);
        assertEquals("2016", info.year);
        // The task closes the asset descriptor when it is done with it.
        assertFalse("descriptor closed", afd.getParcelFileDescriptor().getFileDescriptor().valid());

        String url = "http://localhost:8000/231717/show.wav";
        // URL sources are matched together with their header map, here an empty one.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Shows");
        recorder = new Recorder();
        deliver(new StreamInfoTask(recorder).execute(url), recorder);
        assertEquals("Shows", ((TrackInfo) recorder.calls.get(0)).album);

        String path = "/sdcard/Music/broken.mp3";
        // An IllegalArgumentException registered for the path makes the retriever fail, and the
        // task then makes exactly one callback, with null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        recorder = new Recorder();
        deliver(new StreamInfoTask(recorder).execute(path), recorder);
        assertEquals(1, recorder.calls.size());
        assertNull(recorder.calls.get(0));
    }
}
