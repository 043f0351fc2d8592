/*
 * Owns one MediaCommand player and a shared Playlist and is driven by start intents whose action
 * picks a handler. load releases the old player, broadcasts the new state and title, sets the data
 * source from assets or a uri, and prepares asynchronously. onPrepared then resumes, and resume
 * asks for audio focus before starting. Every state change goes through setPlaybackState, which
 * copies it into the playlist and broadcasts STATE_CHANGED. Focus changes, completion and player
 * errors reuse the same handlers. Protected hooks let a subclass change notification and broadcast
 * behaviour.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it, told what to do by start intents (audio.action.*) and
 * telling the screens what happens by broadcasts (broadcast.*).
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from load until onPrepared. Paused is only entered from Playing, through
     * handlePause.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * NoFocusCanDuck keeps playing at DUCK_VOLUME; NoFocusNoDuck pauses.
     */
    enum FocusState { NoFocusNoDuck, NoFocusCanDuck, Focused }

    private static final String ACTION = "com.telvovo.bcs.lagupss.sleman.audio.action.";
    private static final String ACTION_PLAY = ACTION + "PLAY";
    private static final String ACTION_PAUSE = ACTION + "PAUSE";
    private static final String ACTION_STOP = ACTION + "STOP";
    private static final String ACTION_SKIP = ACTION + "SKIP";
    private static final String ACTION_PREVIOUS = ACTION + "PREVIOUS";
    private static final String ACTION_REWIND = ACTION + "REWIND";
    private static final String ACTION_URL = ACTION + "URL";
    private static final String ACTION_PAUSE_IF_PLAYING = ACTION + "PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = ACTION + "PLAY_IF_PAUSED";
    private static final String BROADCAST = "com.telvovo.bcs.lagupss.sleman.broadcast.";
    private static final String EXTRA = "com.telvovo.bcs.lagupss.sleman.extra.";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * A fifth of full volume.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /** The row a PLAY without a track index starts when nothing is paused. */
    int startIndex;
    MediaCommand player;
    AudioFocusHelper audioFocus;
    FocusState focusState = FocusState.NoFocusNoDuck;
    volatile PlaybackState playbackState = PlaybackState.Stopped;

    /**
     * Volatile, so a read on another thread sees the latest write. Methods copy playlist into a
     * local once and use only that copy.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    /**
     * Title of the loaded track, used in the notification and the error message; "" when the item
     * has none.
     */
    private String nowPlayingText = "";
    /**
     * True only when the last pause came from ACTION_PAUSE. startPlayback clears it, and a pause
     * from focus loss or PAUSE_IF_PLAYING leaves it false, so only those pauses resume on their
     * own.
     */
    private boolean pausedByUser;

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocusHelper(this);
    }

    @Override
    public void onDestroy() {
        // The player is released before focus is given up.
        releasePlayer();
        audioFocus.abandonFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            handlePause(true);
        } else if (ACTION_SKIP.equals(action)) {
            handleSkip();
        } else if (ACTION_PREVIOUS.equals(action)) {
            handlePrevious();
        } else if (ACTION_STOP.equals(action)) {
            handleStop();
        } else if (ACTION_REWIND.equals(action)) {
            handleRewind();
        } else if (ACTION_URL.equals(action)) {
            handleUrl(intent);
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            handlePauseIfPlaying();
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            handlePlayIfPaused(intent);
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until
        // another start intent arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /** Next is a skip, so a subclass with its own skip action moves on through that one. */
    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** The PLAYER_TYPE extra of the state broadcasts. */
    int getPlaybackType() {
        return 0;
    }

    /** The audio focus asked for: for as long as the service plays. */
    int getFocusType() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    void requestFocusIfNeeded() {
        // Asks only when not already focused. A refused request leaves focusState as it was, which
        // startPlayback then reads as a refusal.
        if (focusState != FocusState.Focused && audioFocus != null && audioFocus.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
    }

    /**
     * Plays the TRACK_INDEX row of the playlist: resumes it when it is the paused track, leaves it
     * when it plays already, loads it otherwise. Without a row it resumes, or starts startIndex.
     */
    void handlePlay(Intent intent) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        int index = intent != null ? intent.getIntExtra(EXTRA + "TRACK_INDEX", -1) : -1;
        // Example: with no TRACK_INDEX, a Paused service resumes its track, while a Stopped or
        // Playing one loads startIndex.
        if (!list.isValidIndex(index)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
                return;
            }
            index = startIndex;
        }
        AudioItem item = list.getItem(index);
        if (item == null) {
            return;
        }
        // The row moves before loading, so holders of this Playlist see the new row.
        list.setCurrentIndex(index);
        // Same uri and not Stopped: a paused track resumes and a playing or preparing one is left
        // alone. Anything else loads anew from the start.
        if (AudioItem.areSame(currentItem, item) && playbackState != PlaybackState.Stopped) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
        } else {
            load(item);
        }
    }

    void handlePause(boolean userRequested) {
        // Only a playing track can pause; Preparing is ignored.
        if (playbackState == PlaybackState.Playing) {
            pausedByUser = userRequested;
            player.pause();
            setPlaybackState(PlaybackState.Paused);
            // The hook runs after the Paused broadcast.
            onPauseCalled();
        }
    }

    void handlePauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            handlePause(false);
        }
    }

    /** Resumes only a pause the user did not ask for. */
    void handlePlayIfPaused(Intent intent) {
        // From onFocusChanged the intent is null, so handlePlay resumes the paused track.
        if (playbackState == PlaybackState.Paused && !pausedByUser) {
            handlePlay(intent);
        }
    }

    void handleSkip() {
        Playlist list = playlist;
        // When advance returns false, the current track keeps playing and onSkipped is not called.
        if (list != null && list.advance(Playlist.AdvanceReason.MANUAL)) {
            // The hook runs while the old player still exists; load releases it next.
            onSkipped();
            load(list.getCurrentItem());
        }
    }

    /** Goes back a row; on the first row (unless repeating all) it rewinds the track instead. */
    private void handlePrevious() {
        Playlist list = playlist;
        if (list != null && list.previous()) {
            load(list.getCurrentItem());
        } else {
            handleRewind();
        }
    }

    void handleRewind() {
        // Does nothing when no player exists or it cannot seek.
        seekTo(0);
    }

    void handleStop() {
        releasePlayer();
        if (audioFocus != null) {
            audioFocus.abandonFocus();
        }
        focusState = FocusState.NoFocusNoDuck;
        // Stopped is broadcast before the onStopCalled hook. stopSelf ends the started service,
        // but it stays alive while clients remain bound.
        setPlaybackState(PlaybackState.Stopped);
        onStopCalled();
        stopSelf();
    }

    /** Plays the intent's uri on its own, titled by its file name. */
    void handleUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            // This item is not in the playlist, so at its end onCompletion stops playback unless
            // the current row has the same uri.
            load(new AudioItem(uri.toString(), uri.getLastPathSegment(), null, StreamType.FILE));
        }
    }

    private void load(AudioItem item) {
        // The old player goes first. currentItem is set before setPlaybackState, so the Preparing
        // broadcast carries the new item.
        releasePlayer();
        currentItem = item;
        // True only for http and https uris.
        streaming = item.hasShareableUri();
        nowPlayingText = item.title != null ? item.title : "";
        setPlaybackState(PlaybackState.Preparing);
        setTitle(nowPlayingText);
        sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        player = new MediaCommand(this);
        try {
            // Asset uris have no scheme. A scheme-less absolute path such as /sdcard/a.mp3 skips
            // the assets and goes to setDataSource as a path.
            if (item.isAsset() && !item.uri.startsWith("/")) {
                AssetFileDescriptor afd = getAssets().openFd(assetPath(item.uri));
                try {
                    player.setDataSource(afd);
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // The prepare hook runs before prepareAsync, so the notification shows the title
            // during preparation.
            prepare(nowPlayingText, 0);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // Any setup failure stops the service and broadcasts ERROR naming this title.
            fail();
        }
    }

    private String assetPath(String uri) {
        Playlist list = playlist;
        String folder = list != null ? list.folder : null;
        // Example: folder music and uri a.mp3 give music/a.mp3, while a null or empty folder
        // leaves the uri unchanged.
        return folder == null || folder.isEmpty() ? uri : folder + "/" + uri;
    }

    private void resume() {
        // Playing is set first. If focus is then refused, startPlayback's handlePause(false) sees
        // Playing and moves to Paused, so a refused start ends up Paused rather than Stopped.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        resume();
    }

    /** Starts the prepared player once the service has the focus; without it, waits paused. */
    void startPlayback() {
        if (player == null) {
            return;
        }
        requestFocusIfNeeded();
        // Still NoFocusNoDuck means the focus request was refused.
        if (focusState == FocusState.NoFocusNoDuck) {
            handlePause(false);
            return;
        }
        pausedByUser = false;
        applyVolume();
        player.start();
        onPlayStarted();
    }

    private void applyVolume() {
        if (player != null) {
            // 1f for Focused; startPlayback returns before this for NoFocusNoDuck.
            player.setVolume(focusState == FocusState.NoFocusCanDuck ? DUCK_VOLUME : 1f);
        }
    }

    /** A lost focus pauses, a duckable loss turns the volume down, a regained focus resumes. */
    void onFocusChanged(FocusState state) {
        // Stored first, so a resume triggered below finds the focus already held and does not ask
        // again.
        focusState = state;
        if (state == FocusState.NoFocusNoDuck) {
            handlePauseIfPlaying();
        } else {
            applyVolume();
            if (state == FocusState.Focused) {
                // Resumes only a pause the user did not ask for.
                handlePlayIfPaused(null);
            }
        }
    }

    /** Moves on in the playlist's order under its repeat mode; stops at the end. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist list = playlist;
        // Advances only while the playlist's current row is still the finished track; otherwise
        // playback stops.
        if (list != null && AudioItem.areSame(list.getCurrentItem(), currentItem)
                && list.advance(Playlist.AdvanceReason.COMPLETED)) {
            load(list.getCurrentItem());
        } else {
            handleStop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Stops, then tells the screens, so the message stays where they show the title. */
    private void fail() {
        // handleStop does not clear nowPlayingText, so the message still names the failed track.
        // Stopped is broadcast before ERROR.
        handleStop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_unable_to_play, nowPlayingText));
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling it makes seekTo, getPosition, getDuration and startPlayback treat the
            // service as having no player.
            player = null;
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Playlist list = playlist;
        if (list != null) {
            // Copied so anything holding the same Playlist object can read the state.
            list.playerState = state;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", getPlaybackType());
        // May be null before the first load.
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    void updateNotification(String text) {
        // Channels exist from API 26 on. Creating one with an existing id does not duplicate it,
        // so this can run on every update.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // Tapping the notification opens the app's launcher activity.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        // Each call posts the notification and puts the service back in the foreground, which is
        // needed after a pause has called stopForeground(false).
        startForeground(NOTIFICATION_ID, builder.build());
    }

    // Hooks a subclass may silence

    /** The track is about to load; the base shows its title in the notification. */
    protected void prepare(String title, long pos) {
        updateNotification(title);
    }

    protected void setTitle(String filename) {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", filename);
        sendBroadcast(intent);
    }

    protected void onPlayStarted() {
        // The position is broadcast at each start so screens can resync.
        sendPosition(getPosition());
    }

    /** A paused service may be stopped by the system; its notification stays. */
    protected void onPauseCalled() {
        stopForeground(false);
    }

    protected void onSkipped() {
    }

    protected void onStopCalled() {
        // true also removes the notification.
        stopForeground(true);
    }

    private void sendPosition(int ms) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", ms);
        sendBroadcast(intent);
    }

    void seekTo(int ms) {
        if (player != null && player.isActionSupported(MediaCommand.PlayerAction.SEEK_TO)) {
            player.seekTo(ms);
            // Broadcasts the requested position, not one read back from the player.
            sendPosition(ms);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the very object, so the screen and the service share its current row and state. */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** With true, starts startIndex at once when nothing plays; the screens pass false. */
    void setAutoPlay(boolean autoPlay) {
        if (autoPlay && playbackState == PlaybackState.Stopped) {
            // A null intent has no index, and nothing is paused, so handlePlay loads startIndex.
            handlePlay(null);
        }
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlaybackState getState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /** Playing and Paused are only reached by a prepared player. */
    boolean isPrepared() {
        return isPlaying() || isPaused();
    }

    /** Whether the loaded track comes from the network. */
    boolean isStreaming() {
        return streaming;
    }

    /** In ms; -1 while unknown. */
    int getDuration() {
        return player != null ? player.getDuration() : -1;
    }

    /** In ms; -1 while unknown. */
    int getPosition() {
        return player != null ? player.getPosition() : -1;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        // Defaults used while no playlist is set.
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) {
            // Ignored without a playlist, so getRepeatMode then still reports OFF.
            list.repeatMode = mode;
        }
    }
}
