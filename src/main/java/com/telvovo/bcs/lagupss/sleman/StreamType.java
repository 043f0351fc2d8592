package com.telvovo.bcs.lagupss.sleman;

import java.util.Locale;

/**
 * The kind of a track, as named in a screen's track types array: a file, a live stream, or a
 * remote playlist or podcast feed that expanding replaces with the tracks it lists.
 */
enum StreamType {
    FILE,
    STREAM,
    PLAYLIST,
    PODCAST;

    boolean isLiveStream() {
        return this == STREAM;
    }

    boolean isExpandable() {
        return this == PLAYLIST || this == PODCAST;
    }

    /** Case-insensitive; an unknown or missing name is a file. */
    static StreamType parse(String name) {
        if (name != null) {
            try {
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                // falls through to FILE
            }
        }
        return FILE;
    }
}
