package com.mivorio.dev137436.app448512;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks AudioManager for audio focus on behalf of a player, whose listener hears of focus changes.
 */
public class AudioFocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Returns whether focus was granted for the given stream type (AudioManager.STREAM_MUSIC is 3).
     */
    public boolean requestFocus(int streamType) {
        return audioManager != null
                && audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        return audioManager != null
                && audioManager.abandonAudioFocus(listener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
}
