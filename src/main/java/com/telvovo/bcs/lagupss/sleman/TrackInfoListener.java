package com.telvovo.bcs.lagupss.sleman;

/** Receives the tags an AssetInfoTask or RemoteInfoTask read, on the main thread. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
