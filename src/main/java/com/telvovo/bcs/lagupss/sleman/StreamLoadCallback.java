/*
 * Passes a stream-info lookup's result for one item to the activity. On failure it keeps only the
 * error text, and only for selected codes.
 */
package com.telvovo.bcs.lagupss.sleman;

final class StreamLoadCallback implements StreamInfoTask.Listener {

    final Audio164018 activity;
    final AudioItem item;

    StreamLoadCallback(Audio164018 parentActivity, AudioItem audioItem) {
        this.activity = parentActivity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata loadResult) {
        this.activity.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String str, int errorCode) {
        switch(errorCode) {
            // Code -1 falls through to -3, so both store the text in lastBadHtml. Any other code
            // is ignored.
            case -1:
            case -3:
                this.activity.lastBadHtml = str;
        }
    }
}
