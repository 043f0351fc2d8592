/*
 * Keeps a table from uri strings to CacheItem records behind CacheStore, with most methods
 * synchronized on the map. Setters create an entry on first use, while getters fall back to
 * CacheItem.empty() without adding one. Only state changes reach the optional listener. The table
 * has two serialized forms: a versioned stream file through writeTo and readFrom, and a Parcel
 * through writeToParcel and CREATOR. Both store the state by enum name.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries by uri. It goes to AudioCacheSaver and comes back from AudioCacheLoader
 * as an intent extra, so it is Parcelable.
 */
public final class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Written first by writeTo. readFrom rejects any other value, so a change to the record layout
     * needs a new number.
     */
    private static final int FILE_VERSION = 1;

    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * At most one listener. A later setListener replaces it, and null turns notifications off.
     */
    private Listener listener;

    // The entry for uri, made when missing.
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Notifies only on an actual change, so setting the same state twice fires once. Callers hold
     * this map's lock, so the listener runs under it on the caller's thread.
     */
    private void changeState(String uri, CacheItem item, CacheItem.CacheState status) {
        if (item.state != status) {
            item.state = status;
            if (listener != null) listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        // Unlike item(), a miss adds nothing, so lookups never change hasItem.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    // java.io.tmpdir is the app's cache folder on Android.
    @Override
    public synchronized String getCachePath() {
        return System.getProperty("java.io.tmpdir") + "/audio";
    }

    @Override
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setSize(String uri, int size) {
        // setSize, setPath and setCached create the entry if needed but never notify the listener.
        item(uri).size = size;
    }

    @Override
    public synchronized void setDetails(String uri, int size, CacheItem.CacheState status) {
        CacheItem item = item(uri);
        // The size is stored before changeState, so a listener reacting to the new state already
        // sees the new size.
        item.size = size;
        changeState(uri, item, status);
    }

    @Override
    public synchronized void setStatus(String uri, CacheItem.CacheState status) {
        changeState(uri, item(uri), status);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    @Override
    public synchronized boolean hasItem(String uri) {
        // True even for an entry whose fields are all still defaults, since any setter creates
        // one.
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // A missing entry counts as not cached.
        return item != null && item.cached;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getPath(String uri) {
        // A missing entry and an unset path both give "", never null.
        String path = getItem(uri).path;
        return path != null ? path : "";
    }

    @Override
    public synchronized String getPartialPath(String uri) {
        String path = getPath(uri);
        // Example: path /c/ab.mp3 gives /c/ab.mp3.part, while no path gives "" rather than
        // ".part".
        return path.length() > 0 ? path + ".part" : "";
    }

    // The md5 of the uri, with the extension of its last path segment when that is short.
    @Override
    public synchronized String createPath(String uri) {
        StringBuilder name = new StringBuilder();
        try {
            // Each of the 16 digest bytes becomes two lower-case hex digits, giving a 32-character
            // name. A negative byte such as -1 formats as ff.
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        // The extension is kept only when it fits in five characters, dot included. song.mp3 has
        // its dot at 4 and length 8 (8-4=4), so .mp3 is added. clip.opus2 gives 10-4=6 and is
        // dropped, and a segment without a dot gives -1 and adds nothing.
        if (dot >= 0 && segment.length() - dot <= 5) name.append(segment.substring(dot));
        // Result: the tmpdir's audio folder, a slash, and for example 32 hex digits plus .mp3.
        return getCachePath() + "/" + name;
    }

    /**
     * Layout: version, entry count, then for each entry its uri, path, cached flag, size and state
     * name, in HashMap iteration order. readFrom must read the fields in the same order.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            // A null path is stored as "" and reads back as "", which getPath treats the same as
            // null.
            out.writeUTF(item.path != null ? item.path : "");
            out.writeBoolean(item.cached);
            out.writeInt(item.size);
            out.writeUTF(item.state.name());
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        int version = in.readInt();
        // A file of any other version fails as a whole, which AudioCacheLoader answers with ERROR.
        if (version != FILE_VERSION) throw new IOException("Unknown cache file version " + version);
        AudioCacheMap map = new AudioCacheMap();
        // A zero or negative count reads no entries. A uri repeated in the file merges into one
        // entry, with the later fields winning.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            item.size = in.readInt();
            // Fields are set directly, so a load notifies no listener.
            item.state = state(in.readUTF());
        }
        return map;
    }

    /**
     * A stored name that matches no constant falls back to NONE instead of failing the whole load.
     */
    private static CacheItem.CacheState state(String name) {
        try {
            return CacheItem.CacheState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return CacheItem.CacheState.NONE;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            out.writeString(item.path);
            out.writeInt(item.cached ? 1 : 0);
            out.writeInt(item.size);
            out.writeString(item.state.name());
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads the fields in writeToParcel's exact order; a change to either method must be
            // mirrored in the other.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.cached = in.readInt() != 0;
                item.size = in.readInt();
                item.state = state(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
