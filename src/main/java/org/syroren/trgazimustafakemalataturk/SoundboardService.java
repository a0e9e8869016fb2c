/*
 * Runs soundboard clip playback as an Android service built on the shared AudioService base.
 * onStartCommand matches each start intent's action string and hands it to one of the inherited
 * request handlers. The overrides here change only a few steps. Play on a clip that is already
 * playing restarts it. A finished prepare switches to Playing and updates the notification before
 * playback starts. The metadata hooks do nothing.
 */
package org.syroren.trgazimustafakemalataturk;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    static final String TAG = "SoundboardService";

    public static final String ACTION_PLAY = "org.syroren.trgazimustafakemalataturk.soundboard.action.PLAY";
    public static final String ACTION_PAUSE = "org.syroren.trgazimustafakemalataturk.soundboard.action.PAUSE";
    public static final String ACTION_SKIP = "org.syroren.trgazimustafakemalataturk.soundboard.action.SKIP";
    public static final String ACTION_STOP = "org.syroren.trgazimustafakemalataturk.soundboard.action.STOP";
    public static final String ACTION_REWIND = "org.syroren.trgazimustafakemalataturk.soundboard.action.REWIND";
    public static final String ACTION_URL = "org.syroren.trgazimustafakemalataturk.soundboard.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING = "org.syroren.trgazimustafakemalataturk.soundboard.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = "org.syroren.trgazimustafakemalataturk.soundboard.action.PLAY_IF_PAUSED";
    public static final String ACTION_START = "org.syroren.trgazimustafakemalataturk.soundboard.action.START";

    /**
     * Each bind returns a new LocalBinder that holds this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every path returns START_NOT_STICKY, so the system does not recreate the service with a
        // null intent after killing it.
        // A null intent is ignored. An unknown or null action, ACTION_START included, falls
        // through with no effect.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_PLAY.equals(action)) {
                processPlayRequest(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                processPauseRequest(true);
            } else if (ACTION_SKIP.equals(action)) {
                processSkipRequest();
            } else if (ACTION_STOP.equals(action)) {
                processStopRequest();
            } else if (ACTION_REWIND.equals(action)) {
                processRewindRequest();
            } else if (ACTION_URL.equals(action)) {
                processUrlRequest(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                processPauseIfPlayingRequest();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * The notification ID is fixed at 2 for this service.
     */
    @Override
    int getNotificationId() {
        return 2;
    }

    @Override
    void processPlayRequest(Intent intent) {
        // When a clip is already playing and the player allows seeking, it jumps back to position
        // 0 before the inherited play handling runs, so a repeated play restarts the clip from the
        // beginning instead of continuing it. In any other state, or when seeking is not allowed,
        // the request goes straight to the inherited handler.
        if (mState == State.Playing && mPlayer != null && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
            mPlayer.seekTo(0);
        }

        super.processPlayRequest(intent);
    }

    /**
     * The six metadata hooks from here down are overridden with empty bodies, so inherited code
     * that calls them has no effect in this service.
     */
    @Override
    protected void startIcyMetadataTask(String url) {
        // ICY Metatdata not supported in the soundboard

    }

    @Override
    protected void cancelIcyMetadataTask() {
        // ICY Metatdata not supported in the soundboard
    }

    @Override
    protected void registerIcyMetadataTaskStarter(String url, long duration) {
        // ICY Metatdata not supported in the soundboard
    }

    @Override
    protected void removeIcyMetadataTaskStarter() {
        // ICY Metatdata not supported in the soundboard
    }

    @Override
    protected void setCurrentItemTitleFromMediaMetadata() {
        // Media Metatdata not supported in the soundboard
    }

    @Override
    protected void cancelMediaMetadataTask() {
        // Media Metatdata not supported in the soundboard
    }

    /**
     * Runs once the player has finished preparing. It sets the state to Playing and shows the song
     * title followed by the localized playing label in parentheses. Only after that is the player
     * configured and started.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        super.setState(State.Playing);
        super.updateNotification(this.getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")", null);
        super.configAndStartMediaPlayer();
    }

    /**
     * Asks for music-stream focus only when focus is not already held and a focus helper exists.
     * If the request is refused, mAudioFocus keeps its previous value, so a later call will ask
     * again.
     */
    @Override
    void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            mAudioFocus = AudioFocus.Focused;
        }
    }

    /**
     * The action getters return this class's own constants, the same strings that onStartCommand
     * compares against when dispatching.
     */
    @Override
    public String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public String getSkipAction() {
        return ACTION_SKIP;
    }

    @Override
    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    public String getUrlAction() {
        return ACTION_URL;
    }

    @Override
    int getPlayerType() {
        return 1;
    }
}
