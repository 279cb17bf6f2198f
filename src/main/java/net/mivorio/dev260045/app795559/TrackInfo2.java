package net.mivorio.dev260045.app795559;

/**
 * The SHOUTcast v1 status of a stream server, as its /7.html page reports it.
 */
final class TrackInfo2 {
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    TrackInfo2(int online, int currentListeners, int uniqueListeners, int peakListeners,
               int maxListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * The song now playing, "" when unknown.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * The shared instance standing for "no status"; compare by identity.
     */
    static TrackInfo2 empty() {
        return EMPTY;
    }
}
