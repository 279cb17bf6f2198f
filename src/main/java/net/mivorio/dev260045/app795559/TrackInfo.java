package net.mivorio.dev260045.app795559;

/**
 * The tags of an audio file; each is "" when unknown.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    /**
     * Callers pass "" for any tag that is unknown, never a placeholder.
     */
    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
