/*
 * Wraps one MediaPlayer in a shadow copy of its state, which is updated after each call made here
 * and in the player's callbacks. That shadow is checked before start, pause, seekTo, setVolume and
 * the two getters. The callbacks are passed on to the AudioService only when the shadow agrees
 * with the event, so events that come after a state change are dropped.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import java.io.IOException;
import java.util.EnumSet;

/**
 * The service's MediaPlayer. It follows the player's state machine, so each call is made only in
 * a state where MediaPlayer allows it, and hands the player's events on to the service.
 */
class MediaCommand {
    /**
     * END is set only by release and is never left.
     */
    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR, END }

    /**
     * Each action lists the states it may be called from; isActionSupported is a membership test
     * of the current state against that set.
     */
    enum PlayerAction {
        START(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED),
        PAUSE(State.STARTED, State.PAUSED),
        SEEK_TO(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED),
        GET_DURATION(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED),
        GET_POSITION(State.PREPARED, State.STARTED, State.PAUSED, State.COMPLETED);

        private final EnumSet<State> states;

        PlayerAction(State first, State... rest) {
            // Taking a first state plus varargs means every action allows at least one state.
            states = EnumSet.of(first, rest);
        }
    }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    private State state = State.IDLE;

    MediaCommand(final AudioService service) {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A prepared event that arrives outside PREPARING, such as after release or an
                // error, is ignored.
                if (state == State.PREPARING) {
                    state = State.PREPARED;
                    service.onPrepared(mp);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion counts only from STARTED; COMPLETED still allows START and SEEK_TO,
                // so the track can be replayed.
                if (state == State.STARTED) {
                    state = State.COMPLETED;
                    service.onCompletion(mp);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true after release marks the error as handled, so MediaPlayer does not
                // follow it with a completion callback.
                if (state == State.END) {
                    return true;
                }
                state = State.ERROR;
                // ERROR is in no action's set, so after this start, pause and seekTo do nothing
                // and the getters return -1; the service's return value decides whether completion
                // also fires.
                return service.onError(mp, what, extra);
            }
        });
    }

    boolean isActionSupported(PlayerAction action) {
        return action.states.contains(state);
    }

    void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
        // The state changes only after the call returns, so if setDataSource throws, the shadow is
        // left as it was.
        state = State.INITIALIZED;
    }

    void setDataSource(AssetFileDescriptor afd) throws IOException {
        // The AssetFileDescriptor overload exists from API 24; older releases get the descriptor
        // with its offset and length, which keeps playback inside the asset's range of a shared
        // file.
        if (Build.VERSION.SDK_INT >= 24) {
            mediaPlayer.setDataSource(afd);
        } else {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        state = State.INITIALIZED;
    }

    void prepareAsync() {
        mediaPlayer.prepareAsync();
        // prepareAsync returns at once; PREPARED is set only by the onPrepared callback, and until
        // then the getters return -1.
        state = State.PREPARING;
    }

    void start() {
        // STARTED is in START's set, so this extra check stops a repeated start() from calling
        // MediaPlayer.start again.
        if (isActionSupported(PlayerAction.START) && state != State.STARTED) {
            mediaPlayer.start();
            state = State.STARTED;
        }
    }

    void pause() {
        if (isActionSupported(PlayerAction.PAUSE)) {
            mediaPlayer.pause();
            state = State.PAUSED;
        }
    }

    void seekTo(int ms) {
        if (isActionSupported(PlayerAction.SEEK_TO)) {
            // A seek leaves the shadow unchanged; for example, a seek in COMPLETED stays COMPLETED
            // until start().
            mediaPlayer.seekTo(ms);
        }
    }

    void setVolume(float volume) {
        // Volume is applied in every other state, including IDLE before a source is set.
        if (state != State.ERROR && state != State.END) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /** -1 while unknown. */
    int getDuration() {
        return isActionSupported(PlayerAction.GET_DURATION) ? mediaPlayer.getDuration() : -1;
    }

    /** -1 while unknown. */
    int getPosition() {
        return isActionSupported(PlayerAction.GET_POSITION) ? mediaPlayer.getCurrentPosition() : -1;
    }

    void release() {
        mediaPlayer.release();
        state = State.END;
    }
}
