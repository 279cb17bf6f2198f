package net.mivorio.dev260045.app795559;

/**
 * The type under which the station screens hold their connection to the audio cache service.
 */
public interface CacheConnectionHolder {
}
