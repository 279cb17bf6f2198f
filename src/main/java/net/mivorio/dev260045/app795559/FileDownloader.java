/*
 * Cancel intents are caught in onStartCommand on the main thread, before they join the
 * IntentService queue, and each one records a cancel time per source uri in a synchronized map.
 * onHandleIntent then takes the queued download requests on the worker thread. It checks each
 * request's own timestamp against that map before starting and again after every read. The body is
 * streamed into a ".part" file that is renamed onto the target only after a complete read. Every
 * outcome goes out through broadcast, sendDownloaded and sendError, so each event carries the
 * source uri and the cache file name.
 */
package net.mivorio.dev260045.app795559;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads a track into the audio cache, one request after the other, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR as local broadcasts that echo the request's cache file name.
 * A CANCEL request takes effect at once: requests for its uri made before it are dropped and a running
 * one stops at its next read.
 */
public class FileDownloader extends IntentService {
    /**
     * Requests with this action never download anything; they only set a cancel time.
     */
    static final String ACTION_CANCEL = "net.mivorio.dev260045.app795559.FileDownloader.action.CANCEL";
    /**
     * The event name, such as DOWNLOADING or PROGRESS, is appended to this prefix to make each
     * broadcast action.
     */
    private static final String BROADCAST = "net.mivorio.dev260045.app795559.FileDownloader.broadcast.";
    /**
     * The same prefix is used for the extras of incoming requests and of outgoing broadcasts.
     */
    private static final String EXTRA = "net.mivorio.dev260045.app795559.extra.";
    /**
     * Minimum milliseconds between PROGRESS broadcasts, so a fast download sends about two per
     * second at most.
     */
    private static final long PROGRESS_INTERVAL = 500;

    // the time of the latest cancel request for each uri.
    private final Map<String, Long> cancelTimes = Collections.synchronizedMap(new HashMap<String, Long>());

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs when the intent arrives, so a cancel is recorded even while a download is busy
        // on the worker thread; otherwise it would wait in the queue behind the very download it
        // should stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A missing TIMESTAMP defaults to now. A later cancel for the same uri replaces the
            // earlier time.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // Cancel intents are still queued and reach onHandleIntent, which ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = cancelTimes.get(from);
        // A request counts as cancelled when a cancel for its uri is stamped at or after the
        // request; for example, request 1000 with cancel 1000 is cancelled, but with cancel 999 it
        // is not, so requests sent after a cancel still run.
        return cancelTime != null && cancelTime.longValue() >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return; // cancels were handled when they arrived.
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        String cacheFile = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        // A request without TIMESTAMP gets 0, so any recorded cancel for its uri stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(from, timestamp)) {
            send(broadcast("CANCELLED", from, cacheFile));
            return;
        }
        File target = new File(toPath);
        // Without OVERWRITE, an existing target counts as already downloaded and DOWNLOADED is
        // sent without any network access.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            sendDownloaded(intent, from, toPath, cacheFile);
            return;
        }
        Intent downloading = broadcast("DOWNLOADING", from, cacheFile);
        downloading.putExtra(EXTRA + "TO_PATH", toPath);
        send(downloading);
        // The body goes to a sibling file so the target path never holds a partly written
        // download.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            // An Accept header is set only when the request supplies one.
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode performs the request; any status other than 200, such as 206 or 404,
            // ends in ERROR with the code and message.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(from, cacheFile, "The server answered " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            if (isUnacceptable(type, intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"))) {
                sendError(from, cacheFile, "Not an audio file: " + type);
                return;
            }
            // An unknown length comes back as -1 and is clamped to 0, so TOTAL_BYTES is never
            // negative.
            long total = Math.max(connection.getContentLengthLong(), 0);
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes after each read and before the write, so the chunk just read
                    // is dropped when a cancel has arrived.
                    if (isCancelled(from, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always sends PROGRESS; after
                    // that, a chunk read at 400 ms since the last one sends nothing and one at 500
                    // ms does.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        Intent progress = broadcast("PROGRESS", from, cacheFile);
                        progress.putExtra(EXTRA + "TO_PATH", toPath);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                // Both streams are closed whether the loop ended, broke on a cancel or threw.
                out.close();
                in.close();
            }
            // A cancelled download removes its partial file and reports CANCELLED instead of
            // ERROR.
            if (cancelled) {
                temp.delete();
                send(broadcast("CANCELLED", from, cacheFile));
                return;
            }
            target.delete(); // only there when overwriting.
            if (!temp.renameTo(target)) {
                temp.delete();
                sendError(from, cacheFile, "Unable to save the file " + toPath);
                return;
            }
            sendDownloaded(intent, from, toPath, cacheFile);
        } catch (IOException e) {
            // An IOException from connecting, reading, writing or closing removes the partial file
            // and reports ERROR with its message.
            temp.delete();
            sendError(from, cacheFile, "Unable to download " + from + ": " + e.getMessage());
        } finally {
            // This runs on every path, including the early returns after a bad status or type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A missing content type or a missing list means acceptable. Only the part before ';' is
     * compared, ignoring case; for example, "Text/HTML; charset=UTF-8" matches "text/html".
     */
    private static boolean isUnacceptable(String type, ArrayList<String> unacceptable) {
        if (type == null || unacceptable == null) {
            return false;
        }
        String mimeType = type.split(";")[0].trim();
        for (int i = 0; i < unacceptable.size(); i++) {
            if (mimeType.equalsIgnoreCase(unacceptable.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * DOWNLOADED echoes the request's AUTOPLAY flag, false when absent, and passes the
     * PendingIntent on only when the request carried one.
     */
    private void sendDownloaded(Intent request, String from, String toPath, String cacheFile) {
        Intent downloaded = broadcast("DOWNLOADED", from, cacheFile);
        downloaded.putExtra(EXTRA + "TO_PATH", toPath);
        downloaded.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        send(downloaded);
    }

    private void sendError(String from, String cacheFile, String message) {
        Intent error = broadcast("ERROR", from, cacheFile);
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(error);
    }

    /**
     * Every event gets the action BROADCAST + name, the default category, and the source uri and
     * cache file name.
     */
    private static Intent broadcast(String name, String from, String cacheFile) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", from);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFile);
        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
