/*
 * Tests AudioService's playback commands against ShadowMediaPlayer. setUp registers a media length
 * for the two asset tracks and builds the playlist from the Audio164009 resources. The first send
 * builds the service, gives it that playlist before the first start command, and later sends go to
 * onStartCommand on the same instance. After each step the main looper is idled, and the checks
 * read the latest broadcasts, which assertState compares with playlist.playerState and the
 * expected row's uri.
 */
package com.telvovo.bcs.lagupss.sleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String ACTION = "com.telvovo.bcs.lagupss.sleman.audio.action.";
    private static final String EXTRA = "com.telvovo.bcs.lagupss.sleman.extra.";
    /**
     * Every registered source lasts 1000 ms, so idling for DURATION carries a track through to its
     * completion.
     */
    private static final int DURATION = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // ShadowMediaPlayer needs media info for each data source it is given; these two entries
        // cover rows 0 and 1, and rows without an entry cannot be played.
        for (String asset : new String[] {"audio164009_1.mp3", "audio164009_2.mp3"}) {
            AssetFileDescriptor afd = app.getAssets().openFd(asset);
            register(DataSource.toDataSource(afd));
            afd.close();
        }
        playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio164009_track_files,
                R.array.Audio164009_track_titles, R.array.Audio164009_track_descriptions,
                R.array.Audio164009_track_types).build();
    }

    private static void register(DataSource source) {
        // MediaInfo takes the duration and a preparation delay; a delay of 0 has the player
        // prepared as soon as the looper runs.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    private void send(Class<? extends AudioService> type, String action, int index) {
        Intent intent = new Intent(action, null, app, type);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        // Only the first call builds the service, and the playlist must be set between create and
        // startCommand so that the first command already finds it.
        if (service == null) {
            ServiceController<? extends AudioService> controller = Robolectric.buildService(type, intent).create();
            service = controller.get();
            service.setPlaylist(playlist);
            controller.startCommand(0, 1);
        } else {
            service.onStartCommand(intent, 0, 2);
        }
        // Idling runs the prepare callbacks and the broadcasts posted to the main looper, so the
        // assertions see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int index) {
        send(AudioService.class, ACTION + action, index);
    }

    private void idleFor(int ms) {
        // idleFor moves the clock forward so the shadow player reaches its duration and completes;
        // the extra idle runs whatever the completion posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String broadcast) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans from newest to oldest so the latest broadcast of that action is returned, or null
        // if none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (("com.telvovo.bcs.lagupss.sleman.broadcast." + broadcast).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private void assertState(String state, int row) {
        Intent intent = last("STATE_CHANGED");
        assertEquals(state, intent.getStringExtra(EXTRA + "STATE"));
        // The broadcast's state and the playlist's own state must agree, and the item sent must be
        // that row's item.
        assertEquals(state, playlist.playerState.name());
        AudioItem item = intent.getParcelableExtra(EXTRA + "CURRENT_ITEM");
        assertEquals(playlist.getItem(row).uri, item.uri);
    }

    @Test
    public void playOfAnAssetTrackBroadcastsPlayingWithThatItem() {
        send("PLAY", 1);
        assertState("Playing", 1);
        assertEquals("Second tone", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(DURATION, service.getDuration());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseThenPlayResumesTheSamePlayer() {
        send("PLAY", 0);
        MediaCommand player = service.player;
        send("PAUSE", 0);
        assertState("Paused", 0);
        send("PLAY", 0);
        assertState("Playing", 0);
        assertSame(player, service.player);
    }

    @Test
    public void nextAndPreviousWrapUnderAllTracks() {
        // Row 3 is not an asset, so its uri is registered here to let it play; next from 3
        // wrapping to 0 shows it is the last row.
        register(DataSource.toDataSource(playlist.getUri(3)));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 3);
        // The service's own next and previous action strings are used; the index passed is 0, and
        // the row the service lands on comes from the wrap under ALL_TRACKS.
        send(AudioService.class, service.getNextAction(), 0);
        assertState("Playing", 0);
        send(AudioService.class, service.getPreviousAction(), 0);
        assertState("Playing", 3);
    }

    @Test
    public void completionReplaysUnderOneTrack() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", 1);
        // Idling a full DURATION completes the track, and ONE_TRACK starts row 1 again instead of
        // moving on.
        idleFor(DURATION);
        assertState("Playing", 1);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void completionMovesOnUnderOffAndStopsAfterTheLastRow() {
        register(DataSource.toDataSource(playlist.getUri(3)));
        // With the default repeat mode, completing row 0 plays row 1, while completing row 3, the
        // last row, ends in Stopped.
        send("PLAY", 0);
        idleFor(DURATION);
        assertState("Playing", 1);
        send("PLAY", 3);
        idleFor(DURATION);
        assertState("Stopped", 3);
    }

    @Test
    public void seekToMovesThePlayerAndBroadcastsThePosition() {
        send("PLAY", 0);
        // seekTo is called directly on the service, and the idle delivers POSITION_CHANGED with
        // 600.
        service.seekTo(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(600, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals(600, service.getPosition());
    }

    @Test
    public void stopReleasesThePlayer() {
        send("PLAY", 0);
        send("STOP", 0);
        assertState("Stopped", 0);
        assertNull(service.player);
        assertTrue(shadowOf(service).isForegroundStopped());
        // With the player released, getPosition reports -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void aSourceThatCannotPlayGivesErrorAndStopped() {
        // Row 2 has no registered media info, so it fails at once and the message is "Unable to
        // play " followed by the track title.
        send("PLAY", 2);
        assertEquals("Unable to play Radio host live", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertState("Stopped", 2);

        send("PLAY", 0);
        // invokeErrorListener fakes a player error while row 0 is playing, and the service answers
        // the same way as for a source that cannot start.
        shadowOf(service.player.mediaPlayer).invokeErrorListener(1, 0);
        assertEquals("Unable to play First tone", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertState("Stopped", 0);
    }

    @Test
    public void soundboardPlayWhilePlayingRestartsTheSound() {
        String play = "com.telvovo.bcs.lagupss.sleman.soundboard.action.PLAY";
        send(SoundboardService.class, play, 0);
        // 300 ms of playback moves the position past 0, so the 0 after the second PLAY proves the
        // sound restarted.
        idleFor(300);
        assertTrue(service.getPosition() > 0);
        send(SoundboardService.class, play, 0);
        assertEquals(0, service.getPosition());
        assertState("Playing", 0);
    }
}
