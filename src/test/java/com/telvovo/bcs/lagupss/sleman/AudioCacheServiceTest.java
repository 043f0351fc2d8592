/*
 * Tests AudioCacheService's download, cancel, delete, save and load against a RadioHost that
 * serves src/main/assets on port 8765. Each test sends an action through start, which calls the
 * service's onStartCommand; the service then starts a worker service of its own, which runStarted
 * builds and runs by hand. Whatever the service broadcast is read back through broadcasts as short
 * "NAME=STATUS" strings. The tests also call getPath, isCached and the other methods directly on
 * the instance that setUp reaches through the binder. Work left to other threads is waited on with
 * await.
 */
package com.telvovo.bcs.lagupss.sleman;

import static com.telvovo.bcs.lagupss.sleman.AudioCacheService.EXTRA_ERROR_MESSAGE;
import static com.telvovo.bcs.lagupss.sleman.AudioCacheService.EXTRA_FILE;
import static com.telvovo.bcs.lagupss.sleman.AudioCacheService.EXTRA_FILENAME;
import static com.telvovo.bcs.lagupss.sleman.AudioCacheService.EXTRA_FROM_URI;
import static com.telvovo.bcs.lagupss.sleman.AudioCacheService.EXTRA_STATUS;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import radiohost.RadioHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions are sent as PREFIX + "action." + name, and broadcasts arrive as PREFIX +
     * "broadcast." + name, which is how broadcasts filters and trims them.
     */
    private static final String PREFIX = "com.telvovo.bcs.lagupss.sleman.AudioCache.";
    /**
     * Served by the RadioHost from assets; the download test checks its stored bytes against
     * src/main/assets/audio164009_1.mp3.
     */
    private static final String TRACK = "http://127.0.0.1:8765/tracks/audio164009_1.mp3";
    /**
     * Used where a download must still be in progress when it is cancelled.
     */
    private static final String STREAM = "http://127.0.0.1:8765/stream";

    private final Application app = RuntimeEnvironment.getApplication();
    private RadioHost host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Holds the last worker service that runStarted built, so that a CANCEL intent is handed to
     * the download already running instead of to a fresh instance.
     */
    private IntentServiceController<? extends IntentService> started;

    @Before
    public void setUp() throws Exception {
        // Empties the cache folder under java.io.tmpdir so a file left by an earlier test cannot
        // count as cached; listFiles gives null when the folder is missing, hence the empty array.
        File[] old = new File(System.getProperty("java.io.tmpdir"), "audio").listFiles();
        for (File f : old != null ? old : new File[0]) f.delete();
        // Port 8765 has to match the one in TRACK and STREAM.
        host = new RadioHost(8765, new File("src/main/assets"), true).start();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        Intent bind = new Intent(app, AudioCacheService.class);
        // onBind returns a ServiceBinder whose serviceRef leads to the service instance, and the
        // tests call it directly through that.
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceRef.get();
    }

    @After
    public void tearDown() {
        // Stops the host so the next test's setUp can bind port 8765 again.
        host.stop();
    }

    @Test
    public void downloadStoresTheTrackOnceAtItsCachePath() throws Exception {
        start("DOWNLOAD", EXTRA_FROM_URI, TRACK);
        runStarted(false);
        // A fresh download reports QUEUED, then DOWNLOADING, then DOWNLOADED, each as a status
        // change followed by its own broadcast.
        assertEquals(asList("STATUS_CHANGE=QUEUED", "STATUS_CHANGE=DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE=DOWNLOADED", "DOWNLOADED"), broadcasts());
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio164009_1.mp3").toPath()),
                Files.readAllBytes(new File(service.getPath(TRACK)).toPath()));
        assertTrue(service.getPath(TRACK).startsWith(System.getProperty("java.io.tmpdir") + "/audio/"));

        start("DOWNLOAD", EXTRA_FROM_URI, TRACK);
        // A second request for a cached URI only broadcasts ALREADY_IN_CACHE and starts no worker
        // service, as the null from getNextStartedService shows.
        assertEquals("ALREADY_IN_CACHE", broadcasts().get(broadcasts().size() - 1));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlAnswerIsAnErrorAndStoresNothing() throws Exception {
        String page = "http://127.0.0.1:8765/";
        start("DOWNLOAD", EXTRA_FROM_URI, page);
        runStarted(false);
        // The root of the host answers with an HTML page, so the download goes from QUEUED
        // straight to ERROR, with no DOWNLOADING step.
        assertEquals(asList("STATUS_CHANGE=QUEUED", "STATUS_CHANGE=ERROR", "ERROR"), broadcasts());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent error = sent.get(sent.size() - 1);
        assertEquals(page, error.getStringExtra(EXTRA_FILE));
        assertFalse(error.getStringExtra(EXTRA_ERROR_MESSAGE).isEmpty());
        assertFalse(new File(service.getPath(page)).exists());
        assertFalse(new File(service.getPartialPath(page)).exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        start("DOWNLOAD", EXTRA_FROM_URI, STREAM);
        // Runs on the worker's own thread so the download keeps going while the test thread waits
        // for DOWNLOADING.
        runStarted(true);
        await("DOWNLOADING");
        service.cancelDownload(STREAM);
        // cancelDownload queued a CANCEL intent, and runStarted hands it to the download already
        // running rather than building a new service.
        runStarted(true);
        await("STATUS_CHANGE=CANCELLED");
        assertFalse(new File(service.getPartialPath(STREAM)).exists());
        assertFalse(new File(service.getPath(STREAM)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        start("DOWNLOAD", EXTRA_FROM_URI, TRACK);
        runStarted(false);
        start("DELETE", EXTRA_FROM_URI, TRACK);
        await("DELETED");
        assertFalse(new File(service.getPath(TRACK)).exists());
        assertFalse(service.isCached(TRACK));
    }

    @Test
    public void aDeleteStillReportsWhenTheServiceStopsBeforeItEnds() throws Exception {
        start("DOWNLOAD", EXTRA_FROM_URI, TRACK);
        runStarted(false);
        start("DELETE", EXTRA_FROM_URI, TRACK);
        // Destroying the service before waiting checks that the DELETED broadcast still arrives
        // afterwards.
        controller.destroy();
        await("DELETED");
    }

    @Test
    public void loadBringsBackWhatWasSavedAndAMissingFileLoadsEmpty() throws Exception {
        service.setDetails(TRACK, 42, CacheItem.CacheState.QUEUED);
        service.setPath(TRACK, "/somewhere.mp3");
        start("SAVE_CACHE", EXTRA_FILENAME, "cache.dat");
        runStarted(false);
        // Changing the state after the save shows that LOAD_CACHE puts back the saved size, state
        // and path: 42, QUEUED and /somewhere.mp3.
        service.setDetails(TRACK, 0, CacheItem.CacheState.ERROR);
        start("LOAD_CACHE", EXTRA_FILENAME, "cache.dat");
        runStarted(false);
        assertEquals(asList("STATUS_CHANGE=QUEUED", "SAVED", "STATUS_CHANGE=ERROR", "LOADED"), broadcasts());
        CacheItem item = service.getItem(TRACK);
        assertEquals(42, item.size);
        assertEquals(CacheItem.CacheState.QUEUED, item.state);
        assertEquals("/somewhere.mp3", item.path);

        // Loading a file that does not exist leaves no entry for TRACK, so the earlier item is
        // gone.
        start("LOAD_CACHE", EXTRA_FILENAME, "missing.dat");
        runStarted(false);
        assertFalse(service.hasItem(TRACK));
    }

    private void start(String action, String key, String value) {
        // Every command uses start id 1; the tests never depend on the service stopping itself by
        // that id.
        controller.withIntent(new Intent(PREFIX + "action." + action, null, app, AudioCacheService.class)
                .putExtra(key, value)).startCommand(0, 1);
    }

    // Runs the next service AudioCacheService started through its own class, as the system would,
    // on the service's own worker thread when asked, then delivers the broadcasts. A CANCEL goes
    // to the FileDownloader already running.
    private void runStarted(boolean onWorker) throws Exception {
        // The intent comes from the queue Robolectric keeps of the services the application
        // started.
        Intent intent = shadowOf(app).getNextStartedService();
        if (!FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
            started = Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(IntentService.class), intent).create();
        }
        // An IntentService's onStartCommand hands the intent to its own worker thread, while
        // handleIntent runs the work here on the test thread; idling the main looper afterwards
        // delivers whatever was posted there.
        if (onWorker) started.get().onStartCommand(intent, 0, 1);
        else started.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(String broadcast) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper on each pass so
        // that broadcasts sent from worker threads are delivered.
        for (int i = 0; !broadcasts().contains(broadcast); i++) {
            assertTrue("no " + broadcast, i < 500);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // AudioCacheService's broadcasts, a status change with its status.
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        // Iterates over a copy because worker threads may still be sending broadcasts while the
        // list is read.
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (i.getAction().startsWith(PREFIX + "broadcast.")) {
                String status = i.getStringExtra(EXTRA_STATUS);
                // The 10 is the length of "broadcast."; for example a STATUS_CHANGE broadcast
                // whose status is QUEUED becomes "STATUS_CHANGE=QUEUED", and one with no status is
                // just its name.
                names.add(i.getAction().substring(PREFIX.length() + 10) + (status != null ? "=" + status : ""));
            }
        }
        return names;
    }
}
