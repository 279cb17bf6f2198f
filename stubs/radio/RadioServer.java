/*
 * Stand-in for the stations' SHOUTcast radio servers, which cannot be reached here. A small HTTP server on this machine
 * (localhost, port 8000 unless told otherwise) that serves what the station data names: each station's .pls/.m3u
 * playlist, its live stream (a generated tone), a recorded show file, and the SHOUTcast v1 status line /7.html built from
 * the server's own live counters.
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class RadioServer {

    /** The stations whose files and streams this server knows. */
    static final List<String> STATIONS = Arrays.asList("231717", "231724", "231731", "231738", "231745", "231752",
            "231759", "231773", "231784", "231799", "231806", "231838", "231845", "231852", "231866", "231873", "231880",
            "231894", "231901", "231915", "231922", "231929", "231936", "231950", "231972", "231998", "232005", "232012");

    static final int SAMPLE_RATE = 8000;
    /** 16-bit mono PCM at 8 kHz. */
    static final int BITRATE_KBPS = SAMPLE_RATE * 16 / 1000;
    /** An open stream ends by itself after this long. */
    static final long STREAM_MILLIS = 120000;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Set<String> clients = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;
    private int maxListeners = 32;
    private String songTitle = "";

    private RadioServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "radio-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** Starts a server on localhost; port 0 takes any free port. */
    public static RadioServer start(int port) throws IOException {
        RadioServer s = new RadioServer(port);
        s.server.start();
        return s;
    }

    /** The port from the system property radio.port or the environment variable RADIO_PORT, else 8000. */
    public static int configuredPort() {
        String p = System.getProperty("radio.port", System.getenv("RADIO_PORT"));
        return (p == null || p.isEmpty()) ? 8000 : Integer.parseInt(p);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void setMaxListeners(int max) {
        maxListeners = max;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        synchronized (this) {
            clients.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        String base = "http://localhost:" + getPort() + "/";
        if (path.equals("/7.html")) {
            String line;
            synchronized (this) {
                line = currentListeners + ",1," + peakListeners + "," + maxListeners + "," + clients.size() + ","
                        + BITRATE_KBPS + "," + songTitle;
            }
            send(ex, 200, "text/html", "<html><body>" + line + "</body></html>");
            return;
        }
        String station = path.length() > 7 ? path.substring(1, 7) : "";
        String rest = path.substring(Math.min(7, path.length()));
        if (!STATIONS.contains(station)) {
            send(ex, 404, "text/plain", "Not found");
        } else if (rest.equals(".pls")) {
            send(ex, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base + station + "/stream\nTitle1=Radio "
                    + station + "\nLength1=-1\nVersion=2\n");
        } else if (rest.equals(".m3u")) {
            send(ex, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Radio " + station + "\n" + base + station + "/stream\n");
        } else if (rest.equals("/show.wav")) {
            byte[] body = wav(SAMPLE_RATE, 660);
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } else if (rest.equals("/stream")) {
            stream(ex, station);
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    /** Streams a tone in real time while the client listens, as a listener of the station. */
    private void stream(HttpExchange ex, String station) throws IOException {
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                send(ex, 503, "text/plain", "Server full");
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            songTitle = "Radio " + station;
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            byte[] second = wav(SAMPLE_RATE, 440);
            // an open length: the stream has no end the header could name
            java.nio.ByteBuffer.wrap(second).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(40, -1);
            out.write(second, 0, 44);
            long end = System.currentTimeMillis() + STREAM_MILLIS;
            while (System.currentTimeMillis() < end) {
                out.write(second, 44, second.length - 44);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException e) {
            // the listener went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** A WAV file of the given number of samples of a sine tone. */
    static byte[] wav(int samples, int hz) {
        byte[] b = new byte[44 + samples * 2];
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        buf.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16);
        buf.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            buf.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
        }
        return b;
    }
}
