/*
 * Wraps one MediaPlayer and mirrors its state in mState. Each forwarding call that changes the
 * player's state records the new state once the call returns without throwing. The wrapper
 * registers itself as the player's prepared, completion and error listener, so asynchronous
 * transitions are stored before the caller's listener runs. canPerform and isPlaying answer from
 * mState alone, never by querying the player.
 */
package org.syroren.trgazimustafakemalataturk;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * A MediaPlayer that keeps track of its own state, so callers can ask canPerform before a call
 * that the player would refuse in its current state.
 */
public class MediaPlayerWrapper implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * The MediaPlayer calls whose valid states canPerform knows.
     */
    public enum Action {
        PAUSE,
        SEEK_TO,
        GET_CURRENT_POSITION,
        GET_DURATION
    }

    /**
     * The states of the MediaPlayer state diagram.
     */
    enum State {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        PLAYBACK_COMPLETED,
        ERROR,
        END
    }

    /**
     * Owned by this wrapper from construction until release().
     */
    private final MediaPlayer mPlayer = new MediaPlayer();
    /**
     * IDLE matches the state of a freshly constructed MediaPlayer.
     */
    private State mState = State.IDLE;

    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;

    public MediaPlayerWrapper() {
        // The player always calls the wrapper, so the caller's listeners can be set or replaced at
        // any time through the setters below.
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
    }

    /**
     * Valid states per call, as in the MediaPlayer documentation.
     */
    public boolean canPerform(Action action) {
        switch (action) {
            case PAUSE:
                // For example, pausing right after onPrepared returns false, because the state is
                // PREPARED until start().
                return mState == State.STARTED || mState == State.PAUSED || mState == State.PLAYBACK_COMPLETED;
            case SEEK_TO:
                return mState == State.PREPARED || mState == State.STARTED || mState == State.PAUSED
                        || mState == State.PLAYBACK_COMPLETED;
            case GET_CURRENT_POSITION:
                // True in IDLE, INITIALIZED, PREPARED, STARTED, PAUSED and PLAYBACK_COMPLETED.
                return mState != State.PREPARING && mState != State.ERROR && mState != State.END;
            case GET_DURATION:
                return mState == State.PREPARED || mState == State.STARTED || mState == State.PAUSED
                        || mState == State.PLAYBACK_COMPLETED;
        }
        // Every constant returns above, so this line only satisfies the compiler; a null action
        // throws NullPointerException at the switch.
        return false;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setWakeMode(Context context, int mode) {
        mPlayer.setWakeMode(context, mode);
    }

    @SuppressWarnings("deprecation")
    public void setAudioStreamType(int streamType) {
        mPlayer.setAudioStreamType(streamType);
    }

    public void setDataSource(String path) throws IOException {
        mPlayer.setDataSource(path);
        // Set only after setDataSource returns, so an IOException leaves mState unchanged.
        mState = State.INITIALIZED;
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        mPlayer.setDataSource(fd, offset, length);
        mState = State.INITIALIZED;
    }

    public void prepareAsync() {
        mPlayer.prepareAsync();
        // Stays PREPARING until onPrepared sets PREPARED or onError sets ERROR.
        mState = State.PREPARING;
    }

    public void start() {
        mPlayer.start();
        mState = State.STARTED;
    }

    public void pause() {
        mPlayer.pause();
        mState = State.PAUSED;
    }

    public void seekTo(int msec) {
        // A seek does not change state, so mState is left alone.
        mPlayer.seekTo(msec);
    }

    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mPlayer.getDuration();
    }

    public boolean isPlaying() {
        // Becomes false as soon as onCompletion or onError updates mState.
        return mState == State.STARTED;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mPlayer.setVolume(leftVolume, rightVolume);
    }

    public void reset() {
        mPlayer.reset();
        // MediaPlayer.reset returns to IDLE from any state, including ERROR.
        mState = State.IDLE;
    }

    public void release() {
        mPlayer.release();
        // After END, canPerform returns false for every action.
        mState = State.END;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Recorded first so a listener calling canPerform already sees PREPARED.
        mState = State.PREPARED;
        if (mOnPreparedListener != null) {
            mOnPreparedListener.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mState = State.PLAYBACK_COMPLETED;
        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mState = State.ERROR;
        // Returning false marks the error as unhandled, and MediaPlayer then calls onCompletion,
        // which overwrites ERROR with PLAYBACK_COMPLETED.
        return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
    }
}
