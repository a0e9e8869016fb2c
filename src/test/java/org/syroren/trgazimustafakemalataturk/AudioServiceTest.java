/*
 * Drives AudioService and SoundboardService by sending their action intents straight to
 * onStartCommand and idling Robolectric's main looper. Elapsed time advances the shadow clock,
 * which moves each player's position and ends tracks. Results are read from the service's state,
 * the shared Playlist and the last broadcast of each action. Every track reports a length of
 * DURATION, so elapsing DURATION ends the current track.
 */
package org.syroren.trgazimustafakemalataturk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The playback service and the soundboard on top of it, bound and started by their intents as
 * the screens do, playing the Audio272689 asset tracks on Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Ten seconds, given to every data source by the media info provider in setUp.
     */
    private static final int DURATION = 10000;

    private Application mApp;
    private Playlist mPlaylist;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Every source gets this duration and a preparation delay of 0, so a prepare completes
        // when the main looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The playlist is shared by the service and the test; track indexes and repeat and shuffle
        // modes are set on it directly and read back from it.
        mPlaylist = new Playlist.Builder(mApp)
                .setFolder("Audio272689/playlist_755500_703063_272689")
                .setItems(mApp, R.array.Audio272689_track_files, R.array.Audio272689_track_titles,
                          R.array.Audio272689_track_descriptions, R.array.Audio272689_track_types)
                .setPlaybackMode(Playlist.PlaybackMode.AUTOMATIC)
                .setActivityClassName(Audio272689.class.getName())
                .build();
    }

    /** Binds with the screens' START intent and hands the service the playlist, as onServiceConnected does. */
    private <S extends AudioService> S bind(Class<S> serviceClass) {
        Intent start = new Intent("org.syroren.trgazimustafakemalataturk.audio.action.START", null, mApp, serviceClass);
        // Only created, not started; playback starts with the first intent sent.
        S created = Robolectric.buildService(serviceClass, start).create().get();
        @SuppressWarnings("unchecked")
        S service = (S) ((LocalBinder) created.onBind(start)).getService();
        // The playlist and a player type of 0 are set on the bound service before any command.
        service.setPlaylist(mPlaylist);
        service.setPlayerType(0);
        return service;
    }

    private static void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        // Every command carries a track index; -1 is passed where the action takes no track.
        intent.putExtra("org.syroren.trgazimustafakemalataturk.extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        // Idling lets posted work and the player's prepare callbacks run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void elapse(int millis) {
        // Moves the shadow clock forward, so the player's position advances and a track whose end
        // falls in the window completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Intent lastBroadcast(String action) {
        List<Intent> intents = shadowOf(mApp).getBroadcastIntents();
        // Searches from the newest broadcast, so the result reflects the latest state.
        for (int i = intents.size() - 1; i >= 0; i--) {
            if (action.equals(intents.get(i).getAction()))
                return intents.get(i);
        }
        return null;
    }

    private String file(AudioService service) {
        return service.getCurrentItem().getFile();
    }

    @Test
    public void playRequestPlaysTheTrackAtItsIndex() {
        AudioService service = bind(AudioService.class);
        assertEquals("org.syroren.trgazimustafakemalataturk.audio.action.PLAY", service.getPlayAction());

        // Index 1 of the Audio272689 arrays is tone_c.wav, titled "Tone C".
        send(service, service.getPlayAction(), 1);

        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("tone_c.wav", file(service));
        assertEquals(1, mPlaylist.getCurrentTrack());
        assertEquals(AudioService.State.Playing, mPlaylist.getPlayerState());
        assertEquals("Tone C", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());

        Intent state = lastBroadcast("org.syroren.trgazimustafakemalataturk.broadcast.STATE_CHANGED");
        assertEquals("Playing", state.getStringExtra("org.syroren.trgazimustafakemalataturk.extra.STATE"));
        assertEquals("Tone C", lastBroadcast("org.syroren.trgazimustafakemalataturk.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("org.syroren.trgazimustafakemalataturk.extra.NOW_PLAYING_TEXT"));
        // The playback service runs in the foreground with notification id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void controlsPauseResumeSkipRewindAndStop() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 0);
        elapse(1000);

        send(service, service.getPauseAction(), -1);
        assertEquals(AudioService.State.Paused, service.getState());
        int pausedAt = service.getCurrentPosition();
        elapse(1000);
        // While paused the position stays fixed even as time passes.
        assertEquals(pausedAt, service.getCurrentPosition());

        // Play on the paused track (the play button sends the current track) resumes it.
        send(service, service.getPlayAction(), mPlaylist.getCurrentTrack());
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("tone_a.wav", file(service));
        assertTrue(service.getCurrentPosition() >= pausedAt);

        send(service, service.getSkipAction(), -1);
        assertEquals("tone_c.wav", file(service));
        assertEquals(1, mPlaylist.getCurrentTrack());

        // Past three seconds rewind restarts the track; near its start it goes to the previous one.
        elapse(4000);
        // After 4 s into tone_c the first rewind restarts it; the second, now near the start,
        // moves to track 0.
        send(service, service.getRewindAction(), -1);
        assertEquals("tone_c.wav", file(service));
        assertTrue(service.getCurrentPosition() < 1000);
        send(service, service.getRewindAction(), -1);
        assertEquals("tone_a.wav", file(service));
        assertEquals(0, mPlaylist.getCurrentTrack());

        send(service, service.getStopAction(), -1);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertNull(service.getCurrentItem());
        // After stop there is no current item and the position is -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("Stopped", lastBroadcast("org.syroren.trgazimustafakemalataturk.broadcast.STATE_CHANGED")
                .getStringExtra("org.syroren.trgazimustafakemalataturk.extra.STATE"));
    }

    @Test
    public void conditionalActionsActOnlyInTheirStateAndUrlPlaysAStream() {
        AudioService service = bind(AudioService.class);
        String action = "org.syroren.trgazimustafakemalataturk.audio.action.";

        // PLAY_IF_PAUSED while stopped does nothing, and PAUSE_IF_PLAYING while paused leaves it
        // paused.
        send(service, action + "PLAY_IF_PAUSED", 0);
        assertEquals(AudioService.State.Stopped, service.getState());
        send(service, service.getPlayAction(), 0);
        send(service, action + "PAUSE_IF_PLAYING", -1);
        assertEquals(AudioService.State.Paused, service.getState());
        send(service, action + "PAUSE_IF_PLAYING", -1);
        assertEquals(AudioService.State.Paused, service.getState());
        send(service, action + "PLAY_IF_PAUSED", 0);
        assertEquals(AudioService.State.Playing, service.getState());

        // The stream address travels as the intent's data URI; the current item's file then holds
        // that address.
        Intent url = new Intent(action + "URL", Uri.parse("http://127.0.0.1/stream.mp3"), mApp, AudioService.class);
        service.onStartCommand(url, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("http://127.0.0.1/stream.mp3", file(service));
        assertTrue(service.isRemoteDataSource());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        AudioService service = bind(AudioService.class);

        mPlaylist.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 2);
        // With ONE_TRACK the end of tone_e, track 2, plays it again.
        elapse(DURATION);
        assertEquals("tone_e.wav", file(service));
        assertEquals(AudioService.State.Playing, service.getState());

        mPlaylist.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS the end of track 2, the last, wraps round to track 0.
        elapse(DURATION);
        assertEquals("tone_a.wav", file(service));
        assertEquals(0, mPlaylist.getCurrentTrack());

        mPlaylist.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service, service.getPlayAction(), 2);
        // With OFF the end of the last track stops playback and leaves the current index at 2.
        elapse(DURATION);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(2, mPlaylist.getCurrentTrack());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceThenStops() {
        AudioService service = bind(AudioService.class);
        mPlaylist.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE);
        mPlaylist.shuffleSequence();

        // With no current track, play starts at the head of the shuffled order.
        send(service, service.getPlayAction(), -1);
        Set<String> played = new HashSet<>();
        // Three distinct files over three track lengths show each of the three tracks played once
        // before stopping.
        for (int i = 0; i < 3; i++) {
            assertEquals(AudioService.State.Playing, service.getState());
            played.add(file(service));
            elapse(DURATION);
        }
        assertEquals(3, played.size());
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void soundboardRestartsAPlayingSoundFromTheStart() {
        SoundboardService service = bind(SoundboardService.class);
        send(service, SoundboardService.ACTION_PLAY, 1);
        elapse(2000);
        assertTrue(service.getCurrentPosition() >= 2000);

        // Playing the sound already playing restarts it from the start rather than resuming or
        // ignoring it.
        send(service, SoundboardService.ACTION_PLAY, 1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("tone_c.wav", file(service));
        assertTrue(service.getCurrentPosition() < 1000);

        // The soundboard uses foreground notification id 2, and its state broadcasts carry player
        // type 1.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(1, lastBroadcast("org.syroren.trgazimustafakemalataturk.broadcast.STATE_CHANGED")
                .getIntExtra("org.syroren.trgazimustafakemalataturk.extra.PLAYER_TYPE", -1));

        send(service, SoundboardService.ACTION_STOP, -1);
        assertEquals(AudioService.State.Stopped, service.getState());
    }
}
