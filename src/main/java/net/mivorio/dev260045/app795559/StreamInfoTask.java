/*
 * Reads the tags of one audio URI with MediaMetadataRetriever on the background thread, reusing
 * AssetInfoTask.readTags, and hands the TrackInfo to the callback on the UI thread. Any failure
 * yields null instead.
 */
package net.mivorio.dev260045.app795559;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (http/https) or local audio file.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        String uri = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // http and https go through the header-map overload, and everything else is
                // treated as a local path.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return AssetInfoTask.readTags(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // The retriever is released on every path, and an error while releasing is dropped
                // so it cannot replace the result.
                retriever.release();
            } catch (Exception e) {
                // nothing left to do
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        callback.onTrackInfo(result);
    }
}
