package com.telvovo.bcs.lagupss.sleman;

/**
 * Shows track info using only the item's title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Audio164018 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio164018 parentActivity, AudioItem audioItem) {
        this.activity = parentActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio164018.access$5000(this.activity);
        Audio164018.access$5200(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // These are cleared so no value from an earlier track carries over.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio164018.access$4800(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
