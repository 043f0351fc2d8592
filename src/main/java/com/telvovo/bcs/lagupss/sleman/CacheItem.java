package com.telvovo.bcs.lagupss.sleman;

/** One entry of the audio cache: where its file is and how far it got. */
final class CacheItem {
    enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    boolean cached;
    CacheState state = CacheState.NONE;
    String path = "";
    int size;

    static CacheItem empty() {
        return new CacheItem();
    }
}
