package net.mivorio.dev260045.app795559;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page (/7.html) of the server of a stream URL.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String, TrackInfo2> {

    /**
     * Receives the result on the UI thread: onError first on failure, then always onTrackInfo.
     */
    interface PlaylistCallback {
        /**
         * @param streamUrl the stream URL the task was run with
         * @param code -3 HTTP status other than 200, -1 not a status line, -2 I/O error
         */
        void onError(String streamUrl, int code);

        /**
         * @param info the status, or TrackInfo2.empty() on failure
         */
        void onTrackInfo(TrackInfo2 info);
    }

    private static final int TIMEOUT = 10000;
    private static final int MAX_PAGE = 4096;

    private final PlaylistCallback callback;
    private String streamUrl;
    private int error;

    ShoutcastInfoTask(PlaylistCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(String... params) {
        streamUrl = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // SHOUTcast v1 servers give the page only to browsers, others get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -3;
                return null;
            }
            TrackInfo2 info = parse(readPage(connection.getInputStream()));
            if (info == null) {
                error = -1;
            }
            return info;
        } catch (IOException e) {
            error = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 result) {
        if (result == null) {
            callback.onError(streamUrl, error);
        }
        callback.onTrackInfo(result != null ? result : TrackInfo2.empty());
    }

    /**
     * Reads at most MAX_PAGE bytes of the page.
     */
    private static String readPage(InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[MAX_PAGE];
            int length = 0;
            int read;
            while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
            }
            return new String(buffer, 0, length, "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Parses CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     * out of the page; null when the page holds no such line.
     */
    private static TrackInfo2 parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo2(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5], fields[6]);
    }
}
