package com.telvovo.bcs.lagupss.sleman;

import android.content.Context;
import android.media.AudioManager;

/** Asks for and gives up the audio focus of an AudioService and tells it of each change. */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Asks for the focus on that stream, for as long as the service's focus type says. */
    boolean requestFocus(int streamType) {
        return audioManager.requestAudioFocus(this, streamType, service.getFocusType())
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.onFocusChanged(AudioService.FocusState.Focused);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            service.onFocusChanged(AudioService.FocusState.NoFocusCanDuck);
        } else {
            service.onFocusChanged(AudioService.FocusState.NoFocusNoDuck);
        }
    }
}
