/*
 * Tests start the playlist manager service with a SAVE or LOAD intent, run its queued work on the
 * IntentService worker thread, then read the action of the last broadcast to learn the outcome.
 * The playlist itself passes through the manager's static setPlaylist and getPlaylist, and
 * getStatus reports the result left by each request. Saving writes a named file in app storage;
 * loading takes it only when it is no older than the max age sent, where 0 accepts any age.
 */
package org.syroren.trgazimustafakemalataturk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

/**
 * Audio272689_PlaylistManager saving and loading the screen's playlist through the intents the
 * screen sends, answered by the broadcasts its PlaylistManagerReceiver reads.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts share this prefix; request strips it so the tests compare only the
     * tail, such as broadcast.PLAYLIST_SAVED.
     */
    private static final String PREFIX = "org.syroren.trgazimustafakemalataturk.Audio272689.PlaylistManager.";
    private static final String EXTRA = "org.syroren.trgazimustafakemalataturk.PlaylistManager.extra.";
    private static final String FILENAME = "Audio272689_playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long ONE_DAY = 86400000;

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Starts the manager with the intent and runs the work it queued on its own thread. */
    private String request(String action, long maxAge) {
        Intent intent = new Intent(PREFIX + "action." + action, null, mApp, Audio272689_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILENAME);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // startCommand hands the intent to the IntentService, which queues it for its worker;
        // nothing runs until that looper is idled below.
        Robolectric.buildService(Audio272689_PlaylistManager.class, intent).create().startCommand(0, 1);
        // IntentService names its worker thread IntentService[name], which is how the loop picks
        // it out.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith("IntentService["))
                shadowOf(looper).idle();
        }
        // Idling the main looper delivers the broadcast the worker sent.
        shadowOf(Looper.getMainLooper()).idle();

        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        // The newest broadcast answers this request; with none sent at all, get(-1) throws.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length());
    }

    private Playlist screenPlaylist() {
        // Modes and folder are set explicitly so the saved playlist carries them and the loaded
        // copy can be compared.
        return new Playlist.Builder(mApp)
                .setFolder("Audio272689/playlist_755500_703063_272689")
                .setItems(mApp, R.array.Audio272689_track_files, R.array.Audio272689_track_titles,
                          R.array.Audio272689_track_descriptions, R.array.Audio272689_track_types)
                .setPlaybackMode(Playlist.PlaybackMode.AUTOMATIC)
                .setPlaylistMode(Playlist.PlaylistMode.SHUFFLE)
                .setRepeatMode(Playlist.RepeatMode.ONE_TRACK)
                .setActivityClassName(Audio272689.class.getName())
                .build();
    }

    @Test
    public void savedPlaylistIsLoadedBack() {
        Playlist saved = screenPlaylist();
        // Current track 2 is the third file, tone_e.wav, checked after loading.
        saved.setCurrentTrack(2);
        Audio272689_PlaylistManager.setPlaylist(saved);

        assertEquals("broadcast.PLAYLIST_SAVED", request("SAVE", 0));
        assertEquals(PlaylistManagerStatus.SAVED, Audio272689_PlaylistManager.getStatus(mApp));
        assertTrue(mApp.getFileStreamPath(FILENAME).exists());

        // Clearing the static playlist ensures the loaded one comes from the file.
        Audio272689_PlaylistManager.setPlaylist(null);
        assertEquals("broadcast.PLAYLIST_LOADED", request("LOAD", ONE_DAY));
        assertEquals(PlaylistManagerStatus.LOADED, Audio272689_PlaylistManager.getStatus(mApp));

        Playlist loaded = Audio272689_PlaylistManager.getPlaylist();
        // A new object, equal to the saved one apart from player state.
        assertNotSame(saved, loaded);
        assertTrue(loaded.equalsIgnorePlayerState(saved));
        assertEquals("tone_e.wav", loaded.getCurrentItem().getFile());
        assertEquals("Audio272689/playlist_755500_703063_272689", loaded.getFolder());
    }

    @Test
    public void fileOlderThanTheMaxAgeCountsAsMissing() {
        Audio272689_PlaylistManager.setPlaylist(screenPlaylist());
        request("SAVE", 0);
        File file = mApp.getFileStreamPath(FILENAME);
        // Backdates the file by two days, past the one-day limit sent with the next load.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * ONE_DAY));

        assertEquals("broadcast.PLAYLIST_NOT_LOADED", request("LOAD", ONE_DAY));
        assertEquals(PlaylistManagerStatus.NOT_LOADED, Audio272689_PlaylistManager.getStatus(mApp));

        // A max age of 0, sent while the track info dialog is restored, accepts any age.
        assertEquals("broadcast.PLAYLIST_LOADED", request("LOAD", 0));

        assertTrue(file.delete());
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", request("LOAD", 0));
    }
}
