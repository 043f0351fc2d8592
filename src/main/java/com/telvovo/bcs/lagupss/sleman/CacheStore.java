/*
 * Lets a cache be looked up and updated one record at a time, keyed by the track's uri string,
 * with a single listener that is given each uri and its new CacheItem state.
 */
package com.telvovo.bcs.lagupss.sleman;

/** The uri-to-CacheItem store that AudioCacheService keeps and forwards to. */
interface CacheStore {
    interface Listener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    CacheItem getItem(String uri);

    String getCachePath();

    void setListener(Listener listener);

    void setSize(String uri, int size);

    void setDetails(String uri, int size, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String uri, String path);

    void setCached(String uri, boolean cached);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getPath(String uri);

    String getPartialPath(String uri);

    String createPath(String uri);
}
