package net.mivorio.dev260045.app795559;

/**
 * How the station screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
