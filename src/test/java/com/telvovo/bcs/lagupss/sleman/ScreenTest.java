/*
 * Base class for the per-screen Robolectric tests. Each test starts the screen through AppHost and
 * acts on its rows, buttons, options menu or long-press context menu. It then settles the main
 * looper and any started services before checking views, the bound AudioService, shared
 * preferences, toasts and broadcasts. A subclass passes the screen class, its title, its track
 * array resource ids and two accessors into the screen's own fields. It also sets the behaviour
 * flags that hold for that screen. setUp registers every asset track with the media shadows so
 * that playback and tag reading work without decoding. Tests that need a stream row start a
 * RadioHost.
 */
package com.telvovo.bcs.lagupss.sleman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import radiohost.RadioHost;

/** The jobs every player screen offers (GUIDE §6), started as the app starts it; a subclass gives the screen. */
abstract class ScreenTest<T extends AndromoActivity> {
    /**
     * Every screen's arrays are taken to hold an asset file at row 0 and a live stream address at
     * row 2.
     */
    private static final int FILE_ROW = 0;
    private static final int STREAM_ROW = 2;
    /**
     * The shared preferences file where screens store PLAYLIST_MODE and REPEAT_MODE; prefs() reads
     * it.
     */
    private static final String PREFS = "com.telvovo.bcs.lagupss.sleman.AudioActivity";
    /**
     * Shadow duration of every asset in milliseconds; 61000 ms shows as "1:01" in time_total.
     */
    private static final int DURATION = 61000;

    private final Class<T> type;
    private final String title;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    // The screen's own flag that its track info dialog shows, and its own field that remembers a bad page.
    private final Predicate<T> showingTrackInfo;
    private final Function<T, String> rememberedBadPage;
    // What the screen does; its subclass sets those that hold.
    boolean showsFileTags;
    // The play test waits a second more to see the time stand still once playing.
    boolean catchesBlinkerSlip;

    AppHost host;
    T screen;
    RadioHost radio;
    /**
     * Filled in setUp; RefreshScreenTest also reads titles, so that field is not private.
     */
    private String[] files;
    String[] titles;

    /**
     * Takes R.array ids rather than arrays, because setUp resolves them only once the application
     * exists.
     */
    ScreenTest(Class<T> type, String title, int files, int titles, int descriptions,
            Predicate<T> showingTrackInfo, Function<T, String> rememberedBadPage) {
        this.type = type;
        this.title = title;
        filesId = files;
        titlesId = titles;
        descriptionsId = descriptions;
        this.showingTrackInfo = showingTrackInfo;
        this.rememberedBadPage = rememberedBadPage;
    }

    @Before
    public void setUp() throws IOException {
        // A new AppHost per test, which also hands AudioService's binder to bindService.
        host = new AppHost();
        files = host.app.getResources().getStringArray(filesId);
        titles = host.app.getResources().getStringArray(titlesId);
        // Every asset plays for DURATION and reads with the artist tag "Sleman Ensemble".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Robolectric keys a file-descriptor data source through the transform set above. Mapping
        // each one to "asset@" + offset lets the player shadow and the metadata shadow find the
        // same entry. Assets packed in one file differ by start offset, so the offset alone tells
        // them apart.
        for (String file : files) {
            // Only entries without a URI scheme are assets; http addresses are streams served by
            // RadioHost.
            if (Uri.parse(file).getScheme() == null) {
                AssetFileDescriptor afd = host.app.getAssets().openFd(file);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
                ShadowMediaMetadataRetriever.addMetadata("asset@" + afd.getStartOffset(),
                        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sleman Ensemble");
                afd.close();
            }
        }
    }

    @After
    public void tearDown() {
        // Undoes the static transform set in setUp so that it does not carry over into the next
        // test.
        DataSource.reset();
        if (radio != null) {
            radio.stop();
        }
    }

    @Test
    public void opensWithItsTitleAndOneRowPerTrackAndBindsTheAudioService() {
        open();
        assertEquals(title, screen.getTitle().toString());
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
        // Exactly one connection: the screen binds AudioService once.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
        // On bind the service holds one playlist item per listed title.
        assertEquals(titles.length, host.audioService().getPlaylist().size());
    }

    @Test
    public void playsTheTappedRowAndTheControlsFollowTheService() {
        open();
        AudioService audio = host.audioService();
        tap(FILE_ROW);
        assertTrue(audio.isPlaying());
        assertEquals(titles[FILE_ROW], text(R.id.track_title));
        assertEquals("1:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(FILE_ROW).findViewById(R.id.row_state).getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        // idleFor advances the shadow clock; after half a second paused, time_current is expected
        // to be hidden, one phase of its blinking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // A blink callback still queued from the pause would run within this extra second and
        // leave time_current hidden.
        if (catchesBlinkerSlip) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        // next then prev from row 0 must move the service one track forward and one back.
        click(R.id.next);
        assertEquals(titles[FILE_ROW + 1], audio.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[FILE_ROW], audio.getCurrentItem().title);
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void aStopUnbindsEvenBeforeTheServiceAnswersAndEndsTheBlinkingThatTheNextStartResumes() {
        // create().start() only, with no settle, so the bind has not been answered. Stopping must
        // still unbind, leaving zero connections.
        ActivityController<T> controller = Robolectric.buildActivity(type).create().start();
        controller.stop();
        assertEquals(0, shadowOf(host.app).getBoundServiceConnections().size());
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        host.settle();
        tap(FILE_ROW);
        click(R.id.pause);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // With playback paused and blinking, pausing and stopping the screen must end the blink
        // with the time shown: fifteen 100 ms steps cover 1.5 s and check every step.
        controller.pause().stop();
        for (int step = 0; step < 15; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        }
        controller.start().resume();
        host.settle();
        boolean blinks = false;
        // Two 500 ms ticks must catch at least one hidden frame after the restart, so blinking
        // resumed whichever phase the first tick lands on.
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            blinks |= view(R.id.time_current).getVisibility() == View.INVISIBLE;
        }
        assertTrue(blinks);
    }

    @Test
    public void movingTheSeekBarSeeksTheService() {
        open();
        tap(FILE_ROW);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        // Calls the screen's listener directly with fromUser true, as a drag would; 30000 ms shows
        // as "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.settle();
        assertEquals(30000, host.audioService().getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void indicatorsAndMenuChangeShuffleAndRepeatAndKeepThem() {
        open();
        // One click turns shuffle on and stores "SHUFFLE". One click on repeat gives ONE_TRACK
        // with the repeat-one icon.
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        // Called by hand so that the checked items are refreshed from the modes the menu clicks
        // just set.
        screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAFileRowShowsItsTitleAndDescription() throws Exception {
        open();
        View info = trackInfo(FILE_ROW);
        assertEquals(titles[FILE_ROW], text(info, R.id.title_text));
        assertEquals(host.app.getResources().getStringArray(descriptionsId)[FILE_ROW], text(info, R.id.description_text));
        // The artist comes from the metadata shadow filled in setUp; screens that do not show file
        // tags hide the view.
        if (showsFileTags) {
            assertEquals("Sleman Ensemble", text(info, R.id.artist_text));
        } else {
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        }
    }

    @Test
    public void trackInfoOfAStreamRowShowsThe7HtmlStatistics() throws Exception {
        // A host with the statistics page gives text that starts with the online status and ends
        // with the bitrate string for RadioHost.BITRATE_KBPS.
        radio(true);
        open();
        String stats = text(trackInfo(STREAM_ROW), R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(string(R.string.metadata_status_online)));
        assertTrue(stats, stats.endsWith(host.app.getString(R.string.metadata_bitrate, RadioHost.BITRATE_KBPS)));
    }

    @Test
    public void trackInfoOfABadPageShowsEmptyStatistics() throws Exception {
        // radio(false) serves no valid statistics page. The dialog hides the statistics, and the
        // screen's accessor must return the stream row's address as the bad page.
        radio(false);
        open();
        View info = trackInfo(STREAM_ROW);
        assertEquals(titles[STREAM_ROW], text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(files[STREAM_ROW], rememberedBadPage.apply(screen));
    }

    @Test
    public void aRememberedBadPageIsNotFetchedAgain() throws Exception {
        radio(true);
        Bundle saved = new Bundle();
        // "LastBad7Html" is the saved-state key the screen restores its bad page from. With it
        // set, even a working host's page must not be fetched, so the statistics stay hidden.
        saved.putString("LastBad7Html", files[STREAM_ROW]);
        screen = Robolectric.buildActivity(type).setup(saved).get();
        host.settle();
        assertEquals(View.GONE, trackInfo(STREAM_ROW).findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setsANotificationSoundAfterBothPermissionPrompts() throws IOException {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The write-settings op starts as errored, so confirming the dialog must open
        // ACTION_MANAGE_WRITE_SETTINGS. The op is then allowed, the screen gets RESULT_OK and the
        // storage prompt is granted. Context group 2 sets the notification sound.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(FILE_ROW, 2);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answerStoragePrompt(PackageManager.PERMISSION_GRANTED);

        // The new notification sound must match the asset byte for byte, and the set broadcast
        // must have been sent.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(bytes(host.app.getAssets().open(files[FILE_ROW])),
                bytes(host.app.getContentResolver().openInputStream(sound)));
        assertTrue(broadcast("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET"));
    }

    @Test
    public void aRefusedStoragePermissionSetsNoSound() {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Context group 3 sets the alarm sound; a denied storage prompt must leave it unset and
        // send no broadcast.
        contextMenu(FILE_ROW, 3);
        answerStoragePrompt(PackageManager.PERMISSION_DENIED);
        assertFalse(broadcast("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aLiveStreamIsRefusedAsAnAlarmSound() {
        open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is granted in advance, so the only refusal left is the live-stream check on row
        // 2.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(STREAM_ROW, 3);
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, string(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertFalse(broadcast("com.telvovo.bcs.lagupss.sleman.SetRingtoneService.RINGTONE_SET"));
    }

    @Test
    public void sharesARowWithItsAddressAndThePlayingTrack() {
        open();
        // Context group 4 shares a row as its title, a space and its address. The menu share of
        // the playing file row sends only its title.
        contextMenu(STREAM_ROW, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(host.app.getString(R.string.listening_to, titles[STREAM_ROW] + " " + files[STREAM_ROW]),
                send.getStringExtra(Intent.EXTRA_TEXT));
        tap(FILE_ROW);
        menu(R.id.share);
        assertEquals(host.app.getString(R.string.listening_to, titles[FILE_ROW]),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackTellsThereIsNone() {
        open();
        // Nothing has played on a freshly opened screen, so there is no current track.
        menu(R.id.goto_current_track);
        assertEquals(string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    void open() {
        screen = host.start(type);
    }

    void radio(boolean shoutcast) throws IOException {
        radio = new RadioHost(RadioHost.DEFAULT_PORT, new File("src/main/assets"), shoutcast).start();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out; every
        // position used here is 0 to 3.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return text(row(position), R.id.row_title);
    }

    private void tap(int position) {
        // Each interaction is followed by settle, so started services and posted work have run
        // before the assertions.
        row(position).performClick();
        host.settle();
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        host.settle();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    /** Long-presses a row and picks the context menu item of the group. */
    private void contextMenu(int position, int group) {
        // Entries are matched by group id rather than position, so screens whose menus list items
        // differently still work. fail reports a missing group.
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                host.settle();
                return;
            }
        }
        fail("no context menu group " + group);
    }

    private View trackInfo(int position) throws InterruptedException {
        contextMenu(position, 6);
        // The lookup finishes on another thread, so settleUntil polls the screen's own flag for up
        // to 10 s before the dialog is read.
        host.settleUntil(() -> showingTrackInfo.test(screen));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    private void answerStoragePrompt(int grant) {
        // The last request must be exactly WRITE_EXTERNAL_STORAGE. The shadow grants it only on
        // PERMISSION_GRANTED, so later permission checks match the result delivered.
        ShadowActivity.PermissionsRequest ask = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ask.requestedPermissions);
        if (grant == PackageManager.PERMISSION_GRANTED) {
            shadowOf(host.app).grantPermissions(ask.requestedPermissions);
        }
        screen.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {grant});
        host.settle();
    }

    private void writeSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the write-settings op for this app's uid and package in the AppOpsManager shadow.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads in 8 KB chunks until read stops returning data, then closes the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private boolean broadcast(String action) {
        // Searches every broadcast sent since the test began, not just the latest one.
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private android.content.SharedPreferences prefs() {
        return host.app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String string(int id) {
        return host.app.getString(id);
    }

    private String text(int id) {
        // Searches from the content root, so any view of the screen can be found by id.
        return text(screen.findViewById(android.R.id.content), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
