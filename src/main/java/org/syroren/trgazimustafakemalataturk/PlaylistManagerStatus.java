package org.syroren.trgazimustafakemalataturk;

/**
 * The playlist manager's current or last completed step.
 */
public enum PlaylistManagerStatus {
    NONE,
    LOADING,
    LOADED,
    NOT_LOADED,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
