package net.mivorio.dev260045.app795559;

/**
 * Receives the tags read by AssetInfoTask or StreamInfoTask, on the UI thread.
 */
interface TrackInfoCallback {
    /**
     * @param info the tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo info);
}
