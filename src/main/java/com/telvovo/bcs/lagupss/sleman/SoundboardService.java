/*
 * A soundboard flavour of AudioService that supplies its own action strings and playback and focus
 * types, and routes incoming intents to the inherited handlers. Play requests, focus requests and
 * the prepared callback are specialised, while the title, prepare and lifecycle hooks are left
 * empty. A play request while already playing seeks to zero before the normal play handling runs.
 * Once the MediaPlayer reports it is prepared, the state becomes Playing, the notification is
 * refreshed and playback starts.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    @Override
    public final String getPlayAction() {
        return "com.telvovo.bcs.lagupss.sleman.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.telvovo.bcs.lagupss.sleman.soundboard.action.PAUSE";
    }

    @Override
    public final String getSkipAction() {
        return "com.telvovo.bcs.lagupss.sleman.soundboard.action.SKIP";
    }

    @Override
    public final String getStopAction() {
        return "com.telvovo.bcs.lagupss.sleman.soundboard.action.STOP";
    }

    @Override
    public final String getRewindAction() {
        return "com.telvovo.bcs.lagupss.sleman.soundboard.action.REWIND";
    }

    @Override
    final int getPlaybackType() {
        return 1;
    }

    @Override
    final int getFocusType() {
        return 2;
    }

    @Override
    final void requestFocusIfNeeded() {
        // Focus is requested only when the state is not already Focused and an audioFocus helper
        // exists. The state changes only when requestFocus reports success, so after a refusal a
        // later call asks again.
        if (focusState!=FocusState.Focused && audioFocus!=null && audioFocus.requestFocus(3))
            focusState = FocusState.Focused;
    }

    // Restart the current sound from the beginning when play is requested while already playing
    @Override
    final void handlePlay(Intent intent) {
        // Seeking happens only if the player supports SEEK_TO; in every case the superclass play
        // handling still runs afterwards.
        if (playbackState==PlaybackState.Playing && player!=null && player.isActionSupported(MediaCommand.PlayerAction.SEEK_TO))
                player.seekTo(0);

        super.handlePlay(intent);
    }

    // Hooks the soundboard does not use
    @Override protected final void prepare(String title, long pos) {}
    @Override protected final void onPauseCalled() {}
    @Override protected final void onPlayStarted() {}
    @Override protected final void onSkipped() {}
    @Override protected final void onStopCalled() {}
    @Override protected final void setTitle(String filename) {}

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playing is set before the notification text is built, and playback starts last; the text
        // is the now-playing text followed by the playing label in parentheses, such as "Song
        // (playing)".
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing. Actions are compared by exact string, and any unmatched
        // action is ignored. The URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions have no getter
        // in this class and are matched only here.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.telvovo.bcs.lagupss.sleman.soundboard.action.PLAY".equals(action)) {
                handlePlay(intent);
            } else if ("com.telvovo.bcs.lagupss.sleman.soundboard.action.PAUSE".equals(action)) {
                handlePause(true);
            } else if ("com.telvovo.bcs.lagupss.sleman.soundboard.action.SKIP".equals(action)) {
                handleSkip();
            } else if ("com.telvovo.bcs.lagupss.sleman.soundboard.action.STOP".equals(action)) {
                handleStop();
            } else if ("com.telvovo.bcs.lagupss.sleman.soundboard.action.REWIND".equals(action)) {
                handleRewind();
            } else if ("com.telvovo.bcs.lagupss.sleman.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.telvovo.bcs.lagupss.sleman.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                handlePauseIfPlaying();
            } else if ("com.telvovo.bcs.lagupss.sleman.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                handlePlayIfPaused(intent);
            }
        }
        // START_NOT_STICKY
        return 2;
    }
}
