/*
 * Stream-info callback for Audio164014 that sends a loaded result, with its item, to the owner's
 * showTrackInfoDialogAndShow.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164014StreamInfoListener implements StreamInfoTask.Listener {
    final Audio164014 owner;
    final AudioItem item;

    Audio164014StreamInfoListener(Audio164014 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata streamMetadata) {
        owner.showTrackInfoDialogAndShow(item, streamMetadata);
    }

    @Override
    public final void onError(String error, int errorCode) {

        // Codes -3 and -1 keep the message in lastErrorHtml; any other code falls out of the
        // switch and changes nothing.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastErrorHtml = error;
                break;

        }

    }
}
