/*
 * Wraps the system AudioManager's focus calls for AudioService. requestFocus and abandonFocus
 * register this object as the listener, and later focus changes arrive in onAudioFocusChange,
 * which maps them onto the service's gain and loss callbacks. Both request methods reduce the
 * manager's result to whether it was granted.
 */
package org.syroren.trgazimustafakemalataturk;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for the playback service and tells it when focus is gained
 * or lost.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager mAudioManager;
    private final AudioService mService;

    public AudioFocusHelper(Context context, AudioService service) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mService = service;
    }

    /**
     * Asks for lasting focus on the given stream; true only when granted, and the service records
     * focus only in that case.
     */
    @SuppressWarnings("deprecation")
    public boolean requestFocus(int streamType) {
        return mAudioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @SuppressWarnings("deprecation")
    public boolean abandonFocus() {
        return mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Permanent and transient losses both count as no-duck losses, so playback pauses; only
        // the can-duck loss lets it go on quietly. Any other code is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mService.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mService.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mService.onLostAudioFocus(true);
                break;
        }
    }
}
