/*
 * Holds an ordered list of AudioItem rows, a cursor into it, and the shuffle, repeat and playback
 * values the service reads. previous, advance and shuffle change only the cursor and the order of
 * rows, and the repeat mode decides when the cursor wraps around. Two nested helpers produce
 * instances. PlaylistExpander collects rows from resource arrays and can replace each expandable
 * row with the entries fetched from its M3U, PLS or RSS source. PlaylistLoader writes a playlist
 * with a timestamp to a private JSON file and reads it back, tracking progress in a state that
 * finish never moves out of CANCELLED.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * A screen's list of tracks with its current row, modes and the player's state. Built by a
 * PlaylistExpander, read from and written to a JSON file by a PlaylistLoader.
 */
class Playlist {
    enum ShuffleMode { SHUFFLE, SEQUENTIAL }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a skip asked for by the user; COMPLETED is the end of a track. */
    enum AdvanceReason { MANUAL, COMPLETED }

    enum ExpandMode { AUTOMATIC }

    /**
     * Used as both the connect timeout and the per-read timeout of each fetch.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    /**
     * Caps a fetched playlist body at 1,048,576 bytes; a longer body is cut at that point and
     * parsed as far as it goes.
     */
    private static final int MAX_FETCH_BYTES = 1024 * 1024;

    String id;
    String title;
    String description;
    String creator;
    String image;
    String info;
    String annotation;
    /** Further metadata some managers carry from a playlist to its expansion. */
    String category, flags, source, copyright, date, location, optionFlags, baseUrl, stationId, stationName,
            defaultTrackLength, mode, order, filter;
    String folder;
    String ownerClassName;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /**
     * volatile so that a write from one thread is seen by readers on another.
     */
    volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Stored by reference from the constructor, which is why build passes a copy of the expander's
     * list and fromJson passes a list it has just created.
     */
    private final List<AudioItem> items;
    /**
     * -1 means there is no current row, and getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    void setCurrentIndex(int index) {
        // Not range-checked; getCurrentItem returns null for any index outside the list.
        currentIndex = index;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Identity is tried first, then isSameAs; with duplicate rows, the first match wins.
            if (items.get(i) == item || items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        // A null uri never matches, not even a row whose uri is null, so it always yields -1.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist of a screen: a reload or an expansion of it still is. */
    boolean isSamePlaylist(Playlist other) {
        // Two distinct objects with equal non-null ids count as the same playlist; a null id
        // matches only the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    boolean hasSameOrder(Playlist other) {
        // Sizes are compared first, so the pairwise loop never reads past the end of other.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Shuffles in place; the current track stays current. */
    void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // The current item is found again after shuffling, so the cursor follows the track
            // rather than the position; with no current item the cursor is left as it was.
            currentIndex = items.indexOf(current);
        }
    }

    /** Moves to the previous row; before the first it wraps only when repeating all tracks. */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // From row 0, or from -1, the cursor wraps to the last row under ALL_TRACKS; otherwise it
        // is set to 0 and false is returned. For example, row 0 of 3 goes to 2 under ALL_TRACKS.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
            return false;
        }
        return true;
    }

    /**
     * Moves to the next row. A finished track repeats under ONE_TRACK; past the last row the list
     * wraps under ALL_TRACKS and otherwise stays, returning false.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK applies only to COMPLETED, so a MANUAL skip still moves on; returning true
        // with the cursor unchanged means the same row plays again.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this moves to row 0. With 3 rows, row 2 goes to 0 under ALL_TRACKS; otherwise it
        // stays at 2 and false is returned.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Whether some row of the arrays is a remote playlist or podcast that needs expanding. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        // Rows past the end of the shorter array are not checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (StreamType.parse(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Kept for the screens that call it before handing a list to the service; nothing to reset. */
    static void reset() {
    }

    /** Reads a playlist from, or writes one to, a JSON file of the app's. */
    static class PlaylistLoader {
        enum CancelState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * finish never replaces CANCELLED, so a cancel set from another thread survives later
         * progress updates.
         */
        volatile CancelState cancelState = CancelState.PENDING;
        /**
         * Milliseconds since the epoch when the file was written, set by save and restored by
         * load.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return cancelState == CancelState.CANCELLED;
        }

        boolean hasFailed() {
            return cancelState == CancelState.FAILED;
        }

        boolean isPending() {
            return cancelState == CancelState.PENDING;
        }

        boolean isRunning() {
            return cancelState == CancelState.RUNNING;
        }

        /** A missing file throws FileNotFoundException; a file that is no playlist fails quietly. */
        void load(Context context, String fileName) throws IOException {
            // This goes through finish, so a loader cancelled beforehand stays CANCELLED and
            // returns before opening the file.
            finish(CancelState.RUNNING);
            if (isCancelled()) {
                return;
            }
            String text;
            InputStream in = context.openFileInput(fileName);
            try {
                // No size cap is used for local files; passing this loader lets a cancel stop the
                // read between buffers.
                text = readText(in, Integer.MAX_VALUE, this);
            } finally {
                in.close();
            }
            // A cancel during the read leaves the partial text unparsed, and the state stays
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // A missing timestamp or tracks key throws JSONException, and an unknown shuffle
                // or repeat name throws IllegalArgumentException from valueOf; either one ends in
                // FAILED, and the playlist from any earlier load is kept.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(CancelState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(CancelState.FAILED);
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String fileName) throws IOException {
            cancelState = CancelState.RUNNING;
            timestamp = System.currentTimeMillis();
            byte[] data;
            try {
                // The whole JSON is encoded before the file is opened, so a JSONException leaves
                // any existing file untouched.
                data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                finish(CancelState.FAILED);
                throw new IOException(e.toString());
            }
            // MODE_PRIVATE replaces the file's previous contents.
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            finish(CancelState.DONE);
        }

        private synchronized void finish(CancelState state) {
            // Once CANCELLED, any later RUNNING, DONE or FAILED update is ignored.
            if (cancelState != CancelState.CANCELLED) {
                cancelState = state;
            }
        }

        /**
         * org.json's put with a null value removes the key, so null fields are simply absent from
         * the file; the metadata fields from category through filter are not written, so a
         * reloaded playlist has them null.
         */
        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("creator", p.creator);
            json.put("image", p.image);
            json.put("info", p.info);
            json.put("annotation", p.annotation);
            json.put("folder", p.folder);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("expandMode", p.expandMode.name());
            json.put("ownerClassName", p.ownerClassName);
            json.put("currentIndex", p.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject t = new JSONObject();
                t.put("uri", item.uri);
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("type", item.type.name());
                t.put("artist", item.artist);
                t.put("album", item.album);
                t.put("year", item.year);
                t.put("track", item.track);
                tracks.put(t);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // A null fallback in optString restores as null the fields that were absent
                // because they were null when saved.
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), StreamType.parse(t.optString("type", null)));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                item.track = t.optString("track", null);
                items.add(item);
            }
            Playlist p = new Playlist(json.optString("id", null), items);
            p.title = json.optString("title", null);
            p.description = json.optString("description", null);
            p.creator = json.optString("creator", null);
            p.image = json.optString("image", null);
            p.info = json.optString("info", null);
            p.annotation = json.optString("annotation", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            // expandMode is written but not read back here; the reloaded playlist keeps the
            // default AUTOMATIC, the enum's only value.
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // A saved cursor outside the reloaded track list, such as 5 with 3 tracks, becomes -1.
            p.currentIndex = p.isValidIndex(json.optInt("currentIndex", -1)) ? json.optInt("currentIndex") : -1;
            return p;
        }
    }

    /**
     * Builds a playlist: a screen fills it straight from its resource arrays, a PlaylistManager
     * expands the arrays, fetching each playlist or podcast row and putting the tracks it lists in
     * its place.
     */
    static class PlaylistExpander {
        String id;
        String title;
        String description;
        String creator;
        String image;
        String info;
        String annotation;
        String category, flags, source, copyright, date, location, optionFlags, baseUrl, stationId, stationName,
                defaultTrackLength, mode, order, filter;
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so another thread can poll isPending, isRunning and isCancelled while expand
         * runs, and so the loop sees cancel.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * The files array sets the row count; shorter title, description or type arrays give null
         * for the missing entries. Rows are appended, so a second call adds them again.
         */
        PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descs = res.getStringArray(descsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(row(files, titles, descs, types, i));
            }
            return this;
        }

        /**
         * Rows are appended to items, so any rows added earlier by fromResources or expand stay
         * ahead of these.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descs, String[] types) {
            started = true;
            running = true;
            try {
                // Cancel is checked before each row, so the fetch in progress finishes, no further
                // rows are read, and rows already added remain.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem row = row(files, titles, descs, types, i);
                    List<AudioItem> listed = row.type.isExpandable() ? fetch(row) : null;
                    // A row whose fetch fails or lists nothing is kept as it is, so a bad source
                    // never removes its row.
                    if (listed == null || listed.isEmpty()) {
                        items.add(row);
                    } else {
                        items.addAll(listed);
                    }
                }
            } finally {
                // running is cleared even if a fetch throws an unchecked exception.
                running = false;
            }
            return this;
        }

        Playlist build() {
            // Passing a copy means later expand calls on this builder don't change a playlist
            // already built.
            Playlist p = new Playlist(id, new ArrayList<AudioItem>(items));
            p.title = title;
            p.description = description;
            p.creator = creator;
            p.image = image;
            p.info = info;
            p.annotation = annotation;
            p.category = category;
            p.flags = flags;
            p.source = source;
            p.copyright = copyright;
            p.date = date;
            p.location = location;
            p.optionFlags = optionFlags;
            p.baseUrl = baseUrl;
            p.stationId = stationId;
            p.stationName = stationName;
            p.defaultTrackLength = defaultTrackLength;
            p.mode = mode;
            p.order = order;
            p.filter = filter;
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            return p;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isPending() {
            // Becomes false once expand has started or after cancel.
            return !started && !cancelled;
        }

        boolean isRunning() {
            return running;
        }

        private static AudioItem row(String[] files, String[] titles, String[] descs, String[] types, int i) {
            return new AudioItem(files[i], at(titles, i), at(descs, i), StreamType.parse(at(types, i)));
        }

        private static String at(String[] values, int i) {
            // A null or short array gives null instead of an index error; files is indexed
            // directly, without this guard.
            return values != null && i < values.length ? values[i] : null;
        }

        /** The tracks a playlist or podcast row lists, or null when it can't be fetched or read. */
        private List<AudioItem> fetch(AudioItem row) {
            try {
                URL url = new URL(row.uri);
                // A URL that is not HTTP fails this cast and is caught below, and a malformed uri
                // throws an IOException; both give null.
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                c.setReadTimeout(CONNECT_TIMEOUT_MILLIS);
                try {
                    // Only 200 counts; any other code, such as 204 or 404, gives null, and the row
                    // is then kept as it is.
                    if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    InputStream in = c.getInputStream();
                    String text = readText(in, MAX_FETCH_BYTES, null);
                    // Podcast rows are always read as RSS; other rows are read as PLS when the
                    // path ends in .pls or the body starts with [playlist], and as M3U otherwise.
                    if (row.type == StreamType.PODCAST) {
                        return parseRss(text);
                    }
                    String path = url.getPath().toLowerCase();
                    return path.endsWith(".pls") || text.trim().toLowerCase().startsWith("[playlist]")
                           ? parsePls(url, text, row)
                           : parseM3u(url, text, row);
                } finally {
                    c.disconnect();
                }
            } catch (IOException e) {
                return null;
            } catch (XmlPullParserException e) {
                return null;
            } catch (ClassCastException e) {
                return null;
            }
        }

        private static List<AudioItem> parseM3u(URL base, String text, AudioItem row) throws IOException {
            List<AudioItem> list = new ArrayList<AudioItem>();
            String title = null;
            // \r?\n splits both Unix and Windows line endings.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // "#EXTINF:123,Artist - Title" gives the title "Artist - Title", which is used
                    // for the next entry line only and then reset.
                    title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    // Relative entries resolve against the playlist's URL, so "a.mp3" in
                    // …/x/list.m3u becomes …/x/a.mp3; a malformed entry throws and turns the whole
                    // fetch into null.
                    list.add(new AudioItem(new URL(base, line).toString(), title != null ? title : row.title,
                            row.description, StreamType.STREAM));
                    title = null;
                }
            }
            return list;
        }

        private static List<AudioItem> parsePls(URL base, String text, AudioItem row) throws IOException {
            // TreeMap keeps entries in numeric order, so File2 comes before File10 whatever their
            // order in the text, and missing numbers are skipped.
            TreeMap<Integer, String> files = new TreeMap<Integer, String>();
            TreeMap<Integer, String> titles = new TreeMap<Integer, String>();
            for (String line : text.split("\r?\n")) {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim().toLowerCase();
                String value = line.substring(eq + 1).trim();
                try {
                    if (key.startsWith("file")) {
                        // "File1=…" gives key "file1" and number 1; a key such as "filename" fails
                        // Integer.valueOf and the line is skipped.
                        files.put(Integer.valueOf(key.substring(4)), value);
                    } else if (key.startsWith("title")) {
                        titles.put(Integer.valueOf(key.substring(5)), value);
                    }
                } catch (NumberFormatException e) {
                    // not an entry line
                }
            }
            List<AudioItem> list = new ArrayList<AudioItem>();
            for (Integer n : files.keySet()) {
                String title = titles.get(n);
                list.add(new AudioItem(new URL(base, files.get(n)).toString(), title != null ? title : row.title,
                        row.description, StreamType.STREAM));
            }
            return list;
        }

        private static List<AudioItem> parseRss(String text) throws XmlPullParserException, IOException {
            List<AudioItem> list = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            String title = null, description = null, uri = null;
            boolean inItem = false;
            // title, description and enclosure are read only inside an item, so channel-level
            // titles are ignored; nextText moves the parser to the matching end tag.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        inItem = true;
                        title = description = uri = null;
                    } else if (inItem && "title".equals(name)) {
                        title = parser.nextText();
                    } else if (inItem && "description".equals(name)) {
                        description = parser.nextText();
                    } else if (inItem && "enclosure".equals(name)) {
                        uri = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    // An item without an enclosure url is dropped; the others become FILE rows,
                    // not STREAM rows.
                    if (uri != null) {
                        list.add(new AudioItem(uri, title, description, StreamType.FILE));
                    }
                }
            }
            return list;
        }
    }

    /** Reads at most max bytes as UTF-8, stopping early once the loader is cancelled. */
    private static String readText(InputStream in, int max, PlaylistLoader loader) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Stops at max bytes, at end of stream (-1), or on a zero-length read.
        while (out.size() < max && (n = in.read(buffer)) > 0) {
            // Checked after a read but before writing it, so on cancel the buffer just read is
            // discarded.
            if (loader != null && loader.isCancelled()) {
                break;
            }
            // Writes only up to the cap: with max 1,048,576 and 1,048,000 bytes already read, a
            // full 8192-byte buffer adds just 576 bytes.
            out.write(buffer, 0, Math.min(n, max - out.size()));
        }
        // Decoded once at the end; a cut at the cap can split a multi-byte character, which
        // decodes to a replacement character.
        return out.toString("UTF-8");
    }
}
