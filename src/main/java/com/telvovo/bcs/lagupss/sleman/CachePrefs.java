package com.telvovo.bcs.lagupss.sleman;

/** The cache settings; the app has no settings screen, so they are fixed. */
final class CachePrefs {
    /** Caching is on and cached files are kept. */
    static boolean isCacheEnabled() {
        return true;
    }

    /** Queued downloads are resumed. */
    static boolean isAutoDownload() {
        return true;
    }
}
