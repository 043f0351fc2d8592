/*
 * Drives each playlist manager IntentService with LOAD, EXPAND, SAVE and CANCEL intents and checks
 * three results: the broadcasts it sends, the playlist left in its static holder, and the status
 * it stores. Most actions go through send, which builds a new service for one intent, collects
 * only the broadcasts sent while it handles that intent, then destroys it. names strips the
 * manager's broadcast prefix so the results compare as short lists. Expansion tests start a
 * RadioHost serving src/main/assets and take the expected addresses from its url and getTracks.
 * writeFile puts the playlist files that LOAD reads in the app's private files directory.
 */
package com.telvovo.bcs.lagupss.sleman;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import radiohost.RadioHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Ends with a dot so that action, extra and broadcast names can be built by plain
     * concatenation, e.g. PKG + "Audio" + "164009" + ".PlaylistManager.action.LOAD".
     */
    private static final String PKG = "com.telvovo.bcs.lagupss.sleman.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to age the timestamps that writePlaylist
     * stores.
     */
    private static final long DAY = 86400000L;
    private static final Class<Audio164009_PlaylistManager> M09 = Audio164009_PlaylistManager.class;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the tests that expand a row start a host; in the others it stays null, so stopHost
     * checks for null before stopping it.
     */
    private RadioHost host;

    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void loadGivesAFreshFileAndTellsWhyAnyOtherIsNotLoaded() throws IOException {
        // Timestamps are relative to now: fresh.json is one second old, old.json two days old,
        // future.json one hour (3600000 ms) ahead. The test expects both old.json and future.json
        // to come back STALE, so a timestamp ahead of the clock does not count as fresh.
        long now = System.currentTimeMillis();
        writePlaylist("fresh.json", now - 1000);
        writePlaylist("old.json", now - 2 * DAY);
        writePlaylist("future.json", now + 3600000);
        // bad.json is not JSON at all; badmode.json is valid JSON but names a shuffle mode that
        // does not exist. Both are expected to give ERROR_LOADING.
        writeFile("bad.json", "not json");
        writeFile("badmode.json", "{\"timestamp\":" + now + ",\"shuffleMode\":\"SIDEWAYS\",\"tracks\":[]}");
        List<Intent> sent = send(M09, "LOAD", "FILENAME", "fresh.json");
        assertEquals(asList("PLAYLIST_LOADED"), names(M09, sent));
        assertEquals("fresh.json", sent.get(0).getStringExtra(EXTRA + "FILENAME"));
        // The loaded playlist is the one writePlaylist stored: id "saved" and "a.mp3" as its first
        // track.
        assertEquals("saved", Audio164009_PlaylistManager.getCachedPlaylist().id);
        assertEquals("a.mp3", Audio164009_PlaylistManager.getCachedPlaylist().getUri(0));
        assertEquals(PlaylistStatus.FRESH, Audio164009_PlaylistManager.readStatus(app));

        // Each pair is a file name and the STATUS extra expected on its PLAYLIST_NOT_LOADED
        // broadcast. missing.json is never written, so it covers the absent-file case.
        String[][] notLoaded = {{"old.json", "STALE"}, {"future.json", "STALE"}, {"missing.json", "NOT_FOUND"},
                {"bad.json", "ERROR_LOADING"}, {"badmode.json", "ERROR_LOADING"}};
        for (String[] c : notLoaded) {
            sent = send(M09, "LOAD", "FILENAME", c[0]);
            assertEquals(c[0], asList("PLAYLIST_NOT_LOADED"), names(M09, sent));
            assertEquals(c[0], c[1], sent.get(0).getStringExtra(EXTRA + "STATUS"));
        }
        // The array is long[] so that each value boxes to Long and intent() stores it as a long
        // extra. Three days lets the two-day-old file load. With 0 it is also expected to load, so
        // 0 lifts the age limit instead of rejecting everything.
        for (long maxAge : new long[] {3 * DAY, 0}) {
            sent = send(M09, "LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", maxAge);
            assertEquals(asList("PLAYLIST_LOADED"), names(M09, sent));
        }
    }

    @Test
    public void expandPutsTheM3uStreamsInPlaceOfItsRowAndSavesAFileThatLoadReads() throws IOException {
        host = new RadioHost(8765, new File("src/main/assets"), true).start();
        // Seeds the cache with an empty playlist whose id is "Audio09/playlist". EXPAND fills it
        // from the screen arrays named by the resource ids in expandExtras.
        Audio164009_PlaylistManager.setCachedPlaylist(new Playlist.PlaylistExpander("Audio09/playlist", "t").build());
        // Because a file name is given and SAVE_AFTER_EXPANDING is true, a second broadcast,
        // PLAYLIST_SAVED, follows the expansion.
        List<Intent> sent = send(M09, "EXPAND", expandExtras("Audio164009", "Audio164009_playlist.json"));
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(M09, sent));
        assertEquals("Audio09/playlist", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio164009_PlaylistManager.getCachedPlaylist();
        // Expected order: the first three track files unchanged, then the playlist row at index 3
        // replaced by the host's /stream followed by one /tracks/ address for each file the host
        // lists. With 4 host files that gives 3 + 1 + 4 = 8 items.
        List<String> uris = new ArrayList<>(asList(array("Audio164009_track_files")).subList(0, 3));
        uris.add(host.url("/stream"));
        for (File f : host.getTracks()) {
            uris.add(host.url("/tracks/" + f.getName()));
        }
        assertEquals(uris, uris(expanded));
        assertEquals("Radio host live", expanded.getItem(3).title);
        // From index 2 on, every item must be a STREAM. That covers the screen's own stream row
        // and every entry taken from the fetched list, including the /tracks/ files.
        for (int i = 2; i < expanded.size(); i++) {
            assertEquals(StreamType.STREAM, expanded.getItem(i).type);
        }

        // Clearing the cache makes the following LOAD the only source of the playlist, so
        // hasSameOrder compares the saved file against the in-memory expansion.
        Audio164009_PlaylistManager.setCachedPlaylist(null);
        sent = send(M09, "LOAD", "FILENAME", "Audio164009_playlist.json");
        assertEquals(asList("PLAYLIST_LOADED"), names(M09, sent));
        assertTrue(expanded.hasSameOrder(Audio164009_PlaylistManager.getCachedPlaylist()));
    }

    @Test
    public void expandPutsThePodcastEnclosuresInPlaceOfItsRow() throws IOException {
        host = new RadioHost(8765, new File("src/main/assets"), true).start();
        // This manager keeps its playlist under set/getLoadedPlaylist. The empty file name means
        // only PLAYLIST_EXPANDED is expected, even though SAVE_AFTER_EXPANDING is true.
        Audio164013_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("Audio13/playlist", "t").build());
        List<Intent> sent = send(Audio164013_PlaylistManager.class, "EXPAND", expandExtras("Audio164013", ""));
        assertEquals(asList("PLAYLIST_EXPANDED"), names(Audio164013_PlaylistManager.class, sent));
        Playlist p = Audio164013_PlaylistManager.getLoadedPlaylist();
        List<File> tracks = host.getTracks();
        // The podcast row at index 3 becomes one FILE item per host track, titled with
        // RadioHost.titleOf. With 4 tracks the playlist has 3 + 4 = 7 items, so the podcast row
        // was the last one.
        assertEquals(3 + tracks.size(), p.size());
        for (int i = 0; i < tracks.size(); i++) {
            AudioItem item = p.getItem(3 + i);
            assertEquals(host.url("/tracks/" + tracks.get(i).getName()), item.uri);
            assertEquals(RadioHost.titleOf(tracks.get(i)), item.title);
            assertEquals(StreamType.FILE, item.type);
        }
    }

    @Test
    public void aRowWhoseListCannotBeFetchedStaysOneItem() {
        // No host is started, so the row's list cannot be fetched. EXPANDED is still expected,
        // with every address unchanged and item 3 still of type PLAYLIST.
        Audio164009_PlaylistManager.setCachedPlaylist(new Playlist.PlaylistExpander("Audio09/playlist", "t").build());
        List<Intent> sent = send(M09, "EXPAND", expandExtras("Audio164009", ""));
        assertEquals(asList("PLAYLIST_EXPANDED"), names(M09, sent));
        Playlist p = Audio164009_PlaylistManager.getCachedPlaylist();
        assertEquals(asList(array("Audio164009_track_files")), uris(p));
        assertEquals(StreamType.PLAYLIST, p.getItem(3).type);
    }

    @Test
    public void cancelTurnsLoadAndExpandIntoCancelledErrors() throws IOException {
        writePlaylist("fresh.json", System.currentTimeMillis());
        Audio164009_PlaylistManager.setCachedPlaylist(new Playlist.PlaylistExpander("Audio09/playlist", "t").build());
        // Built directly instead of through send, so that CANCEL reaches this instance's
        // onStartCommand first. Both the LOAD and the EXPAND handled afterwards are then expected
        // to end as ERROR broadcasts.
        Audio164009_PlaylistManager service = Robolectric.buildIntentService(M09).create().get();
        service.onStartCommand(intent(M09, "CANCEL"), 0, 1);
        List<Intent> sent = broadcastsOf(() -> service.onHandleIntent(intent(M09, "LOAD", "FILENAME", "fresh.json")));
        assertEquals(asList("ERROR"), names(M09, sent));
        assertEquals("CANCELLED_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("fresh.json", sent.get(0).getStringExtra(EXTRA + "FILENAME"));
        // The cancelled load leaves the cached playlist untouched: it still has the seeded id, not
        // "saved" from fresh.json.
        assertEquals("Audio09/playlist", Audio164009_PlaylistManager.getCachedPlaylist().id);
        sent = broadcastsOf(() -> service.onHandleIntent(intent(M09, "EXPAND", expandExtras("Audio164009", ""))));
        assertEquals(asList("ERROR"), names(M09, sent));
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        // The cancelled status is also stored, so readStatus returns it after the broadcast.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio164009_PlaylistManager.readStatus(app));
        assertEquals("Audio09/playlist", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void eachOtherManagerLoadsExpandsSavesAndReadsBackItsFile() throws IOException {
        host = new RadioHost(8765, new File("src/main/assets"), true).start();
        writeFile("bad.json", "not json");
        // Each row holds the manager class, its getter for the current playlist (the managers name
        // it differently) and the screen whose arrays EXPAND reads. Some managers share another
        // screen's arrays; for example, 164008 reads 164010's.
        Object[][] managers = {
            row(Audio164008_PlaylistManager.class, Audio164008_PlaylistManager::getCurrentPlaylist, "Audio164010"),
            row(Audio164010_PlaylistManager.class, Audio164010_PlaylistManager::getCurrentPlaylist, "Audio164010"),
            row(Audio164012_PlaylistManager.class, Audio164012_PlaylistManager::getCurrentPlaylist, "Audio164015"),
            row(Audio164013_PlaylistManager.class, Audio164013_PlaylistManager::getLoadedPlaylist, "Audio164013"),
            row(Audio164014_PlaylistManager.class, Audio164014_PlaylistManager::getPlaylist, "Audio164014"),
            row(Audio164015_PlaylistManager.class, Audio164015_PlaylistManager::getCurrentPlaylist, "Audio164015"),
            row(Audio164016_PlaylistManager.class, Audio164016_PlaylistManager::getCurrentPlaylist, "Audio164016"),
            row(Audio164017_PlaylistManager.class, Audio164017_PlaylistManager::getCurrentPlaylist, "Audio164018"),
            row(Audio164018_PlaylistManager.class, Audio164018_PlaylistManager::getPlaylist, "Audio164018"),
            row(Audio164019_PlaylistManager.class, Audio164019_PlaylistManager::getCurrentPlaylist, "Audio164019"),
            row(Audio164020_PlaylistManager.class, Audio164020_PlaylistManager::getCurrentPlaylist, "Audio164020"),
            row(Audio164021_PlaylistManager.class, Audio164021_PlaylistManager::getPlaylist, "Audio164021"),
            row(Audio164022_PlaylistManager.class, Audio164022_PlaylistManager::getCurrentPlaylist, "Audio164022"),
            row(Audio164023_PlaylistManager.class, Audio164023_PlaylistManager::getCurrentPlaylist, "Audio164023"),
        };
        for (Object[] r : managers) {
            @SuppressWarnings("unchecked") Class<? extends IntentService> m = (Class<? extends IntentService>) r[0];
            @SuppressWarnings("unchecked") Supplier<Playlist> current = (Supplier<Playlist>) r[1];
            // The id is different for every manager, so a playlist left over from an earlier row
            // cannot pass the id check.
            String id = "playlist_" + m.getSimpleName();
            new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(id, "t").build()).save(app, "seed.json");
            assertEquals(id, asList("PLAYLIST_LOADED"), names(m, send(m, "LOAD", "FILENAME", "seed.json")));
            assertEquals(id, id, current.get().id);

            List<Intent> sent = send(m, "EXPAND", expandExtras((String) r[2], "out.json"));
            assertEquals(id, asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), names(m, sent));
            assertEquals(id, id, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist expanded = current.get();
            assertEquals(id, expectedSize((String) r[2]), expanded.size());

            assertEquals(id, asList("PLAYLIST_LOADED"), names(m, send(m, "LOAD", "FILENAME", "out.json")));
            // LOAD must produce a new object, not keep the expanded one, and hasSameOrder checks
            // that the save-and-load round trip kept the order.
            assertTrue(id, expanded != current.get() && expanded.hasSameOrder(current.get()));
            assertEquals(id, asList("PLAYLIST_SAVED"), names(m, send(m, "SAVE", "FILENAME", "again.json")));

            sent = send(m, "LOAD", "FILENAME", "bad.json");
            assertEquals(id, asList("PLAYLIST_NOT_LOADED"), names(m, sent));
            assertEquals(id, "ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
            // The controller holds the EXPAND intent, but handleIntent runs only after CANCEL has
            // gone through onStartCommand on the same instance.
            IntentServiceController<?> cancelled =
                    Robolectric.buildIntentService(m, intent(m, "EXPAND", expandExtras((String) r[2], ""))).create();
            cancelled.get().onStartCommand(intent(m, "CANCEL"), 0, 1);
            sent = broadcastsOf(cancelled::handleIntent);
            cancelled.destroy();
            assertEquals(id, asList("ERROR"), names(m, sent));
            assertEquals(id, "CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    private static Object[] row(Class<? extends IntentService> manager, Supplier<Playlist> current, String screen) {
        return new Object[] {manager, current, screen};
    }

    /** Tracks a screen's arrays expand to: a playlist row gives the stream and each file, a podcast row each file. */
    private int expectedSize(String screen) {
        int files = host.getTracks().size();
        int n = 0;
        for (String type : array(screen + "_track_types")) {
            // Worked example: types file, file, stream, playlist with 5 host files give 1 + 1 + 1
            // + (1 + 5) = 9 items; a podcast row in place of the playlist row would give 3 + 5 =
            // 8.
            n += "playlist".equals(type) ? 1 + files : "podcast".equals(type) ? files : 1;
        }
        return n;
    }

    /**
     * Alternating keys and values that intent() turns into extras. The arrays are looked up by
     * name, so one helper serves every screen. An empty fileName is used where the tests expect no
     * PLAYLIST_SAVED.
     */
    private Object[] expandExtras(String screen, String fileName) {
        return new Object[] {"FILES_RES_ID", arrayId(screen + "_track_files"), "TITLES_RES_ID",
                arrayId(screen + "_track_titles"), "DESCRIPTIONS_RES_ID", arrayId(screen + "_track_descriptions"),
                "TRACK_TYPES_RES_ID", arrayId(screen + "_track_types"), "FILENAME", fileName,
                "SAVE_AFTER_EXPANDING", true};
    }

    private int arrayId(String name) {
        // getIdentifier returns 0 when no array has that name, and getStringArray would then fail.
        return app.getResources().getIdentifier(name, "array", app.getPackageName());
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(arrayId(name));
    }

    private static List<String> uris(Playlist p) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getUri(i));
        }
        return uris;
    }

    private static String nn(Class<?> manager) {
        // Characters 5 to 10 of the simple name, the six digits after "Audio":
        // "Audio164009_PlaylistManager" gives "164009". Every class in the tables has this shape.
        return manager.getSimpleName().substring(5, 11);
    }

    private static Intent intent(Class<?> manager, String action, Object... extras) {
        // Each manager class gets its own action names, e.g. PKG +
        // "Audio164009.PlaylistManager.action.LOAD".
        Intent intent = new Intent(PKG + "Audio" + nn(manager) + ".PlaylistManager.action." + action);
        // extras must come in key/value pairs; an odd count runs past the end of the array.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            // The value's type picks the putExtra overload, so the manager reads a real long, int
            // or boolean extra. Any other value is cast to String.
            if (value instanceof Long) {
                intent.putExtra(key, (Long) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                intent.putExtra(key, (String) value);
            }
        }
        return intent;
    }

    /** The broadcasts sent while the job ran. */
    private List<Intent> broadcastsOf(Runnable job) {
        // The shadow keeps every broadcast sent since the test began, so counting first and
        // slicing afterwards leaves only this job's broadcasts.
        int before = shadowOf(app).getBroadcastIntents().size();
        job.run();
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        // Copied because subList is a view backed by the shadow's list.
        return new ArrayList<>(all.subList(before, all.size()));
    }

    private List<Intent> send(Class<? extends IntentService> manager, String action, Object... extras) {
        // A new controller for each call: create, handle one intent, destroy. The managers' static
        // playlists outlive the instance, and the later LOADs and EXPANDs rely on that.
        IntentServiceController<?> service = Robolectric.buildIntentService(manager, intent(manager, action, extras)).create();
        List<Intent> sent = broadcastsOf(service::handleIntent);
        service.destroy();
        return sent;
    }

    /** Each broadcast's name after the manager's own prefix, marked when it lacks the default category. */
    private static List<String> names(Class<?> manager, List<Intent> sent) {
        String prefix = PKG + "Audio" + nn(manager) + ".PlaylistManager.broadcast.";
        List<String> names = new ArrayList<>();
        for (Intent i : sent) {
            String name = i.getAction().startsWith(prefix) ? i.getAction().substring(prefix.length()) : i.getAction();
            // A broadcast without CATEGORY_DEFAULT shows as "NAME (no category)", so the list
            // comparison fails and shows why. An action outside the prefix keeps its full name.
            names.add(i.hasCategory(Intent.CATEGORY_DEFAULT) ? name : name + " (no category)");
        }
        return names;
    }

    private void writePlaylist(String name, long timestamp) throws IOException {
        // The smallest playlist JSON the tests load: a timestamp, id "saved" and one FILE track
        // "a.mp3".
        writeFile(name, "{\"timestamp\":" + timestamp + ",\"id\":\"saved\",\"tracks\":[{\"uri\":\"a.mp3\",\"type\":\"FILE\"}]}");
    }

    private void writeFile(String name, String text) throws IOException {
        // MODE_PRIVATE replaces any existing file with that name in the app's files directory,
        // which is where LOAD looks for FILENAME.
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
