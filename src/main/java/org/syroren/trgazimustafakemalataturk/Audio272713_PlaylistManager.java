/*
 * Keeps one playlist and one status for the Audio272713 screen in static volatile fields, so every
 * instance and the static helpers share the same values across threads. The overridden
 * getStoredPlaylist, setStoredPlaylist and setStatus give PlaylistManager this storage. The static
 * status checks ignore their context argument and read only the shared field.
 */
package org.syroren.trgazimustafakemalataturk;

import android.content.Context;

/**
 * Playlist manager of the Audio272713 screen, with that screen's own stored playlist and status.
 */
public class Audio272713_PlaylistManager extends PlaylistManager {

    private static volatile Playlist sPlaylist;
    /**
     * Starts as NONE, so none of the LOADING, SAVING or EXPANDING checks is true until a status is
     * set.
     */
    private static volatile PlaylistManagerStatus sStatus = PlaylistManagerStatus.NONE;

    public Audio272713_PlaylistManager() {
        super("Audio272713_PlaylistManager");
    }

    public static void setPlaylist(Playlist playlist) {
        sPlaylist = playlist;
    }

    public static Playlist getPlaylist() {
        return sPlaylist;
    }

    public static PlaylistManagerStatus getStatus(Context context) {
        return sStatus;
    }

    public static boolean isLoadingOrExpanding(Context context) {
        return sStatus == PlaylistManagerStatus.LOADING || sStatus == PlaylistManagerStatus.EXPANDING;
    }

    public static boolean isExpanding(Context context) {
        return sStatus == PlaylistManagerStatus.EXPANDING;
    }

    public static boolean isSavingOrExpanding(Context context) {
        return sStatus == PlaylistManagerStatus.SAVING || sStatus == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    String getPrefix() {
        // The only difference from the Audio272689 manager's prefix is the screen name.
        return "org.syroren.trgazimustafakemalataturk.Audio272713.PlaylistManager.";
    }

    @Override
    Playlist getStoredPlaylist() {
        return sPlaylist;
    }

    @Override
    void setStoredPlaylist(Playlist playlist) {
        sPlaylist = playlist;
    }

    @Override
    void setStatus(PlaylistManagerStatus status) {
        sStatus = status;
    }
}
