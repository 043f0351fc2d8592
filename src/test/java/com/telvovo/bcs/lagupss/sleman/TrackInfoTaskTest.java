/*
 * Runs the stream, asset and remote info tasks to completion and records what their listeners
 * receive. The stream tests point StreamInfoTask at a RadioHost on port 8765. They expect parsed
 * figures from a live stats page. They also expect codes -1, -3 and -2 for a non-SHOUTCAST page, a
 * host with no tracks and no host at all, each followed by an empty StreamMetadata. The tag tests
 * seed ShadowMediaMetadataRetriever, and the task reads those values back.
 */
package com.telvovo.bcs.lagupss.sleman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import radiohost.RadioHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private static final String STREAM = "http://127.0.0.1:8765/stream";

    @Rule
    public TemporaryFolder emptyFolder = new TemporaryFolder();

    /**
     * Each stream test sets this, and it is stopped after every test, so a failing assertion still
     * frees the port.
     */
    private RadioHost host;

    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void streamInfoGivesTheFiguresAndTitleOfThe7Html() throws Exception {
        host = new RadioHost(8765, new File("src/main/assets"), true).start();
        List<Object> calls;
        // Opening the stream and reading one byte makes this client a listener before the stats
        // are loaded. That is why the expected current, peak and unique listener counts are all 1.
        try (InputStream listening = new URL(STREAM).openStream()) {
            listening.read();
            calls = loadStreamInfo();
        }
        assertEquals(1, calls.size());
        StreamMetadata m = (StreamMetadata) calls.get(0);
        assertEquals(Arrays.asList(1, 1, 1, RadioHost.MAX_LISTENERS, 1, RadioHost.BITRATE_KBPS),
                Arrays.asList(m.currentListeners, m.online, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate));
        List<String> titles = new ArrayList<>();
        for (File track : host.getTracks()) {
            titles.add(RadioHost.titleOf(track));
        }
        // The title on air depends on how long the host has run, so the test only requires it to
        // be one of the host's track titles. The message shows the actual title on failure.
        assertTrue(m.getStreamTitle(), titles.contains(m.getStreamTitle()));
    }

    @Test
    public void streamInfoReportsBadPagesAndNetworkFailuresThenGivesEmpty() throws Exception {
        host = new RadioHost(8765, new File("src/main/assets"), false).start();
        assertEquals(Arrays.asList(STREAM + " -1", StreamMetadata.empty()), loadStreamInfo());
        host.stop();
        host = new RadioHost(8765, emptyFolder.getRoot(), true).start();
        assertEquals(Arrays.asList(STREAM + " -3", StreamMetadata.empty()), loadStreamInfo());
        host.stop();
        // The host was stopped just above, so this request finds nothing on the port.
        assertEquals(Arrays.asList(STREAM + " -2", StreamMetadata.empty()), loadStreamInfo());
    }

    @Test
    public void assetInfoReadsTheTagsWithTheDateForAMissingYear() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio164009_1.mp3");
        // The shadow matches metadata by data source, so the source is built from the same
        // descriptor, offset and length that the task is given.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sleman");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sleman Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lagu");
        // Only the date key is seeded, with no year key, and the test expects the date to come
        // back as the year.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2019");
        assertEquals(Arrays.asList("Sleman", "Sleman Ensemble", "Lagu", "2019"), loadAssetInfo(afd));
    }

    @Test
    public void assetInfoGivesEmptyStringsForMissingTags() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("audio164009_2.mp3");
        // Nothing is seeded for this asset, so every tag is expected as an empty string, not null.
        assertEquals(Arrays.asList("", "", "", ""), loadAssetInfo(afd));
    }

    @Test
    public void remoteInfoReadsTheTagsOfAWebTrack() throws Exception {
        String url = "http://127.0.0.1:8765/tracks/audio164013_1.mp3";
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sleman");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        final List<String> tags = new ArrayList<>();
        finish(new RemoteInfoTask(info -> tags.addAll(Arrays.asList(info.title, info.artist, info.album, info.year))).execute(url));
        assertEquals(Arrays.asList("Sleman", "", "", "2026"), tags);
    }

    private static List<Object> loadStreamInfo() throws Exception {
        final List<Object> calls = new ArrayList<>();
        // Callbacks are recorded in order, so an error shows as the URL and code followed by
        // whatever onLoaded then receives.
        finish(new StreamInfoTask(new StreamInfoTask.Listener() {
            @Override
            public void onLoaded(StreamMetadata metadata) {
                calls.add(metadata);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        }).execute(STREAM));
        return calls;
    }

    private static List<String> loadAssetInfo(AssetFileDescriptor afd) throws Exception {
        final List<String> tags = new ArrayList<>();
        finish(new AssetInfoTask(info -> tags.addAll(Arrays.asList(info.title, info.artist, info.album, info.year))).execute(afd));
        return tags;
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // This waits up to 30 seconds for the background work. It then runs the main looper's
        // queued messages, so the listener calls posted from the task have happened before the
        // caller reads the results.
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
