/*
 * Ends a track-info lookup for Audio164018 with no metadata: it closes dialog 3, clears the lookup
 * state and opens dialog 2 with just the item's title and description.
 */
package com.telvovo.bcs.lagupss.sleman;

final class Audio164018AssetErrorRunnable implements Runnable {

    final Audio164018 activity;
    final AudioItem item;

    Audio164018AssetErrorRunnable(Audio164018 parentActivity, AudioItem audioItem) {
        this.activity = parentActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Task and pending item are nulled before the fields are written.
        this.activity.trackInfoTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll goes back to 0 and showingTrackInfo is set before dialog 2 is shown, so it
        // opens at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
