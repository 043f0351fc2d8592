/*
 * Passes stream metadata for one item back to its activity, and keeps the error text for two error
 * codes.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164020StreamInfoListener implements StreamInfoTask.Listener {
    final Audio164020 activity;
    final AudioItem item;

    Audio164020StreamInfoListener(Audio164020 act, AudioItem it) {
        activity = act;
        item = it;
    }

    @Override
    public final void onLoaded(StreamMetadata msg) {
        // The stored item goes with the metadata, pairing the result with the entry this listener
        // was made for.
        activity.showTrackInfo(item, msg);
    }

    @Override
    public final void onError(String errorText, int code) {
        // Only codes -3 and -1 record the error text. All other codes are ignored.
        switch (code) {
            case -3:
            case -1:
                activity.lastErrorHtml = errorText;
                break;
        }
    }
}
