package net.mivorio.dev260045.app795559;

/**
 * Told when the cache state of a track changes.
 */
public interface StatusListener {

    /**
     * state is the new cache state of the track named by from.
     */
    void onStatusChanged(String from, CacheItem.CacheState state);
}
