package org.syroren.trgazimustafakemalataturk;

/**
 * How a podcast item is played when tapped: streamed, downloaded, or downloaded and then played.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD,
    DOWNLOAD_AND_PLAY
}
