package org.syroren.trgazimustafakemalataturk;

/**
 * Called on the main thread when a metadata task ends, with null when no tags could be read.
 * A cancelled task never calls it.
 */
public interface MediaMetadataTaskCompletedListener {
    void onCompleted(MediaMetadata mediaMetadata);
}
