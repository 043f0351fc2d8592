/*
 * Holds six listener and bitrate figures and the title text from a stream host's statistics page,
 * all final once built. empty() returns one shared instance with zeros and an empty title, which
 * StreamInfoTask hands back on every failure.
 */
package com.telvovo.bcs.lagupss.sleman;

/** The figures of a SHOUTCAST stream's /7.html page; empty() when there are none. */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * Holds the second field of the statistics line.
     */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
