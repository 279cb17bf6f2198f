/*
 * Reads the artist, album and year tags from an asset's byte range in the background and passes
 * them, or null when anything fails, to the callback given at construction.
 */
package net.mivorio.dev260045.app795559;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read; any further params are ignored.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's bytes inside the larger
            // file the descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (Exception e) {
            // Any failure, including a source with no readable media, yields null rather than a
            // TrackInfo with empty tags.
            return null;
        } finally {
            // Release and close each have their own try, so a failure in one still lets the other
            // run; the descriptor is closed here, so the caller must not use it again.
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to do
            }
            try {
                afd.close();
            } catch (Exception e) {
                // nothing left to do
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // Receives doInBackground's result unchanged, so the callback must accept null.
        callback.onTrackInfo(result);
    }

    /**
     * The artist, album and year tags of the retriever's source, "" for those it lacks.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
