/*
 * Handles a finished track-info lookup for one item. It closes the waiting dialog, fills the
 * activity's track-info fields from the result and the item, then opens the info dialog.
 */
package com.telvovo.bcs.lagupss.sleman;

final class TrackInfoLoadListener implements TrackInfoListener {

    final Audio164018 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio164018 parentActivity, AudioItem audioItem) {
        this.activity = parentActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog. Artist, album and year are then blank, and only
        // the item's title and description are shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // The pending item is cleared before the dialog opens, since the lookup it waited for is
        // complete.
        this.activity.pendingTrackItem = null;
        this.activity.showDialog(2);
    }
}
