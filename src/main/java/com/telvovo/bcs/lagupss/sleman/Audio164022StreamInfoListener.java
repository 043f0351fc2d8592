/*
 * Relays a StreamInfoTask's outcome for one captured AudioItem to the owner. On success the
 * metadata goes to showTrackInfo with that item. On failure the message may be stored in
 * lastBadHtml and nothing else happens.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164022StreamInfoListener implements StreamInfoTask.Listener {
    final Audio164022 owner;
    final AudioItem val$item;

    Audio164022StreamInfoListener(Audio164022 audio164022, AudioItem val) {
        owner = audio164022;
        val$item = val;
    }

    @Override
    public final void onLoaded(StreamMetadata meta) {
        // The item given at construction is passed along, so the metadata is paired with the track
        // it was requested for.
        owner.showTrackInfo(val$item, meta);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
