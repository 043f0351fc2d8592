/*
 * Stream-info callback for Audio164009 that hands a loaded result, with its item, to the owner's
 * showTrackInfo and keeps some error messages.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164009StreamInfoListener implements StreamInfoTask.Listener {

    final Audio164009 owner;
    final AudioItem item;

    Audio164009StreamInfoListener(final Audio164009 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(final StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Codes -3 and -1 store the message in lastBadHtml, and any other code is dropped; no
        // error closes a dialog or shows anything.
        switch (code) {
            case -3: {
                owner.lastBadHtml = message;
                break;
            }

            case -1: {
                owner.lastBadHtml = message;
                break;
            }
        }
    }
}
