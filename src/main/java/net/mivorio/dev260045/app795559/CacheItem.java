package net.mivorio.dev260045.app795559;

/**
 * What the audio cache knows about one track: its saved playback position, its cache state, whether a
 * downloaded file is kept for it and that file's name inside the cache directory. Immutable.
 */
public final class CacheItem {

    /** The states a cached track goes through; the name is broadcast with each status change. */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem(0, CacheState.NONE, false, "");

    public final int progress;
    public final CacheState state;
    public final boolean cached;
    public final String fileName;

    CacheItem(int progress, CacheState state, boolean cached, String fileName) {
        this.progress = progress;
        this.state = state;
        this.cached = cached;
        this.fileName = fileName;
    }

    /** The item of a track the cache does not know. */
    static CacheItem empty() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CacheItem)) {
            return false;
        }
        CacheItem other = (CacheItem) o;
        return progress == other.progress && state == other.state && cached == other.cached
                && fileName.equals(other.fileName);
    }

    @Override
    public int hashCode() {
        int hash = HashCodeHelper.combine(17, progress);
        hash = HashCodeHelper.combineHash(hash, state);
        hash = HashCodeHelper.combine(hash, cached ? 1 : 0);
        return HashCodeHelper.combineHash(hash, fileName);
    }
}
